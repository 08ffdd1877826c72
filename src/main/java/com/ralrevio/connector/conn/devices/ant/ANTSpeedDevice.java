/*
 * A speed-only ANT+ bike sensor: it passes speed enabled and cadence disabled to ANTBikeDevice, so
 * only the speed plugin is requested, and it supplies a logger tagged with the device number.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

class ANTSpeedDevice extends ANTBikeDevice { //speed 디바이스 클래스다 ANT 자전거 디바이스를 상속받았다.

    @NonNull
    private final Logger logger;

    public ANTSpeedDevice(@NonNull Context context, // ANTSpeed 디바이스 객체 생성자 함수다.
                          @NonNull ANTSensorConnectionParams antSensorConnectionParams,
                          @NonNull BaseDevice.Observer deviceObserver) {
        super(context, antSensorConnectionParams, deviceObserver,
                true, false);
        // The tag is built once in the constructor, and L() always returns this same instance.
        logger = new Logger("ANTDeviceSpeed:" + antSensorConnectionParams.getDeviceNumber());
    }

    @NonNull
    @Override
    protected Logger L() {
        return logger;
    }

}
