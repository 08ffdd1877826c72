/*
 * Response to starting or cancelling an upload-issues fetch. It carries only the response code.
 * The static helpers build the matching requests.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Encoder;

public class GCUDCPR_UploadIssuesPacket extends GCUDCPR_Packet {

    protected GCUDCPR_UploadIssuesPacket(@NonNull GCUDCP_RspCode rspCode) {
        super(Type.GCUDCPR_UploadIssuesPacket, rspCode);
    }
    
    public static byte encodeCancelReq() {
        return (byte) GCUDCP_OpCode.CANCEL_UPLOAD_ISSUES_FETCH.getCode();
    }
    
    /**
     * The request is three bytes: the BEGIN_UPLOAD_ISSUES_FETCH op code, then 0x00, then 0xFF.
     */
    public static byte[] encodeGetAllIssuesReq() {
        final Encoder encoder = new Encoder();
        encoder.uint8(GCUDCP_OpCode.BEGIN_UPLOAD_ISSUES_FETCH.getCode());
        encoder.uint8(0x00);
        encoder.uint8(0xFF);
        return encoder.toByteArray();
    }
}
