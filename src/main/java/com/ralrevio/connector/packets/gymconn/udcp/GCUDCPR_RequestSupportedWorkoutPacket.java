/*
 * Decodes the response to a supported-workout-formats request and builds that request. The
 * response body is a 16-bit vendor code followed by one bitmask byte. getSupportedWorkouts expands
 * the bitmask into the indices of its set bits.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEVendor;
import com.ralrevio.connector.packets.Packet;

import java.util.ArrayList;
import java.util.List;

public class GCUDCPR_RequestSupportedWorkoutPacket extends GCUDCPR_Packet {

    @NonNull
    private final FEVendor vendor;

    private final byte nextFormatByte;

    protected GCUDCPR_RequestSupportedWorkoutPacket(@NonNull GCUDCP_RspCode inRspCode,
                                                    @NonNull Decoder inDecoder) throws Packet.PacketDecodingError {
        super(Type.GCUDCPR_RequestSupportedWorkoutPacket, inRspCode);

        // Rejects a vendor code with no FEVendor constant, so a successfully built packet always
        // has a non-null vendor.
        int vendorInt = inDecoder.uint16();
        final FEVendor inVendor = FEVendor.fromCode(vendorInt);
        if (inVendor == null) {
            throw new PacketDecodingError("GCUDCPR_RequestSupportedWorkoutPacket invalid FEVendor " + vendorInt);
        }

        vendor = inVendor;
        // Stored as a signed byte, but the bit test below masks each bit before shifting, so bit 7
        // of 0x80 still reads as 1.
        nextFormatByte = (byte) inDecoder.uint8();
    }

    @NonNull
    public List<Integer> getSupportedWorkouts() {
        final List<Integer> workouts = new ArrayList<>();
        // Only one format byte is held, so this loop runs once with i = 0 and each workout equals
        // its bit position. For example, 0x05 gives [0, 2].
        for (Integer i = 0; i < 1; i++) {
            final byte i1 = getNextFormatByte();
            for (Integer ii = 0; ii < 8; ii++) {
                final int i2 = 1 << ii;
                final int i3 = i2 & i1;
                final int shiftedResult = (i3 >> ii);
                if (shiftedResult == 1) {
                    final int workout = i * 8 + ii;
                    workouts.add(workout);
                }
            }
        }
        return workouts;
    }

    /**
     * The request is the bare op code, with no parameters.
     */
    public static byte encodeReq() {
        return (byte) GCUDCP_OpCode.REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS.getCode();
    }

    @NonNull
    public FEVendor getVendor() {
        return this.vendor;
    }

    public byte getNextFormatByte() {
        return this.nextFormatByte;
    }
}
