/*
 * Abstract base for session-state-control helpers that keeps no listeners and ignores every
 * packet, so subclasses must supply the SessionStateControl methods.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.SessionStateControl;
import com.ralrevio.connector.packets.Packet;

public abstract class SessionStateControlHelper extends CharacteristicHelper implements SessionStateControl {
	private static final Logger logger = new Logger("SessionStateControlHelper");
	
	public SessionStateControlHelper(Observer observer) {
		super(observer);
	}

	/**
	 * There is nothing to clear, because this class holds no listener sets.
	 */
	@Override
	protected void clearListeners() {
		
	}

	@Override
	public void processPacket(@NonNull Packet packet) {
		
	}
}
