/*
 * Decodes a switch status page. The constructor reads four one-byte fields and splits each into a
 * SwitchStatus, with a sequence number from the low nibble and a SwitchCommand from the high
 * nibble. getSwitchStatus picks one of the four by ShimanoRemoteSwitch.
 * SwitchCommand.asButtonInputAction converts a command into a ButtonInput action, or null when no
 * switch is reported. All four statuses are final and decoded once.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ButtonInput;

public class ShimanoSwitchStatusPage extends ShimanoDataPage {

    /**
     * The payload order is right 1, left 1, right 2, left 2 at offsets 1 to 4, which differs from
     * the left-first order used by toString. Byte 0 is not read here.
     */
    protected static final int OFFSET_RIGHT_SWITCH_1 = 1;
    protected static final int SIZE_RIGHT_SWITCH_1 = 1;

    protected static final int OFFSET_LEFT_SWITCH_1 = OFFSET_RIGHT_SWITCH_1 + SIZE_RIGHT_SWITCH_1;
    protected static final int SIZE_LEFT_SWITCH_1 = 1;

    protected static final int OFFSET_RIGHT_SWITCH_2 = OFFSET_LEFT_SWITCH_1 + SIZE_LEFT_SWITCH_1;
    protected static final int SIZE_RIGHT_SWITCH_2 = 1;

    protected static final int OFFSET_LEFT_SWITCH_2 = OFFSET_RIGHT_SWITCH_2 + SIZE_RIGHT_SWITCH_2;
    protected static final int SIZE_LEFT_SWITCH_2 = 1;

    @NonNull
    private final SwitchStatus rightOne;

    @NonNull
    private final SwitchStatus leftOne;

    @NonNull
    private final SwitchStatus rightTwo;

    @NonNull
    private final SwitchStatus leftTwo;

    /**
     * The payload must hold at least five bytes, because the last read is at offset 4.
     */
    public ShimanoSwitchStatusPage(@NonNull byte[] antDataMessagePayload) {
        super(antDataMessagePayload);

        int rightOneRaw = (int) MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_RIGHT_SWITCH_1, SIZE_RIGHT_SWITCH_1);
        int leftOneRaw = (int) MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_LEFT_SWITCH_1, SIZE_LEFT_SWITCH_1);
        int rightTwoRaw = (int) MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_RIGHT_SWITCH_2, SIZE_RIGHT_SWITCH_2);
        int leftTwoRaw = (int) MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_LEFT_SWITCH_2, SIZE_LEFT_SWITCH_2);

        rightOne = new SwitchStatus(rightOneRaw);
        leftOne = new SwitchStatus(leftOneRaw);
        rightTwo = new SwitchStatus(rightTwoRaw);
        leftTwo = new SwitchStatus(leftTwoRaw);
    }

    /**
     * Covers every ShimanoRemoteSwitch constant. The AssertionError is reached only if a constant
     * is added without a case, and a null switchId fails at the switch with a
     * NullPointerException.
     */
    @NonNull
    public SwitchStatus getSwitchStatus(@NonNull ShimanoRemoteSwitch switchId) {
        switch (switchId) {
            case LEFT_ONE:
                return leftOne;
            case LEFT_TWO:
                return leftTwo;
            case RIGHT_ONE:
                return rightOne;
            case RIGHT_TWO:
                return rightTwo;
        }
        throw new AssertionError(switchId.name());
    }

    @Override
    public String toString() {
        return "ShimanoSwitchStatusPage [L1=" + leftOne + " R1=" + rightOne + " L2=" + leftTwo + " R2=" + rightTwo + "]";
    }

    @NonNull
    @Override
    public Type getPageType() {
        return Type.SWITCH_STATUS;
    }

    /**
     * Inner rather than static, so each instance is tied to an enclosing page, and code outside
     * the page needs a page reference to construct one.
     */
    public class SwitchStatus {

        protected static final int MASK_SWITCH_COMMAND_NUMBER = 0xF0;

        protected static final int MASK_SWITCH_SEQUENCE_NUMBER = 0x0F;

        private final int sequenceNumber;

        @NonNull
        private final SwitchCommand command;

        /**
         * For example, byte 0x23 gives sequence 3 and command 0x20, which is LONG_PRESS. Byte 0x57
         * gives sequence 7 and command 0x50, which matches no code and becomes NO_SWITCH.
         */
        public SwitchStatus(int switchStatusByte) {
            sequenceNumber = (switchStatusByte & MASK_SWITCH_SEQUENCE_NUMBER);
            command = SwitchCommand.fromRaw(switchStatusByte & MASK_SWITCH_COMMAND_NUMBER);
        }

        public int getSequenceNumber() {
            return sequenceNumber;
        }

        @NonNull
        public SwitchCommand getCommand() {
            return command;
        }

        /**
         * Compares only the decoded sequence number and command, not the enclosing page or which
         * switch the byte came from. Statuses from different pages or switches can therefore be
         * equal.
         */
        @Override
        public final boolean equals(Object o) {
            if (o != null && o instanceof SwitchStatus) {
                SwitchStatus that = (SwitchStatus) o;
                return this.sequenceNumber == that.sequenceNumber && this.command.equals(that.command);
            }
            return false;
        }

        /**
         * Combines the same two fields that equals compares, so equal statuses hash alike.
         */
        @Override
        public final int hashCode() {
            int result = 31 * 7 + sequenceNumber;
            result = 31 * result + command.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "SwitchStatus [seq=" + sequenceNumber + " cmd=" + command + "]";
        }
    }

    /**
     * Codes are high-nibble values as left after masking with 0xF0, so only multiples of 0x10 can
     * match a constant.
     */
    public static enum SwitchCommand {

        RELEASE(0x00),

        SINGLE_CLICK(0x10),

        LONG_PRESS(0x20),

        LONG_PRESS_CONTINUE(0x30),

        DOUBLE_CLICK(0x40),

        NO_SWITCH(0xF0);

        @NonNull
        private final static SwitchCommand[] VALUES = SwitchCommand.values();

        private final int code;

        SwitchCommand(int code) {
            this.code = code;
        }

        private boolean matchesRaw(int code) {
            return code == this.code;
        }

        /**
         * Returns NO_SWITCH for any code without a matching constant, so it never returns null.
         */
        @NonNull
        public static SwitchCommand fromRaw(int code) {
            for (SwitchCommand v : VALUES) {
                if (v.matchesRaw(code)) {
                    return v;
                }
            }
            return NO_SWITCH;
        }

        /**
         * Returns null for NO_SWITCH, so callers must handle a missing action. The final
         * Logger.assert_ and null return are reached only if a constant lacks a case.
         */
        @Nullable
        public ButtonInput.ButtonAction asButtonInputAction() {
            switch (this) {
                case RELEASE:
                    return ButtonInput.ButtonAction.UP;
                case SINGLE_CLICK:
                    return ButtonInput.ButtonAction.PRESS;
                case DOUBLE_CLICK:
                    return ButtonInput.ButtonAction.DOUBLE_PRESS;
                case LONG_PRESS:
                    return ButtonInput.ButtonAction.LONG_PRESS;
                case LONG_PRESS_CONTINUE:
                    return ButtonInput.ButtonAction.LONG_PRESS_CONTINUE;
                case NO_SWITCH:
                    return null;
            }
            Logger.assert_(name());
            return null;
        }

    }

}
