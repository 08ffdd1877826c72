/*
 * Unpacks one switch input byte into the states of four remote switches, each held in its own
 * two-bit field and decoded once in the constructor. The four states are set only in the
 * constructor, getSwitchState returns the stored one, and equals and hashCode both compare all
 * four.
 */
package com.ralrevio.connector.pages.shimano;

import com.dsi.ant.message.MessageUtils;

public class RemoteSwitchInput {
	
	public enum SwitchState {
		PRESS(0), RELEASE(1), CONTINUE(2), NO_SWITCH(3);
		
		private static final SwitchState[] ALL_STATES = values();
		
		private final int code;
		
		private SwitchState(int code) {
			this.code = code;
		}
		
		private boolean matchesCode(int code) {
			return code == this.code;
		}

		public static SwitchState fromCode(final int code) {
			for (SwitchState state : ALL_STATES) {
				if (state.matchesCode(code)) return state;
			}
			// Every two-bit code from 0 to 3 has a constant, so this fallback is reached only for
			// codes outside that range.
			return NO_SWITCH;
		}

		public int getCode() {
			return code;
		}
	}
	
	
	private SwitchState rightOneState;
	private SwitchState leftOneState;
	private SwitchState rightTwoState;
	private SwitchState leftTwoState;
	
	/**
	 * Example: input 0x1B (binary 0001 1011) gives R1 = 3 NO_SWITCH, L1 = 2 CONTINUE, R2 = 1
	 * RELEASE and L2 = 0 PRESS.
	 */
	public RemoteSwitchInput(final int remoteSwitchInputValue) {
		this.rightOneState = readSwitchState(ShimanoRemoteSwitch.RIGHT_ONE, remoteSwitchInputValue);
		this.leftOneState = readSwitchState(ShimanoRemoteSwitch.LEFT_ONE, remoteSwitchInputValue);
		this.rightTwoState = readSwitchState(ShimanoRemoteSwitch.RIGHT_TWO, remoteSwitchInputValue);
		this.leftTwoState = readSwitchState(ShimanoRemoteSwitch.LEFT_TWO, remoteSwitchInputValue);
	}

	/**
	 * Decodes the two-bit state of one switch from the raw switch input byte:
	 * R1 in bits 0-1, L1 in bits 2-3, R2 in bits 4-5, L2 in bits 6-7.
	 */
	private static SwitchState readSwitchState(final ShimanoRemoteSwitch switchId, final int switchInput) {
		
		int mask, shift;
		
		switch (switchId) {
			case LEFT_ONE:
				mask = 0x0C;
				shift = 2;
				break;
			case RIGHT_ONE:
				mask = 0x03;
				shift = 0;
				break;
			case LEFT_TWO:
				mask = 0xC0;
				shift = 6;
				break;
			case RIGHT_TWO:
				mask = 0x30;
				shift = 4;
				break;
			default:
				mask = 0;
				shift = 0;
				break;
		}
		
		// Masking then shifting leaves a code from 0 to 3; for LEFT_TWO with input 0x80, (0x80 &
		// 0xC0) >> 6 gives 2, which is CONTINUE.
		final int code = MessageUtils.numberFromBits(switchInput, mask, shift);
		
		return SwitchState.fromCode(code);
	}
	
	public SwitchState getSwitchState(final ShimanoRemoteSwitch switchId) {
		
		switch (switchId) {
		case LEFT_ONE:
			return leftOneState;
		case LEFT_TWO:
			return leftTwoState;
		case RIGHT_ONE:
			return rightOneState;
		case RIGHT_TWO:
			return rightTwoState;
		default:
			throw new AssertionError(switchId.name());
		}
		
	}

	@Override
	public final boolean equals(final Object obj) {
		// Identity comparison suffices because the states are enum constants; the method is final,
		// so subclasses cannot break the symmetry of equality.
		if (obj != null && obj instanceof RemoteSwitchInput) {
			final RemoteSwitchInput that = (RemoteSwitchInput)obj;
			return (this.rightOneState == that.rightOneState) &&
					(this.leftOneState == that.leftOneState) &&
					(this.rightTwoState == that.rightTwoState) &&
					(this.leftTwoState == that.leftTwoState);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Combines the same four fields that equals compares, so equal inputs hash alike; the
		// fields are never null because fromCode always returns a constant.
		int ret = 7;
		ret = 31 * ret + rightOneState.hashCode();
		ret = 31 * ret + leftOneState.hashCode();
		ret = 31 * ret + rightTwoState.hashCode();
		ret = 31 * ret + leftTwoState.hashCode();
		return ret;
	}

	@Override
	public String toString() {
		return "RemoteSwitchInput [L1=" + leftOneState + " R1=" + rightOneState + " L2=" + leftTwoState + " R2=" + rightTwoState + "]";
	}
}
