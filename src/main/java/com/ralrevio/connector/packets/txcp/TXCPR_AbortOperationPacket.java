/*
 * Keeps only the response code it is handed. The constructor never touches the decoder, so any
 * extra bytes in the frame are left unread, and toString prints just that code.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Response to AbortOperation; nothing follows the response code.
 */
public class TXCPR_AbortOperationPacket extends TXCPR_Packet {

    public TXCPR_AbortOperationPacket(TXCP_RspCode rspCode, Decoder decoder) {
        super(Packet.Type.TXCPR_AbortOperationPacket, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_AbortOperationPacket [" + getRspCode() + "]";
    }
}
