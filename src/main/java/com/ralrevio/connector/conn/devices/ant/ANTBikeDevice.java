/*
 * Connects to an ANT+ bike speed sensor, a cadence sensor, or both, through the ANT+ plugin, and
 * turns their raw revolution events into CSCM packets. requestAccess starts one or two plugin
 * access requests according to the two enabled flags that the subclass fixes. When a plugin
 * connection comes back, the access callback subscribes a raw data receiver. When both flags are
 * set, the cadence request is not sent at once: the speed callback sends it later, using the
 * device number stored in pendingAccess under its lock. Speed data and cadence data each fill
 * their own pair of packet arguments before going to processPacket.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.stacks.ant.ANTSettings;
import com.ralrevio.connector.packets.cpm_csc.cscm.CSCM_Packet;

import java.math.BigDecimal;
import java.util.EnumSet;

//스피드/케이던스 ANT+플러그인을 사용하는 디바이스를 정의한 클래스다
abstract class ANTBikeDevice extends ANTDevice {

    /**
     * Set once by the subclass constructor; ANTSpeedDevice, for example, passes true and false. If
     * both are false, requestAccess sends no request at all.
     */
    private final boolean speedEnabled;
    private final boolean cadenceEnabled;

    //정적으로 선언된 변수다
    @NonNull
    private static final AntPluginPcc.IDeviceStateChangeReceiver stateChangeIgnorer = new AntPluginPcc.IDeviceStateChangeReceiver() {
        // Does nothing. It is passed only to the cadence request chained from the speed callback,
        // so only the speed connection reports state changes through mDeviceStateChangeReceiver.
        @Override
        public void onDeviceStateChange(DeviceState deviceState) {
        }
    };

    //스피드,거리 콜백 함수를 정의한 변수다
    final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> speedDistanceReceiver = //안트플러그인 접근 요청 콜백함 함수를 정의한 변수다
            new AntPluginPcc.IPluginAccessResultReceiver() { //콜백함수를 정의한다
                @Override
                public void onResultReceived(AntPluginPcc pcc, RequestAccessResult requestAccessResult, DeviceState deviceState) { //콜백을 정의한다
                    handleResult((AntPlusBikeSpeedDistancePcc) pcc, requestAccessResult, deviceState);
                }

                public void handleResult(AntPlusBikeSpeedDistancePcc pcc, RequestAccessResult requestAccessResult, DeviceState deviceState) { //결과값을 받는 함수다
                    L().i("<< PCC onResultReceived", requestAccessResult, deviceState);

                    // A null result is only logged, and nothing is subscribed or chained.
                    if (requestAccessResult == null) {
                        L().e("onResultReceived requestAccessResult null");
                    } else {
                        onRequestAccessResult(pcc, requestAccessResult, deviceState);

                        // Takes the same lock as requestAccess. If this callback arrives while
                        // requestAccess is still inside its block, it waits until
                        // pendingDeviceNumber has been stored after the speed request.
                        synchronized (pendingAccess) {
                            if (pcc != null) {
                                L().d(">> PCC subscribeRawSpeedAndDistanceDataEvent");
                                pcc.subscribeRawSpeedAndDistanceDataEvent(speedDistanceDataReceiver);

                                // Not -1 only when both speed and cadence are enabled. The cadence
                                // plugin is then requested with the same device number and true,
                                // just as the combined speed request passed true.
                                if (pendingAccess.pendingDeviceNumber != -1) {
                                    L().i("onResultReceived pendingAccessDeviceNumber found", pendingAccess.pendingDeviceNumber);
                                    Context context = getContext();
                                    int searchProximityThreshold = ANTSettings.getSearchProximityThreshold(context);
                                    L().i(">> PCC requestAccess AntPlusBikeCadencePcc");
                                    AntPlusBikeCadencePcc.requestAccess(context, pendingAccess.pendingDeviceNumber,
                                            searchProximityThreshold, true,
                                            cadenceAccessReceiver, stateChangeIgnorer);
                                }
                            } else {
                                L().e("onResultReceived antPlusBikeSpeedPcc null");
                            }
                            // Cleared whether or not a plugin came back. A null speed plugin
                            // therefore drops the chained cadence request, and a repeated result
                            // cannot request cadence a second time.
                            pendingAccess.pendingDeviceNumber = -1; // reset
                        }
                    }
                }
            };

    /**
     * Feeds speed data: cumulative wheel revolutions and the last event time go into the fourth
     * and fifth packet arguments, and the two cadence arguments stay null.
     */
    private final AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver speedDistanceDataReceiver = //스피트,거리 변환을 해주는 콜백함수를 정의한다
            new AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver() {
                @Override
                public void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions) {
                    // Events without a last-event time are dropped. The plugin's estTimestamp is
                    // ignored, and the wall clock read below is used instead.
                    if (timestampOfLastEvent != null) {
                        int lastEventTimeIn1_1024 = SensorComponentMapper.toFixed1024(timestampOfLastEvent); //마지막 이벤트 시간을 정수 값으로 변환한다.
                        long now = System.currentTimeMillis(); //현재 시간을 가저온다.

                        CSCM_Packet packet = new CSCM_Packet(now, null, null, cumulativeRevolutions, lastEventTimeIn1_1024); //Packet을 만들어준다
                        processPacket(packet);
                    }
                }
            };

    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> cadenceAccessReceiver = //케이던스 콜백 함수정의한 변수다
            new AntPluginPcc.IPluginAccessResultReceiver() {
                @Override
                public void onResultReceived(AntPluginPcc pcc, RequestAccessResult requestAccessResult, DeviceState deviceState) {
                    handleResult((AntPlusBikeCadencePcc) pcc, requestAccessResult, deviceState);
                }

                public void handleResult(AntPlusBikeCadencePcc pcc, RequestAccessResult requestAccessResult, DeviceState deviceState) { //결과값을 받아주는 함수를 정의한다
                    L().i("<< PCC onResultReceived", requestAccessResult, deviceState);

                    if (requestAccessResult == null) {
                        L().e("onResultReceived requestAccessResult null");
                    } else {
                        onRequestAccessResult(pcc, requestAccessResult, deviceState);

                        if (pcc != null) {
                            L().d(">> PCC subscribeRawCadenceDataEvent");
                            pcc.subscribeRawCadenceDataEvent(cadenceDataReceiver);
                        } else {
                            L().e("onResultReceived antPlusBikeCadencePcc null");
                        }
                    }
                }
            };

    /**
     * Puts cadence data into the second and third packet arguments and leaves the speed arguments
     * null. A combined sensor therefore yields separate speed packets and cadence packets rather
     * than one merged packet.
     */
    private final AntPlusBikeCadencePcc.IRawCadenceDataReceiver cadenceDataReceiver = //케이던스 원시 데이터를 패킷으로 만드는 콜백이다
            new AntPlusBikeCadencePcc.IRawCadenceDataReceiver() {
                @Override
                public void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions) {
                    if (timestampOfLastEvent != null) {
                        int lastEventTimeIn1_1024 = SensorComponentMapper.toFixed1024(timestampOfLastEvent);
                        long now = System.currentTimeMillis();

                        // The cast keeps only the low 32 bits of the long count. Boxing to Integer
                        // fits the packet arguments that the speed path fills with null.
                        Integer revolutionCount = (int) cumulativeRevolutions;
                        Integer lastEventTime1_1024 = lastEventTimeIn1_1024;

                        CSCM_Packet packet = new CSCM_Packet(now, revolutionCount, lastEventTime1_1024, null, null);
                        processPacket(packet);
                    }
                }
            };

    /**
     * Holds the device number that waits for a chained cadence request, where -1 means none. The
     * instance also serves as the lock shared by requestAccess and the speed callback.
     */
    private class PendingAccess {
        int pendingDeviceNumber = -1;
    }

    @NonNull
    private final PendingAccess pendingAccess = new PendingAccess();

    protected ANTBikeDevice(@NonNull Context context,    //생성자 함수다
                            @NonNull ANTSensorConnectionParams antSensorConnectionParams,
                            @NonNull BaseDevice.Observer deviceObserver,
                            boolean speedEnabled, boolean cadenceEnabled) {
        super(context, antSensorConnectionParams, deviceObserver); //부모 클래스의 생성자를 호출했다
        this.speedEnabled = speedEnabled; //현재 speed의 상태를 설정합니다
        this.cadenceEnabled = cadenceEnabled; //현재 cadence의 상태를 설정합니다
    }

    @Override
    public void init() { //객체 생성시 초기화를 하기위해서 정의한 함수다
        super.init();

        registerHelper(new CSCM_Helper(getHelperObserver())); //스피드,케이던스 헬퍼를 등록합니다
    }

    @Override
    protected void requestAccess(@NonNull Context context) { //안트 접근을 요청하기 위한 함수다
        // Decides the path. Speed only sends one speed request, and cadence only sends one cadence
        // request. With both, the speed request goes now and the cadence request goes later from
        // speedDistanceReceiver.
        boolean useSpeedAndCadence = speedEnabled && cadenceEnabled; //speed와 cadence를 둘 다 사용하는지 판별한다
        int deviceNumber = getDeviceNumber(); //현재 device의 번호를 가저온다

        synchronized (pendingAccess) {
            // Cleared first, so a number left over from an earlier call is not chained from a new
            // speed result.
            pendingAccess.pendingDeviceNumber = -1; //콜백이 대기하는 변수를 -1로 설정한다

            if (speedEnabled) {
                int searchProximityThreshold = ANTSettings.getSearchProximityThreshold(context); //검색 근접 임계값을 가저온다

                L().i(">> PCC requestAccess AntPlusBikeSpeedDistancePcc"); //로그를 출력해준다
                // The boolean passed here is true only when both kinds are enabled, which matches
                // the true used on the chained cadence request.
                AntPlusBikeSpeedDistancePcc.requestAccess(context, deviceNumber, searchProximityThreshold, //현재 speed를 사용중이라면 안트플러스 speed 접근 요청을 한다
                        useSpeedAndCadence, speedDistanceReceiver, mDeviceStateChangeReceiver);
            }

            if (useSpeedAndCadence) {
                pendingAccess.pendingDeviceNumber = deviceNumber; //현재 speed와 cadence 둘 다 사용하는 상태라면 speedDistanceReceiver 콜백 완료를 기다렸다가 cadence 를 실행할 수 있게 열려있는 변수 번호를 설정해준다.
            } else if (cadenceEnabled) { //cadence만 사용하는 상태라면
                int searchProximityThreshold = ANTSettings.getSearchProximityThreshold(context); //proximity값을 가저온다

                L().i(">> PCC requestAccess AntPlusBikeCadencePcc"); //안트 플러스 cadence에 접근 요청을 한다
                // A cadence-only device passes false here and, unlike the chained request, reports
                // state changes through mDeviceStateChangeReceiver.
                AntPlusBikeCadencePcc.requestAccess(context, deviceNumber, searchProximityThreshold,
                        false, cadenceAccessReceiver, mDeviceStateChangeReceiver);
            }
        }

    }

}
