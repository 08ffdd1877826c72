/*
 * Builds and parses the muscle oxygen commands page. Going out, a Data value holding the command,
 * a timestamp and the local UTC offset in minutes is packed by toPayload into the eight bytes
 * B0–B7 and passed to the base class. Coming in, the same bytes are decoded back into a Data
 * value. Data constructors that take no timestamp stamp the command with TimeInstant.now() and
 * derive the offset from that instant. CommandId also turns the session-state commands START, STOP
 * and LAP into wire codes.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.SessionStateControl;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.ant.ANTTime;

import java.util.concurrent.TimeUnit;

/**
 * ANT+ Muscle Oxygen Commands Data Page (0x10).
 *
 *    B0: page number
 *    B1: command ID
 *    B2: reserved (0xFF)
 *    B3: local timezone offset
 *    B4-B7: current time
 */
public class ANTPlusMuscleOxygenCommandsPage extends ANTPlusMuscleOxygenDataPage {
    
    private static final Logger LOG = new Logger("ANTPlusMuscleOxygenCommandsPage");
    
    protected static final Type MY_TYPE = Type.COMMANDS;
    
    public enum CommandId {

        SET_TIME(0x00),
        
        START_SESSION(0x01),
        
        STOP_SESSION(0x02),
        
        LAP(0x03),
        
        UNKNOWN(0xFFFF);
        
        @NonNull
        private static final CommandId[] ALL_IDS = CommandId.values();
        
        private final int code;
        
        private CommandId(int commandId) {
            this.code = commandId;
        }
        
        public int getCode() {
            return code;
        }
        
        public static CommandId fromCode(int code) {
            for (CommandId capability : ALL_IDS) {
                if (capability.code == code) {
                    return capability;
                }
            }
            // An unmatched code, for example 0x07, yields UNKNOWN rather than null.
            return UNKNOWN;
        }

        @NonNull
        public static CommandId fromSessionStateCommandType(@NonNull SessionStateControl.SessionStateCommandType type) {
            switch (type) {
                case START:
                    return START_SESSION;
                case STOP:
                    return STOP_SESSION;
                case LAP:
                    return LAP;
            }
            // Reached only for a SessionStateCommandType constant outside the three cases; the
            // assertion is logged and STOP_SESSION is returned.
            Logger.assert_(type.name());
            return STOP_SESSION;
        }
        
    }

    public static class Data {

        private final CommandId commandId;
        
        private final TimeInstant currentTimestamp;

        /**
         * Boxed, but every constructor fills it from an int, so it is non-null for Data built
         * here; equals and hashCode still guard against null.
         */
        private final Integer localTimeOffsetMins;

        public Data(CommandId commandId) {
            this(commandId, TimeInstant.now());
        }

        private Data(CommandId commandId, TimeInstant messageTimestamp) {
            // The offset comes from the timestamp itself: an offset of 3600 s becomes 60 min, and
            // toMinutes truncates, so 5430 s becomes 90.
            this(commandId, messageTimestamp, (int) TimeUnit.SECONDS.toMinutes(messageTimestamp.getOffsetFromUtcSecs()));
        }

        private Data(CommandId commandId,
                     TimeInstant messageTimestamp, int localTimeOffsetMins) {
            // Rejecting nulls here lets hashCode and equals dereference commandId and
            // currentTimestamp without checks.
            if (commandId == null) {
                throw new IllegalArgumentException("Null commandId");
            }
            if (messageTimestamp == null) {
                throw new IllegalArgumentException("Null timestamp");
            }
            this.commandId = commandId;
            this.currentTimestamp = messageTimestamp;
            this.localTimeOffsetMins = localTimeOffsetMins;
        }

        /**
         * Copies the field references, so the TimeInstant object is shared with the source.
         */
        public Data(@NonNull Data source) {
            commandId = source.commandId;
            localTimeOffsetMins = source.localTimeOffsetMins;
            currentTimestamp = source.currentTimestamp;
        }

        public CommandId getCommandId() {
            return commandId;
        }

        public Integer getLocalTimeOffsetMins() {
            return localTimeOffsetMins;
        }

        public TimeInstant getCurrentTimestamp() {
            return currentTimestamp;
        }

        // @formatter:off
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Data data = (Data) o;

            if (commandId != data.commandId) return false;
            if (localTimeOffsetMins != null ? !localTimeOffsetMins.equals(data.localTimeOffsetMins) : data.localTimeOffsetMins != null) return false;
            return currentTimestamp.equals(data.currentTimestamp);

        }
    
        @Override
        public int hashCode() {
            int result = commandId.hashCode();
            result = 31 * result + (localTimeOffsetMins != null ? localTimeOffsetMins.hashCode() : 0);
            result = 31 * result + currentTimestamp.hashCode();
            return result;
        }

		@Override
		public String toString() {
			return "Data{" +
				   "mCommandId=" + commandId +
				   ", mLocalTimeOffsetMins=" + localTimeOffsetMins +
				   ", mCurrentTimestamp=" + currentTimestamp +
				   '}';
		}
        // @formatter:on
		
    }
    
    private final Data data;
    
	public ANTPlusMuscleOxygenCommandsPage(CommandId commandId) {
        this(new Data(commandId));
    }

    /**
     * Uses the caller's timestamp, and the offset in minutes is still taken from that timestamp
     * rather than passed in.
     */
    public ANTPlusMuscleOxygenCommandsPage(CommandId commandId, TimeInstant timestamp) {
        this(new Data(commandId, timestamp));
    }

    public ANTPlusMuscleOxygenCommandsPage(@NonNull Data data) {
        // toPayload has to run inside the super call, before data is assigned. It also validates,
        // so a null Data or an UNKNOWN command throws IllegalArgumentException before any state is
        // stored.
        super(toPayload(data));

        // Keeps its own Data instance rather than the caller's.
        this.data = new Data(data);
    }

    public ANTPlusMuscleOxygenCommandsPage(@NonNull byte[] antDataMessagePayload) {
        super(antDataMessagePayload);

        Decoder decoder = new Decoder(antDataMessagePayload);

        // Skips B0, the page number; getPageType fixes the type.
        decoder.uint8();

        int commandIdCode = decoder.uint8();

        // Skips the reserved B2.
        decoder.uint8();

        // B3 is read with uint8 and handed raw to ANTTime.toTimezoneOffsetMinutes for conversion
        // to minutes.
        int offsetFromUtcSecs = decoder.uint8();

        // B4–B7 are read as an unsigned 32-bit value; ANTTime.toUnixTime converts it to the
        // millisecond reference that TimeInstant.fromMillisecondsSinceRef expects.
        long timeMsSince2000 = decoder.uint32();

        CommandId commandId = CommandId.fromCode(commandIdCode);
        int localTimeOffsetMins = ANTTime.toTimezoneOffsetMinutes(offsetFromUtcSecs);
        TimeInstant timestamp = TimeInstant.fromMillisecondsSinceRef(ANTTime.toUnixTime(timeMsSince2000));

        // Unlike the outgoing path, an UNKNOWN command is accepted here, so an unrecognised
        // received page still decodes; it is only logged below.
        this.data = new Data(commandId, timestamp, localTimeOffsetMins);

        if (commandId == CommandId.UNKNOWN) {
            // The & 0xFF and the byte cast keep just the low byte for the hex text in the warning.
            LOG.w("<construct> Unknown command 0x"+Convert.byteToHexString((byte) (commandIdCode & 0xFF)));
        }
    }

	@Override
	public String toString() {
		return "ANTPlusMuscleOxygenCommandsPage{" +
			   "mData=" + data +
			   '}';
	}

	@NonNull
    @Override
    public Type getPageType() {
        return Type.COMMANDS;
    }

    /**
     * Example: START_SESSION with a 60-minute offset gives B0 = 0x10, B1 = 0x01, B2 = 0xFF, B3 =
     * ANTTime's encoding of 60 minutes and B4–B7 = the ANT+ time of the timestamp in milliseconds.
     */
    private static byte[] toPayload(Data data) {

        if (data == null) {
            throw new IllegalArgumentException("Null Data");
        }
        if (data.getCommandId() == CommandId.UNKNOWN) {
            throw new IllegalArgumentException("Data with unknown command");
        }

        Encoder encoder = new Encoder();

        encoder.uint8(MY_TYPE.getPageNumber());

        encoder.uint8(data.getCommandId().getCode());

        encoder.uint8(0xFF); // reserved

        // Unboxes the Integer offset and writes ANTTime's result as a signed byte, so a negative
        // result is kept.
        encoder.int8(ANTTime.toAntPlusTimezoneOffset(data.getLocalTimeOffsetMins()));

        encoder.uint32(ANTTime.toAntPlusTime(data.getCurrentTimestamp().asMs()));

        return encoder.toByteArray();
    }

}
