/*
 * Encodes a request for one part of an activity's calibration data and decodes the device's reply.
 * TXCPR_Packet.create calls decodeRsp after it has read the op code and response code. decodeRsp
 * reads the activity type and part index, and takes the remaining bytes as data only on success.
 * encodeReq writes the op code, activity type and part as consecutive uint8 values.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class TXCPR_GetActivityCalibrationPacket extends TXCPR_Packet {
    private final static Logger logger = new Logger("TXCPR_GetActivityCalibrationPacket");

    private final ActivityType activityType;

    private final int part;

    private final byte[] data;

    private TXCPR_GetActivityCalibrationPacket(TXCP_RspCode packet, ActivityType activityType, int part,
            byte[] data) {
        super(Packet.Type.TXCPR_GetActivityCalibrationPacket, packet);

        this.activityType = activityType;
        this.part = part;
        this.data = data;
    }

    /**
     * Returns null when the activity type byte maps to no ActivityType. The part byte is then left
     * unread, and TXCPR_Packet.create passes the null on to its caller.
     */
    public static TXCPR_GetActivityCalibrationPacket decodeRsp(TXCP_RspCode packet, Decoder decoder) {
        int activityTypeCode = decoder.uint8();

        ActivityType activityType = ActivityType.fromCode(activityTypeCode);

        if (activityType == null) {
            logger.e("decode invalid activityTypeCode", activityTypeCode);
            return null;
        }

        int part = decoder.uint8();
        // On any response code other than Success, data stays null, so getData can return null.
        // toString still works because Arrays.toString prints "null" for a null array.
        byte[] data = (packet.success()) ? decoder.copyRemaining() : null;
        return new TXCPR_GetActivityCalibrationPacket(packet, activityType, part, data);
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public byte[] getData() {
        return data;
    }

    public int getPart() {
        return part;
    }

    @Override
    public String toString() {
        return "TXCPR_GetActivityCalibrationPacket [" + activityType + " " + part + " " + Arrays.toString(data)
                + " " + getRspCode() + "]";
    }

    public static byte[] encodeReq(ActivityType activityType, int part) {
        final Encoder encoder = new Encoder();

        encoder.uint8(TXCP_OpCode.GetActivityCalibration.getCode());
        encoder.uint8(activityType.getCode());
        encoder.uint8(part);

        return encoder.toByteArray();
    }
}
