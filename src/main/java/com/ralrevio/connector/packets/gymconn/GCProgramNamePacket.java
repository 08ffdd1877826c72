/*
 * Decodes a packet whose whole body is one UTF-8 string, the equipment's program name, returned by
 * getFEProgramName and shown in toString.
 */
package com.ralrevio.connector.packets.gymconn;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class GCProgramNamePacket extends Packet {
    private final String programName;

    public GCProgramNamePacket(Decoder d) {
        super(Type.GCProgramNamePacket);
        programName = d.utf8();
    }

    public String getFEProgramName() {
        return programName;
    }

    @Override
    public String toString() {
        return "GCProgramNamePacket [programName=" + programName + "]";
    }
}
