/*
 * Keeps CrankWheelRevsHelper's packet handling unchanged and only overrides onAutoZeroDetected so
 * that nothing happens when an auto zero is detected.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.connector.packets.Packet;

public class CSCM_Helper extends CrankWheelRevsHelper {
    
    public CSCM_Helper(Observer observer) {
        super(observer);
    }

    @Override
    protected void onAutoZeroDetected() {
        // no-op
    }
    
    @Override
    public void processPacket(@NonNull Packet packet) {
        super.processPacket(packet);
    }
    
}
