/*
 * Entry point for decoding a control-point packet. It reads the leading type byte and hands the
 * decoder on: 0xFD goes to the event decoder and 0xFE to GCUDCPR_Packet.create, which then reads
 * the op code. Any other type byte throws PacketDecodingError. The op-code enum defined here is
 * shared by the response subclasses and by their static request encoders.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public abstract class GCUDCP_Packet extends Packet {

    /**
     * The first byte of every incoming control-point packet, which tells an event apart from a
     * response.
     */
    public enum UDCP_TypeCode {
        EVENT_PACKET(0xFD),
        RESPONSE_PACKET(0xFE),
        ;

        @NonNull
        private static final SparseArray<UDCP_TypeCode> byCode = new SparseArray<>();

        static {
            final UDCP_TypeCode[] values = UDCP_TypeCode.values();
            for (UDCP_TypeCode value : values) {
                byCode.put(value.getCode(), value);
            }
        }

        @Nullable
        public static UDCP_TypeCode fromCode(int code) {
            return byCode.get(code);
        }

        private final int code;

        UDCP_TypeCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Op codes used in both requests and responses. fromCode returns null for any byte not listed
     * here.
     */
    public enum GCUDCP_OpCode {
        NONE(0x00),
        UPDATE_USER_INFO(0x01),
        REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS(0x0B),
        BEGIN_UPLOAD(0x1F),
        SEND_UPLOAD_CHUNK(0x20),
        FINISH_UPLOAD(0x21),
        CANCEL_UPLOAD(0x23),
        REQUEST_UPLOAD_PROCESSING_STATUS(0x24),
        BEGIN_UPLOAD_ISSUES_FETCH(0x33),
        CANCEL_UPLOAD_ISSUES_FETCH(0x34),
        ;

        @NonNull
        private static final SparseArray<GCUDCP_OpCode> byCode = new SparseArray<>();

        static {
            final GCUDCP_OpCode[] values = GCUDCP_OpCode.values();
            for (GCUDCP_OpCode value : values) {
                byCode.put(value.getCode(), value);
            }
        }

        @Nullable
        public static GCUDCP_OpCode fromCode(int code) {
            return byCode.get(code);
        }

        private final int code;

        GCUDCP_OpCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    protected GCUDCP_Packet(@NonNull Type type) {
        super(type);
    }

    @NonNull
    public static GCUDCP_Packet create(@NonNull Decoder decoder) throws PacketDecodingError {
        // This must be the first read on the decoder, because each delegate expects the next byte
        // to be its own first field.
        int typeCodeVal = decoder.uint8();
        final UDCP_TypeCode typeCode = UDCP_TypeCode.fromCode(typeCodeVal);

        if (typeCode == null) {
            throw new PacketDecodingError("GCUDCP_Packet invalid UDCP_TypeCode " + typeCodeVal);
        }

        final GCUDCP_Packet packet;
        switch (typeCode) {
            case EVENT_PACKET:
                packet = GCUDCPE_Packet.create(decoder);
                break;
            case RESPONSE_PACKET:
                packet = GCUDCPR_Packet.create(decoder);
                break;
            // Unreachable with the current two type codes, since an unknown byte has already
            // thrown above.
            default:
                packet = null;
                break;
        }

        return packet;
    }
}
