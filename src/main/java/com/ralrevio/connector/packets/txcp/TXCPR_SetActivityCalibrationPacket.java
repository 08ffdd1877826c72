/*
 * Sends one part of an activity's calibration data and decodes the reply that acknowledges it.
 * encodeReq checks the payload length, then writes the op code, activity type, part index and the
 * raw calibration bytes. The reply echoes the activity type and part index, which decodeRsp reads
 * in that order, returning null if the type is unknown.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_SetActivityCalibrationPacket extends TXCPR_Packet {
    private final static Logger logger = new Logger("TXCPR_SetActivityCalibrationPacket");

    private final ActivityType activityType;

    /**
     * Part index echoed back by the device, read as an unsigned byte.
     */
    private final int part;

    private TXCPR_SetActivityCalibrationPacket(TXCP_RspCode rspCode, ActivityType activityType, int part) {
        super(Packet.Type.TXCPR_SetActivityCalibrationPacket, rspCode);
        this.activityType = activityType;
        this.part = part;
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public int getPart() {
        return part;
    }

    @Override
    public String toString() {
        return "TXCPR_SetActivityCalibrationPacket [" + activityType + " " + part + " " + getRspCode() + "]";
    }

    /**
     * The part byte is read only after the activity type is recognised. An unknown type returns
     * null and leaves that byte unconsumed.
     */
    public static TXCPR_SetActivityCalibrationPacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
        final int activityTypeCode = decoder.uint8();
        final ActivityType activityType = ActivityType.fromCode(activityTypeCode);

        if (activityType == null) {
            logger.e("decodeRsp invalid activityTypeCode", activityTypeCode);
            return null;
        } else {
            final int part = decoder.uint8();
            return new TXCPR_SetActivityCalibrationPacket(rspCode, activityType, part);
        }
    }

    /**
     * @param activityType Type of activity
     * @param part Index of the calibration part.
     * @param calibrationData Calibration data, 1 to 15 bytes.
     */
    public static byte[] encodeReq(ActivityType activityType, int part, byte[] calibrationData) {
        // Rejects a payload of 0 bytes or 16 or more before anything is encoded; for example, a
        // 16-byte array throws here. A null array fails with NullPointerException when its length
        // is read.
        if (calibrationData.length < 1 || calibrationData.length > 15) {
            throw new IllegalArgumentException(
                    "TXCPR_SetActivityCalibrationPacket.encodeRequest() data must be between 1-15 bytes long (inclusive)");
        }
        final Encoder encoder = new Encoder();

        encoder.uint8(TXCP_OpCode.SetActivityCalibration.getCode());
        encoder.uint8(activityType.getCode());
        encoder.uint8(part);
        // The calibration bytes follow the three header values with no length prefix, so the
        // request's total length tells how many there are.
        encoder.bytes(calibrationData);

        return encoder.toByteArray();
    }
}
