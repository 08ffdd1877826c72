/*
 * Builds the request to reset an activity's calibration and decodes the reply, which carries only
 * the activity type. encodeReq writes the op code byte followed by the activity type code.
 * decodeRsp, called from TXCPR_Packet.create, reads one byte and returns null if it maps to no
 * ActivityType.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_ResetActivityCalibrationPacket extends TXCPR_Packet {
    private final static Logger logger = new Logger("TXCPR_ResetActivityCalibrationPacket");

    private final ActivityType activityType;

    private TXCPR_ResetActivityCalibrationPacket(TXCP_RspCode rspCode, ActivityType activityType) {
        super(Packet.Type.TXCPR_ResetActivityCalibrationPacket, rspCode);
        this.activityType = activityType;
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    @Override
    public String toString() {
        return "TXCPR_ResetActivityCalibrationPacket [" + activityType + " " + getRspCode() + "]";
    }

    /**
     * The activity type is read for every response code, not only Success, so a failure reply is
     * decoded the same way.
     */
    public static TXCPR_ResetActivityCalibrationPacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
        final int activityTypeCode = decoder.uint8();
        final ActivityType activityType = ActivityType.fromCode(activityTypeCode);

        if (activityType == null) {
            logger.e("decodeRsp invalid activityTypeCode", activityTypeCode);
            return null;
        } else {
            return new TXCPR_ResetActivityCalibrationPacket(rspCode, activityType);
        }
    }

    /**
     * The request is two uint8 values: the ResetActivityCalibration op code, then the activity
     * type code.
     */
    public static byte[] encodeReq(ActivityType activityType) {
        final Encoder encoder = new Encoder();
        encoder.uint8(TXCP_OpCode.ResetActivityCalibration.getCode());
        encoder.uint8(activityType.getCode());
        return encoder.toByteArray();
    }
}
