package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

//ANT 케이던스 디바이스다
class ANTCadenceDevice extends ANTBikeDevice { //안트 자전거 디바이스를 상속받았다

    @NonNull
    private final Logger logger; //로그 클래스를 선언 합니다

    public ANTCadenceDevice(@NonNull Context context, //케이던스 디바이스 객체를 생성해줍니다
                            @NonNull ANTSensorConnectionParams antSensorConnectionParams,
                            @NonNull BaseDevice.Observer deviceObserver) {
        // With speed off and cadence on, requestAccess issues only a cadence request with the
        // combined flag false, and nothing is ever deferred.
        super(context, antSensorConnectionParams, deviceObserver, //부모 클래스를 호출했습니다 false는 speedEnabled, true는 cadenceEnabled로 활성 여부 상태를 저장한다
                false, true); //스피드 false 케이던스 true
        logger = new Logger("ANTDeviceCadence:" + antSensorConnectionParams.getDeviceNumber()); //L 함수에 리턴할 로거를 만들어줬다
    }

    @NonNull
    @Override
    protected Logger L() { //로그를 리턴하는 함수다
        return logger;
    }

}
