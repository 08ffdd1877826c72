/*
 * Reply to a get-activity-type request. decodeRsp reads one byte, maps it to an ActivityType and
 * returns null if the code is unknown. encodeReq is just the op code byte with no parameters.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_GetActivityTypePacket extends TXCPR_Packet {
    private final static Logger logger = new Logger("TXCPR_GetActivityTypePacket");

    private final ActivityType activityType;

    private TXCPR_GetActivityTypePacket(TXCP_RspCode rspCode, ActivityType activityType) {
        super(Packet.Type.TXCPR_GetActivityTypePacket, rspCode);
        this.activityType = activityType;
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    @Override
    public String toString() {
        return "TXCPR_GetActivityTypePacket [" + activityType + " " + getRspCode() + "]";
    }

    /**
     * The type byte is read whatever the response code, so a failure reply must still carry it.
     */
    public static TXCPR_GetActivityTypePacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
        final int activityTypeCode = decoder.uint8();
        final ActivityType activityType = ActivityType.fromCode(activityTypeCode);

        if (activityType == null) {
            logger.e("decodeRsp invalid activityTypeCode", activityTypeCode);
            return null;
        } else {
            return new TXCPR_GetActivityTypePacket(rspCode, activityType);
        }
    }

    /**
     * Unlike the other request encoders, this returns a single byte rather than an array, because
     * the request has no parameters.
     */
    public static byte encodeReq() {
        return TXCP_OpCode.GetActivityType.getCode();
    }

}
