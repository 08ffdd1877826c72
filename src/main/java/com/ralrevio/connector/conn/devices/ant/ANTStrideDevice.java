/*
 * Connects to an ANT+ stride-based speed and distance monitor and converts its readings into RSCM
 * packets. requestAccess asks the plugin for access. On success, strideAccessReceiver subscribes
 * four receivers: stride count, cadence, speed and distance. Each receiver builds a packet that
 * carries only its own value, stamps it with the wall clock and passes it to processPacket. The
 * cadence and speed receivers share receivedFlags under one lock, so each stays silent until it
 * first sees a positive value.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.stacks.ant.ANTSettings;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;

import java.math.BigDecimal;
import java.util.EnumSet;

//ANT 디바이스를 연결해주는 클래스다. 안트 스트라이드 디바이스 연결요청을 하고 RSCM 패킷을 만들어주고 콜백함수를 만드는 클래스다
class ANTStrideDevice extends ANTDevice { //안트디바이스를 상속받았다

    /**
     * Each flag turns true on the first value above zero, and nothing in this class sets it back.
     * After that, zero readings pass through too: cadence readings 0, 0, 1.5, 0 yield packets only
     * for 1.5 and for the last 0.
     */
    private static class ReceivedFlags {
        boolean cadenceSeen = false;
        boolean speedSeen = false;
    }

    @NonNull
    private final ReceivedFlags receivedFlags = new ReceivedFlags();

    @NonNull
    private final Logger logger; //로그 클래스를 선언했다

    public ANTStrideDevice(@NonNull Context context, //안트 스트라이드 디바이스 객체르 만들어 줍니다.
                           @NonNull ANTSensorConnectionParams antSensorConnectionParams,
                           @NonNull BaseDevice.Observer deviceObserver) {
        super(context, antSensorConnectionParams, deviceObserver); //부모 클래스를 호출 했다.
        logger = new Logger("ANTDeviceStride:" + antSensorConnectionParams.getDeviceNumber()); //로거 필드 이름을 넣어줬다
    }

    @NonNull
    @Override
    protected Logger L() {
        return logger;
    }

    @Override
    public void init() { //RSC 헬퍼를 등록하는 함수다
        super.init();

        registerHelper(new RSCM_Helper(getHelperObserver()));
    }

    @Override
    protected void requestAccess(@NonNull Context context) { //ANT플러그인 접근을 요청하는 함수다
        L().d(">> PCC requestAccess AntPlusStrideSdmPcc");
        AntPlusStrideSdmPcc.requestAccess(context, getDeviceNumber(), ANTSettings.getSearchProximityThreshold(context),
                strideAccessReceiver, mDeviceStateChangeReceiver);
    }

    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc> strideAccessReceiver = //콜백 함수르 만드는 변수다
            new AntPluginPcc.IPluginAccessResultReceiver() {
                @Override
                public void onResultReceived(AntPluginPcc pcc, RequestAccessResult requestAccessResult, DeviceState deviceState) {
                    handleResult((AntPlusStrideSdmPcc) pcc, requestAccessResult, deviceState);
                }

                public void handleResult(AntPlusStrideSdmPcc pcc, RequestAccessResult requestAccessResult, DeviceState deviceState) {
                    logger.i("<< PCC onResultReceived", requestAccessResult, deviceState);
                    // A null result is only logged, and a null plugin leads to no subscriptions.
                    if (requestAccessResult == null) {
                        logger.e("onResultReceived requestAccessResult null");
                    } else {
                        onRequestAccessResult(pcc, requestAccessResult, deviceState);

                        // All four events are subscribed on the same plugin. The stride count is
                        // never filtered, and distance is filtered on each value rather than by a
                        // flag.
                        if (pcc != null) {
                            logger.d(">> PCC subscribeStrideCountEvent");
                            pcc.subscribeStrideCountEvent(strideCountReceiver);
                            logger.d(">> PCC subscribeInstantaneousCadenceEvent");
                            pcc.subscribeInstantaneousCadenceEvent(cadenceReceiver);
                            logger.d(">> PCC subscribeInstantaneousSpeedEvent");
                            pcc.subscribeInstantaneousSpeedEvent(speedReceiver);
                            logger.d(">> PCC subscribeDistanceEvent");
                            pcc.subscribeDistanceEvent(distanceReceiver);
                        }
                    }
                }
            };

    private final AntPlusStrideSdmPcc.IStrideCountReceiver strideCountReceiver = //콜백 함수를 만드는 변수 클래스다
            new AntPlusStrideSdmPcc.IStrideCountReceiver() {
                @Override
                public void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                             long cumulativeStrides) {

                    RSCM_Packet packet = new RSCM_Packet(System.currentTimeMillis());
                    // One stride counts as two steps, so 150 cumulative strides become 300
                    // accumulated steps. A packet is sent for every event, including zero.
                    packet.setAccumulatedSteps(cumulativeStrides * 2); //스트라이드 수를 2배 해서 걸음 수로 만든다.
                    processPacket(packet); //패킷을 처리한다.
                }
            };

    private final AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver cadenceReceiver = //케이던스 콜백이다
            new AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver() {
                @Override
                public void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                                      BigDecimal instantaneousCadence) {

                    synchronized (receivedFlags) { //0보다 큰 케이던스가 한 번이라도 들어왔는지 기록한다.
                        // BigDecimal.compareTo returns -1, 0 or 1, so == 1 means strictly above
                        // zero.
                        if (instantaneousCadence.compareTo(BigDecimal.ZERO) == 1) {
                            receivedFlags.cadenceSeen = true;
                        }

                        if (receivedFlags.cadenceSeen) {
                            RSCM_Packet packet = new RSCM_Packet(System.currentTimeMillis());
                            // intValue truncates after the doubling: 87.6 becomes 175.2 and is
                            // sent as 175.
                            packet.setCadenceRpm(instantaneousCadence.multiply(new BigDecimal(2)).intValue()); //cadence 들어온 값을 2배 해서 정수로 바꿔줬다

                            processPacket(packet); //패킷을 처리한다
                        }
                    }
                }
            };

    private final AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver speedReceiver = //콜백함수가 들어있는 스피드 변수다
            new AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver() {
                @Override
                public void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                                    BigDecimal instantaneousSpeed) {

                    // Uses the same lock as the cadence receiver, so the two never update
                    // receivedFlags at the same time.
                    synchronized (receivedFlags) {
                        if (instantaneousSpeed.compareTo(BigDecimal.ZERO) == 1) {
                            receivedFlags.speedSeen = true;
                        }

                        // Speed is passed to setSpeedMps unscaled, as a double, and is gated only
                        // on speedSeen, not on cadenceSeen.
                        if (receivedFlags.speedSeen) {
                            RSCM_Packet packet = new RSCM_Packet(System.currentTimeMillis());
                            packet.setSpeedMps(instantaneousSpeed.doubleValue()); //스피드 값을 더블값으로 만들어 준다

                            processPacket(packet); //패킷을 처리한다
                        }
                    }
                }
            };

    private final AntPlusStrideSdmPcc.IDistanceReceiver distanceReceiver = //콜백 함수가 들어있는 변수다
            new AntPlusStrideSdmPcc.IDistanceReceiver() {
                @Override
                public void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                          BigDecimal cumulativeDistance) {
                    // Only positive distances are sent, checked on each event rather than through
                    // a first-seen flag, so a reading of zero is always dropped.
                    if (cumulativeDistance.compareTo(BigDecimal.ZERO) == 1) {

                        RSCM_Packet packet = new RSCM_Packet(System.currentTimeMillis());
                        // Scaling to tenths of a metre truncates: 123.45 becomes 1234.5 and is
                        // sent as 1234.
                        packet.setTotalDistance_1_10m(cumulativeDistance.multiply(new BigDecimal(10)).longValue()); //distance를 계산해준다

                        processPacket(packet); //패킷을 처리한다
                    }
                }
            };

}
