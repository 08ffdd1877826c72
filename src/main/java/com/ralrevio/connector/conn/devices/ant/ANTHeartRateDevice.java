/*
 * Connects to an ANT+ heart rate monitor through the plugin and turns each heart rate event into
 * an HRM packet. requestAccess starts the access request. When the result comes back with a plugin
 * connection, heartRateAccessReceiver subscribes heartRateDataReceiver, which builds the packets
 * and passes them to processPacket.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.stacks.ant.ANTSettings;
import com.ralrevio.connector.packets.hrm.HRM_Packet;

import java.math.BigDecimal;
import java.util.EnumSet;

//ANT+ 심박계 디바이스다. 콜백으로 심박 데이터를 받는다
class ANTHeartRateDevice extends ANTDevice {

    @NonNull
    private final Logger logger; //로그 클래스 선언했다

    public ANTHeartRateDevice(@NonNull Context context, //생성자 함수다
                              @NonNull ANTSensorConnectionParams antSensorConnectionParams,
                              @NonNull BaseDevice.Observer deviceObserver) {
        super(context, antSensorConnectionParams, deviceObserver); //부모 클래스를 호출한다
        logger = new Logger("ANTDeviceHeartrate:" + antSensorConnectionParams.getDeviceNumber());
    }

    @NonNull
    @Override
    protected Logger L() { //로그를 리턴하는 함수다
        return logger;
    }

    @Override
    public void init() { //초기화 해주기 위한 함수다 HRM 헬퍼 클래스를 사용한다
        super.init();

        // Registers the HRM helper after the parent's init, wired to getHelperObserver().
        registerHelper(new HRM_Helper(getHelperObserver()));
    }

    @Override
    protected void requestAccess(@NonNull Context context) { //접근 요청을 한다
        L().d(">> PCC requestAccess AntPlusHeartRatePcc");
        // Uses the device number from the connection params and the search proximity threshold
        // from ANTSettings; state changes go to mDeviceStateChangeReceiver.
        AntPlusHeartRatePcc.requestAccess(context, getDeviceNumber(), ANTSettings.getSearchProximityThreshold(context),
                heartRateAccessReceiver, mDeviceStateChangeReceiver);
    }

    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> heartRateAccessReceiver = //callback함수다
            new AntPluginPcc.IPluginAccessResultReceiver() {
                @Override
                public void onResultReceived(AntPluginPcc pcc, RequestAccessResult requestAccessResult, DeviceState deviceState) {
                    handleResult((AntPlusHeartRatePcc) pcc, requestAccessResult, deviceState);
                }

                // A null result is only logged. If the result is present but the plugin is null,
                // the result still goes to onRequestAccessResult, but nothing is subscribed and
                // nothing is logged.
                public void handleResult(AntPlusHeartRatePcc pcc, RequestAccessResult requestAccessResult, DeviceState deviceState) {
                    // Uses the logger field directly, which is the same object that L() returns.
                    logger.i("<< PCC onResultReceived", requestAccessResult, deviceState);

                    if (requestAccessResult == null) {
                        logger.e("onResultReceived requestAccessResult null");
                    } else {
                        onRequestAccessResult(pcc, requestAccessResult, deviceState);

                        if (pcc != null) {
                            logger.d(">> PCC subscribeHeartRateDataEvent");
                            pcc.subscribeHeartRateDataEvent(heartRateDataReceiver);
                        }
                    }
                }
            };

    private final AntPlusHeartRatePcc.IHeartRateDataReceiver heartRateDataReceiver = //심박 데이터를 받는 콜백이다
            new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
                @Override
                public void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                                               long heartBeatCount, BigDecimal heartBeatEventTime, AntPlusHeartRatePcc.DataState dataState) {
                    // Because equals is called on the constant, a null dataState does not count as
                    // zero detected and is processed. Only computedHeartRate is used; the beat
                    // count, beat event time and estTimestamp are ignored, and the wall clock
                    // stamps the packet.
                    if (!AntPlusHeartRatePcc.DataState.ZERO_DETECTED.equals(dataState)) { //0이 감지된 상태가 아닐 때만 처리한다
                        HRM_Packet packet = new HRM_Packet(computedHeartRate, System.currentTimeMillis()); //패킷을 만들어준다
                        processPacket(packet);
                    }
                }
            };

}
