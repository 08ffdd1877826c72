/*
 * Builds user-info update requests as a sequence of frames and decodes the device's reply to them.
 * encodeRequest packs each non-null field into one payload, sets a flag bit for each field,
 * computes a CRC16 over the whole payload, and then cuts the payload into frames. Each frame
 * starts with the op code and a flags byte. The reply is decoded by the constructor, which reads
 * the one finish-code byte that follows the response code read by GCUDCPR_Packet.create.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.data.BTLEDataStream;
import com.ralrevio.connector.util.gymconn.GymConnUserData;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class GCUDCPR_UserDataInputPacket extends GCUDCPR_Packet {

    /**
     * Outcome code in the reply. fromCode returns null for an unlisted byte, and the constructor
     * rejects that.
     */
    public enum UDCP_FinishCode {
        NONE(0),
        SUCCESS(0x01),
        BAD_CHECKSUM(0x02),
        REJECTED(0x03),
        ;

        @NonNull
        private static final SparseArray<UDCP_FinishCode> byCode = new SparseArray<>();

        static {
            final UDCP_FinishCode[] values = UDCP_FinishCode.values();
            for (UDCP_FinishCode value : values) {
                byCode.put(value.getCode(), value);
            }
        }

        private final int code;

        UDCP_FinishCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static UDCP_FinishCode fromCode(int code) {
            return byCode.get(code);
        }

        public boolean success() {
            return this == SUCCESS;
        }
    }

    @NonNull
    private static final Logger logger = new Logger("GCUDCPR_UserDataInputPacket");

    @NonNull
    public static Array<byte[]> encodeRequest(@Nullable Weight weight, @Nullable Integer age,
                                              @Nullable GymConnUserData.FEGender gender, @Nullable String athleteId) {
        Array<byte[]> byteArrays = new Array<>();

        final Encoder encoder = new Encoder();

        // Fields are written in a fixed order (weight, age, gender, athlete id), and each one that
        // is present sets its own flag bit. Bit 0x01 is always set in the first frame.
        int flags = 0x01;

        if (weight != null) {
            // Weight is sent in tenths of a kilogram and truncated, so 70.57 kg is sent as 705.
            encoder.uint16((int) (weight.asKilograms() * 10));
            flags |= 0x01 | 0x10;
        }

        if (age != null) {
            encoder.uint8((byte) (age.intValue()));
            flags |= 0x20;
        }

        if (gender != null) {
            encoder.uint8((byte) (gender.getCode()));
            flags |= 0x40;
        }

        // The id's UTF-8 bytes are appended with no length prefix, so they run to the end of the
        // payload. If the encoding fails, both the id and its 0x80 flag are omitted.
        if (athleteId != null) {
            byte[] athleteIdBytes = null;

            try {
                athleteIdBytes = athleteId.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.e("encodeRequest UnsupportedEncodingException", e.getMessage());
                e.printStackTrace();
            }

            if (athleteIdBytes != null) {
                encoder.bytes(athleteIdBytes);
                flags |= 0x80;
            }
        }

        final byte[] payload = encoder.toByteArray();

        // The CRC is computed over the full payload before it is split, so any frame that carries
        // it carries the same value.
        final int expectedCrc16 = BTLEDataStream.computeCRC16(payload);

        int next_flags;
        // If all four arguments are null, the payload is empty, the loop never runs, and an empty
        // list is returned.
        for (int pos = 0; pos < payload.length; ) {
            final Encoder udcpEncoder = new Encoder();

            int remaining = payload.length - pos;
            // Each frame carries at most 19 payload bytes. A payload of 40 bytes becomes chunks of
            // 19, 19 and 2.
            int data_size = Math.min(remaining, 20 - 1);

            // The 0x02 and 0x04 flags are added only to a chunk of 17 bytes or fewer. Because
            // every chunk except the last is a full 19 bytes, only a short final chunk (or a short
            // single chunk) gets them.
            if (19 - data_size >= 2) {
                flags |= 0x02 | 0x04;
            }

            udcpEncoder.uint8(GCUDCP_OpCode.UPDATE_USER_INFO.getCode());

            next_flags = flags & 0xFF;
            udcpEncoder.uint8(next_flags);

            // The CRC is written between the flags and the data only when the 0x04 flag is set.
            // For example, weight plus age gives a 3-byte payload and flags 0x37, so the single
            // frame is op code, 0x37, CRC, then 3 data bytes.
            if ((next_flags & 0x04) > 0) {
                udcpEncoder.uint16(expectedCrc16);
            }

            final byte[] udcpEncoderBytes = Arrays.copyOfRange(payload, pos, pos + data_size);
            udcpEncoder.bytes(udcpEncoderBytes);

            pos += data_size;
            final byte[] encodedByteArray = udcpEncoder.toByteArray();
            byteArrays.add(encodedByteArray);
            // Every frame after the first starts from flags 0x80, so the field flags from the
            // first frame are not repeated.
            if (pos < payload.length) {
                flags = 0x80;
            }
        }

        return byteArrays;
    }

    @NonNull
    private final UDCP_FinishCode finishCode;


    public GCUDCPR_UserDataInputPacket(@NonNull GCUDCP_RspCode rspCode, @NonNull Decoder decoder) throws PacketDecodingError {
        super(Type.GCUDCPR_UserDataInputPacket, rspCode);

        // Reads one finish-code byte and throws if it is not a listed value. Bytes after it are
        // not read.
        int finishCodeVal = decoder.uint8();

        final UDCP_FinishCode finishCode = UDCP_FinishCode.fromCode(finishCodeVal);
        if (finishCode == null) {
            throw new PacketDecodingError("GCUDCPR_UserDataInputPacket invalid UDCP_FinishCode " + finishCodeVal);
        }

        this.finishCode = finishCode;
    }

    @NonNull
    public UDCP_FinishCode getFinishCode() {
        return finishCode;
    }

    @Override
    public String toString() {
        return "GCUDCPR_UserDataInputPacket [getRspCode()=" + getRspCode() + "]";
    }
}
