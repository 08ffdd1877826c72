/*
 * Holds one cycling speed and cadence measurement, either parsed from bytes or built from given
 * values. A flags byte says which parts follow: wheel data (32-bit revolutions, 16-bit event time)
 * and then crank data (16-bit revolutions, 16-bit event time). A part that is absent stays null,
 * and its getters return -1. Event times count in 1/1024 s and roll over every 64 s.
 */
package com.ralrevio.connector.packets.cpm_csc.cscm;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CrankRevsPacket;
import com.ralrevio.connector.packets.cpm_csc.WheelRevsPacket;

/**
 * Cycling Speed/Cadence Measurement.
 */
public class CSCM_Packet extends Packet 
	implements CrankRevsPacket, WheelRevsPacket {
    
    /**
     * A null in any of these fields means that part was not present in the measurement.
     */
    @Nullable private final Integer crankRevs;
    @Nullable private final Integer crankRevsTicks;
    @Nullable private final Long wheelRevs;
    @Nullable private final Integer wheelRevsTicks;

    /**
     * Contructor which parses packet bytes received from the network. 
     * @param decoder the packet decoder
     */
    public CSCM_Packet(@NonNull Decoder decoder) {    	
		super(Type.CSCM_Packet);
		
        // Bit 0 marks wheel data and bit 1 marks crank data. For example, flags 0x03 means both
        // parts are present, and 0x02 means crank data only.
        int flags = decoder.uint8();
        boolean hasWheel = (flags & 0x01) > 0;
        boolean hasCrank = (flags & 0x02) > 0;
        
        // Wheel fields come before crank fields in the byte stream. Reading them in a different
        // order would misalign every later value.
        if (hasWheel) {
        	this.wheelRevs = decoder.uint32();
            this.wheelRevsTicks = decoder.uint16();
        } else {
        	this.wheelRevs = null;
            this.wheelRevsTicks = null;
        }
        
        if (hasCrank) {
        	this.crankRevs = decoder.uint16();
            this.crankRevsTicks = decoder.uint16();
        } else {
        	crankRevs = null;
            this.crankRevsTicks = null;
        }
    }
    

    /**
     * Given various content values this will construct a packet.
     * @param timeMs
     * @param crankRevs
     * @param crankRevsTicks_1_1024Sec
     * @param wheelRevs
     * @param wheelRevsTicks_1_1024Sec
     */
    public CSCM_Packet(long timeMs, @Nullable Integer crankRevs, @Nullable Integer crankRevsTicks_1_1024Sec, 
    		@Nullable Long wheelRevs, @Nullable Integer wheelRevsTicks_1_1024Sec) { 
		// The timestamp goes to the base packet. The values are stored as given, without range
		// checks.
		super(Type.CSCM_Packet, timeMs);
		this.crankRevs = crankRevs;
		this.crankRevsTicks = crankRevsTicks_1_1024Sec;
		this.wheelRevs = wheelRevs;
		this.wheelRevsTicks = wheelRevsTicks_1_1024Sec;
    }
    
	@Override
	public int getCrankRevs() {
    	// Masking to 16 bits wraps an out-of-range value the way the wire counter would, so 65537
    	// reads as 1.
    	return (crankRevs != null) ? crankRevs & 0xFFFF : -1;
    }

	@Override
	public int getCrankRevsTickRolloverMs() {
		// 0xFA00 is 64000 ms, the time 65536 ticks take at 1024 ticks per second.
		return 0xFA00; // 64s
	}

	@Override
	public int getCrankRevsTicks() {
    	return (crankRevsTicks != null) ? crankRevsTicks : -1;
    }

	@Override
	public int getCrankRevsTicksPerSecond() {
		return 1024;
	}

	// ============================================================================
	
	@Override
	public long getWheelRevs() {
		// Masking to 32 bits keeps a value built from larger longs within the wire counter's
		// range; for example, 0x100000002 reads as 2.
		return (wheelRevs != null) ? wheelRevs & 0xFFFFFFFFL : -1L;
    }

	@Override
	public int getWheelRevsTickRolloverMs() {
		return 0xFA00; // 64s
	}

	@Override
	public int getWheelRevsTicks() {
    	return (wheelRevsTicks != null) ? wheelRevsTicks : -1;
    }

	@Override
	public int getWheelRevsTicksPerSecond() {
		return 1024;
	}
	
	@Override
	public boolean hasCrankRevs() {
		// Presence depends only on the revolution count, not on the tick value.
		return crankRevs != null;
	}

	@Override
	public boolean hasWheelRevs() {
		return wheelRevs != null;
	}

    @Override
    public String toString() {
        return "CSCM_Packet [crankRevs=" + crankRevs + ", crankRevsTicks_1_1024Sec=" + crankRevsTicks
                + ", wheelRevs=" + wheelRevs + ", wheelRevsTicks_1_1024Sec=" + wheelRevsTicks
                + "]";
    }
}
