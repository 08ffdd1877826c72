/*
 * Requests a new activity type and decodes the reply. The reply reports both the type that was
 * requested and the type reported as actually set, and keeps them as separate fields so callers
 * can compare them. decodeRsp reads the two type bytes in order and returns null if either is
 * unknown. encodeReq writes the op code byte, then the requested type code.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

public class TXCPR_SetActivityTypePacket extends TXCPR_Packet {
    private final static Logger logger = new Logger("TXCPR_SetActivityTypePacket");

    /**
     * First type byte of the reply: the type the request asked for.
     */
    private final ActivityType requestedActivityType;

    /**
     * Second type byte of the reply: the type the device reports as actually set.
     */
    private final ActivityType actualActivityType;

    private TXCPR_SetActivityTypePacket(TXCP_RspCode rspCode, ActivityType requestedActivityType,
            ActivityType actualActivityType) {
        super(Packet.Type.TXCPR_SetActivityTypePacket, rspCode);
        this.requestedActivityType = requestedActivityType;
        this.actualActivityType = actualActivityType;
    }

    public static TXCPR_SetActivityTypePacket decodeRsp(TXCP_RspCode rspCode, Decoder decoder) {
        final int requestedActivityTypeCode = decoder.uint8();
        final ActivityType requestedActivityType = ActivityType.fromCode(requestedActivityTypeCode);

        if (requestedActivityType == null) {
            logger.e("decodeRsp invalid requestedActivityTypeCode", requestedActivityTypeCode);
            return null;
        } else {
            // Read only after the first byte has mapped, so an unknown requested type leaves this
            // byte unconsumed.
            final int actualActivityTypeCode = decoder.uint8();
            final ActivityType actualActivityType = ActivityType.fromCode(actualActivityTypeCode);

            if (actualActivityType == null) {
                logger.e("decodeRsp invalid actualActivityTypeCode", actualActivityTypeCode);
                return null;
            } else {
                return new TXCPR_SetActivityTypePacket(rspCode, requestedActivityType, actualActivityType);
            }
        }
    }

    /** @return requestedActivityType The received requested activity type */
    public ActivityType getRequestedActivityType() {
        return requestedActivityType;
    }

    /** @return actualActivityType The activity type reported as actually set */
    public ActivityType getActualActivityType() {
        return actualActivityType;
    }

    @Override
    public String toString() {
        return "TXCPR_SetActivityTypePacket [req=" + requestedActivityType + " act=" + actualActivityType + " "
                + getRspCode() + "]";
    }

    /**
     * Encodes only the op code and the requested type; the actual type appears only in the reply.
     */
    public static byte[] encodeReq(ActivityType activityType) {
        final Encoder encoder = new Encoder();
        encoder.uint8(TXCP_OpCode.SetActivityType.getCode());
        encoder.uint8(activityType.getCode());
        return encoder.toByteArray();
    }
}
