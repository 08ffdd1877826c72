package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityType;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Running calibration: the shift (calibC) the sensor applies to its running speed. It travels in
 * one part as a signed 16-bit little-endian value in hundredths, so 1.25 is sent as 125.
 */
class CalibrationDataRun implements ActivityControl.CalibrationData {

    private final static Logger log = new Logger("CalibrationDataRun");

    private final double calibC;

    CalibrationDataRun(double calibC) {
        this.calibC = calibC;
    }

    /**
     * Returns null when the data is missing or shorter than 2 bytes; extra bytes are ignored.
     */
    static CalibrationDataRun decode(byte[] rawData) {
        if (rawData == null || rawData.length < 2) {
            log.e("decode invalid data", Arrays.toString(rawData));
            return null;
        }
        return new CalibrationDataRun(new Decoder(rawData).sint16() / 100.0);
    }

    @Override
    public ActivityType getActivityType() {
        return ActivityType.RUNNING;
    }

    /**
     * Part 0 is the only part. Any other n throws AssertionError.
     */
    @Override
    public byte[] getData(int n) {
        if (n != 0) {
            throw new AssertionError("Invalid part " + n);
        }
        final Encoder encoder = new Encoder();
        encoder.sint16((int) Math.round(calibC * 100));
        return encoder.toByteArray();
    }

    /**
     * Returns null if building the JSON fails.
     */
    @Override
    public String serialize() {
        try {
            return new JSONObject().put("c", calibC).toString();
        } catch (JSONException e) {
            log.e("serialize JSONException", e.getMessage());
            return null;
        }
    }

    @Override
    public String toString() {
        return "CalibrationDataRun [calibC=" + calibC + "]";
    }
}
