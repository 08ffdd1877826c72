package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

//안트 플러스가 가지고 있는 스피드,케이던스 디바이스를 연결하는 클래스
class ANTSpeedCadenceDevice extends ANTBikeDevice { //안트 자전거 디바이스를 상속받았다 speed, cadence 둘 다 true

    @NonNull
    private final Logger logger; //로그 클래스를 가져온다

    public ANTSpeedCadenceDevice(@NonNull Context context, //안트 스피드,케이던스 객체 생성자 함수
                                 @NonNull ANTSensorConnectionParams antSensorConnectionParams,
                                 @NonNull BaseDevice.Observer deviceObserver) {
        // With both flags on, the speed request goes first with the combined flag set. The cadence
        // request is issued only after a non-null speed pcc comes back.
        super(context, antSensorConnectionParams, deviceObserver,
                true, true);
        logger = new Logger("ANTDeviceSpeedCadence:" + antSensorConnectionParams.getDeviceNumber());
    }

    @NonNull
    @Override
    protected Logger L() {
        return logger;
    }

}
