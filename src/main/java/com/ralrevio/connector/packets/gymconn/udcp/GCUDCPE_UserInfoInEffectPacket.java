package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;

/**
 * Event telling that the user info sent last is now in effect. It carries nothing after the event
 * code.
 */
public class GCUDCPE_UserInfoInEffectPacket extends GCUDCPE_Packet {

    public GCUDCPE_UserInfoInEffectPacket(@NonNull Decoder d) {
        super(Type.GCUDCPE_UserInfoInEffectPacket);
    }
}
