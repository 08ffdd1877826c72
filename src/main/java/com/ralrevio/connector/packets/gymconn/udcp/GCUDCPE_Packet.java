/*
 * Base for decoded UDCP event packets and the factory that builds them. create reads one
 * event-code byte, maps it through GCUDCP_EventCode, and hands the rest of the decoder to the
 * subclass for that code. An unknown code or NONE raises PacketDecodingError.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;

public class GCUDCPE_Packet extends GCUDCP_Packet {

    protected GCUDCPE_Packet(@NonNull Type type) {
        super(type);
    }

    @NonNull
    public static GCUDCPE_Packet create(@NonNull Decoder d) throws PacketDecodingError {
        final GCUDCPE_Packet packet;

        // The event-code byte is consumed here, so subclass constructors start at the byte after
        // it.
        final int eventCodeTx = d.uint8();
        final GCUDCP_EventCode eventCode = GCUDCP_EventCode.fromCode(eventCodeTx);
        if (eventCode == null) {
            throw new PacketDecodingError("GCUDCPE_Packet invalid UDCP_EventCode " + eventCodeTx);
        }

        switch (eventCode) {
            case USER_INFO_IN_EFFECT_EVENT:
                packet = new GCUDCPE_UserInfoInEffectPacket(d);
                break;
            case UPLOAD_ERROR:
            case UPLOAD_PROCESSING_FINISHED:
            case UPLOAD_ITEM_PROCESSING_PROGRESS:
                packet = new GCUDCPE_ItemUploadPacket(d, eventCode);
                break;
            case UPLOAD_ISSUE_FETCHED:
            case UPLOAD_ISSUE_FETCHING_COMPLETE:
                packet = new GCUDCPE_UploadIssuesPacket(d, eventCode);
                break;

            case NONE:
                throw new PacketDecodingError("GCUDCPE_Packet unexpected eventCode " + eventCode);
            // Reached only if an enum constant is added without a matching case above.
            default:
                throw new AssertionError(eventCode.name());
        }

        return packet;
    }

    /**
     * Maps wire event codes to constants; fromCode returns null for a value with no constant, such
     * as 0x02.
     */
    public enum GCUDCP_EventCode {
        NONE(0x0),
        USER_INFO_IN_EFFECT_EVENT(0x01),
        UPLOAD_ERROR(0x0B),
        UPLOAD_PROCESSING_FINISHED(0x0C),
        UPLOAD_ITEM_PROCESSING_PROGRESS(0x0D),
        UPLOAD_ISSUE_FETCHED(0x29),
        UPLOAD_ISSUE_FETCHING_COMPLETE(0x2A);

        private final int code;

        GCUDCP_EventCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static GCUDCP_EventCode fromCode(int code) {
            return codesByValue.get(code);
        }

        /**
         * The static block that fills this map must stay below its declaration: enum constants are
         * created first, and the map is filled only when that block runs.
         */
        @NonNull private static final SparseArray<GCUDCP_EventCode> codesByValue = new SparseArray<>();
        static {
            for (GCUDCP_EventCode type : values()) codesByValue.put(type.getCode(), type);
        }
    }
}
