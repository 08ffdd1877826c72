/*
 * Holds the reply to a configuration read. The response code comes in already parsed, and the
 * constructor copies the rest of the decoder as raw bytes only when that code reports success.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class TXCPR_GetAppConfigPacket extends TXCPR_Packet {

    /**
     * The configuration bytes, read only on success; null otherwise.
     */
    private final byte[] data;

    public TXCPR_GetAppConfigPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_GetAppConfigPacket, rspCode);
        data = rspCode.success() ? decoder.copyRemaining() : null;
    }

    @Override
    public String toString() {
        // Arrays.toString renders a null array as the text null, so a failed response still
        // prints.
        return "TXCPR_GetAppConfigPacket [" + Arrays.toString(data) + " " + getRspCode() + "]";
    }
}
