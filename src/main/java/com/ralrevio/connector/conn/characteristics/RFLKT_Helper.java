/*
 * Drives a display device with buttons and pages over two Bluetooth LE control point
 * characteristics: one carries display commands and their responses, the other carries
 * configuration transfers and element updates. Responses enter through processPacket, which stores
 * device state in one lock-guarded SharedState and posts listener callbacks to a handler. Loading
 * a configuration runs a small state machine, ticked once a second by a poller: it sends the
 * config hash in slices, and if the device rejects it, it starts a transfer, streams one data
 * frame per acknowledgement and ends with an end-transfer request carrying a CRC. After a load,
 * value and visibility changes are queued per page and packed into small update frames by a 200 ms
 * poller that favours the current page. Button levels from display state packets feed per-button
 * timers that tell single, double and long presses apart.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElement;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.common.display.DisplaySound;
import com.ralrevio.common.display.DisplayUpdateType;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.data.BTLEDataStream;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_DisplayStatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_AutoPageScrollPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_BacklightPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ColorInvertedPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_ConfigVersionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDateFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayTimeFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle;
import com.ralrevio.connector.packets.dcp.response.DCPR_DatePacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_NotificationDisplayPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_PageIndexPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_PlaySoundPacket;
import com.ralrevio.connector.packets.dcp.response.DCPR_SleepOnDisconnectPacket;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet.DTCP_OpCode;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_ConfigHashPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_EndTransferPacket;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_InitDataTransferPacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Generic Wahoo Display Helper.
 * <p>
 * This helper class plugs into the BTLE stack and handles DCPR (Display Control Point Response)
 * packets and DTCPR (Data Transfer Response) packets and provides methods to perform the actions to
 * the device.
 */
public class RFLKT_Helper extends ControlPointHelper implements Rflkt {

	/**
	 * Static, so the page queues, element updates and buttons log through it as well; setState
	 * changes its prefix to the current load state name, and that prefix then shows on every line
	 * the helper writes.
	 */
	private static final Logger log = new Logger("RFLKT_Helper");

	/** Maximum number of update bytes sent in one packet */
	private static final int MAX_PACKET_BYTES = 17;

	/**
	 * The interval for the "Still" log, and the point at which a waiting load state gives up.
	 */
	private static final int STILL_LOG_INTERVAL_MS = 5000;
	/**
	 * The timer_tick handlers compare statePoller's elapsed count against this, so lowering it
	 * makes every waiting load phase give up sooner.
	 */
	private static final int LOAD_TIMEOUT_MS = 10000;
	/**
	 * Drives the load state machine with a timer_tick every 1000 ms. setState stops it on entering
	 * READY and restarts it on any other state change, so it only runs while a load is in
	 * progress.
	 */
	private final RunPoller statePoller;
	/**
	 * Sends at most one frame per 200 ms tick. Element value and visibility frames come first, and
	 * page hidden frames are sent only on a tick where no page queue had anything pending. The
	 * poller stops itself once neither sends anything; updateProperty and setPageHiddenProperty
	 * start it again when they queue a change.
	 */
	private final RunPoller updatePoller = RunPoller.main(200, "RFLKT_Helper.UpdateElement", new Runnable() {

		@Override
		public void run() {
			if (sendNextPageQueuePacket()) {
				// As long as we sent something on the control point keep updating
			} else if (sendPendingPageUpdates()) {
				// As long as we sent something on the control point keep updating
			} else {
				log.v("onPoll no more element updates. Stop polling");
				updatePoller.stop();
			}
		}

	});
	/**
	 * Emulates automatic page scrolling for product types that do not scroll on their own.
	 * sendSetAutoPageScrollDelay sets its period to the requested delay before restarting it,
	 * which is the only place it is started, so the 1000 ms given here is always replaced before a
	 * tick. Each tick advances to the next visible page.
	 */
	private final RunPoller autoScrollPoller = RunPoller.main(1000, "RFLKT_Helper.AutoScroll", new Runnable() {

		@Override
		public void run() {
			sendShowNextPage();
		}

	});

	/**
	 * Copy-on-write, so the posted callback runnables iterate a snapshot that concurrent add or
	 * remove calls cannot disturb. Adding the same listener twice keeps a single entry.
	 */
	private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();

	/**
	 * The single lock for all mutable helper state. Every read and write of its fields happens
	 * inside synchronized(shared), and the state handlers take it again while already holding it,
	 * which is fine because Java monitors are re-entrant.
	 */
	private final SharedState shared = new SharedState();

	private final Context context;
	private final BTLECharacteristic.Type dcpCharacteristic; // Display Control Point
	private final BTLECharacteristic.Type dtcpCharacteristic; // Data Transfer Control Point

	/**
	 * Throws AssertionError for any pair other than the display control point plus the data
	 * transfer control point, so the helper only ever writes to these two. Buttons are created
	 * from the observer's product type here; if that type is null or unknown, a later device name
	 * packet gets another chance. The closing setState(READY) changes nothing, because the state
	 * already starts as READY.
	 */
	public RFLKT_Helper(Observer observer, BTLECharacteristic.Type dcpCharacteristic,
			BTLECharacteristic.Type dtcpCharacteristic, Context context) {
		super(observer, dcpCharacteristic);

		statePoller = RunPoller.main(1000, "RFLKT_Helper.SM", new Runnable() {

			@Override
			public void run() {
				handleEvent(Event.timer_tick);
			}

		});

		if (!dcpCharacteristic.equals(BTLECharacteristic.Type.DISPLAY_CONTROL_POINT))
			throw new AssertionError("Unexpected characteristic " + dcpCharacteristic);

		if (!dtcpCharacteristic.equals(BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT))
			throw new AssertionError("Unexpected characteristic " + dtcpCharacteristic);

		this.dcpCharacteristic = dcpCharacteristic;
		this.dtcpCharacteristic = dtcpCharacteristic;
		this.context = context;

		initButtons(observer.getProductType());

		setState(State.READY);
	}

	@Override
	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	@Override
	public int getAutoPageScrollDelay() {
		synchronized (shared) {
			return shared.autoPageScrollDelay;
		}
	}

	@Override
	public int getBacklightPercent() {
		synchronized (shared) {
			return shared.backlightPercent;
		}
	}

	/**
	 * Returns a copy, so callers cannot alter the array held in shared state. The value is null
	 * until the device has answered the config versions request.
	 */
	@Override
	public int[] getConfigVersions() {
		synchronized(shared) {
			int[] copy = shared.configVersions == null ? null
					: Arrays.copyOf(shared.configVersions, shared.configVersions.length);
			return copy;
		}
	}
	
	/**
	 * Always returns null. processPacket stores no date response, so the device date can only be
	 * pushed with sendSetDate.
	 */
	@Override
	@Deprecated
	public Calendar getDate() {
		return null;
	}

	@Override
	public DisplayDateFormat getDateFormat() {
		synchronized (shared) {
			return shared.dateFormat;
		}
	}

	@Override
	public DisplayConfiguration getDisplayConfiguration() {
		synchronized (shared) {
			return shared.displayConfiguration;
		}
	}

	/**
	 * Set by notifyLoadComplete whenever a load ends through gotoReadyState. A BUSY or
	 * CONFIG_ERROR that loadConfig returns directly never reaches it, so this can still show the
	 * result of an earlier load.
	 */
	@Override
	public LoadConfigResult getLastLoadConfigResult() {
		synchronized (shared) {
			return shared.lastLoadConfigResult;
		}
	}

	/**
	 * Returns -1 when no transfer exists. Only data frames add to the sent count, so the value
	 * stays at 0 through the hash check, and a load that ends on a hash match never raises it.
	 */
	@Override
	public int getLoadProgressPercent() {
		synchronized (shared) {
			return shared.transfer != null ? shared.transfer.progressPercent() : -1;
		}
	}

	/**
	 * Returns null before a configuration is loaded or while the device page index is still
	 * unknown (-1). Any other index reported by the device is passed straight to the
	 * configuration's getPage.
	 */
	@Override
	public DisplayPage getPage() {
		synchronized (shared) {
			return shared.displayConfiguration == null || shared.pageIndex < 0 ? null : shared.displayConfiguration
					.getPage(shared.pageIndex);
		}
	}

	@Override
	public int getPageIndex() {
		synchronized (shared) {
			return shared.pageIndex;
		}
	}

	@Override
	public DisplayDayOfWeek getStartDayOfWeek() {
		synchronized (shared) {
			return shared.startDayOfWeek;
		}
	}

	@Override
	public DisplayTimeFormat getTimeFormat() {
		synchronized (shared) {
			return shared.timeFormat;
		}
	}

	@Override
	public DisplayWatchFaceStyle getWatchfaceStyle() {
		synchronized (shared) {
			return shared.watchfaceStyle;
		}
	}

	/**
	 * Returns false for positions that initButtons did not create for this product type. Pressed
	 * follows the press state machine, so it stays true through a long press until the release
	 * arrives.
	 */
	@Override
	public boolean isButtonPressed(DisplayButtonPosition buttonPosition) {
		synchronized (shared) {
			Button button = shared.buttons.get(buttonPosition);
			return button != null ? button.isPressed() : false;
		}
	}

	@Override
	public boolean isColorInverted() {
		synchronized (shared) {
			return shared.colorInverted;
		}
	}

	/**
	 * True from the moment a load creates its DataTransfer until gotoReadyState, a refused
	 * exclusive-mode request or a delete clears it.
	 */
	@Override
	public boolean isLoading() {
		synchronized (shared) {
			return shared.transfer != null;
		}
	}

	/**
	 * A null configuration means deleting the one on the device. The returned value only says
	 * whether the request was started or refused (SUCCESS, BUSY, CONFIG_ERROR, CONNECTION_ERROR or
	 * LOAD_ALREADY_IN_PROGRESS). The outcome of a load that did start arrives later through
	 * onLoadComplete or onLoadFailed.
	 */
	@Override
	public LoadConfigResult loadConfig(DisplayConfiguration displayConfiguration) {
		log.d("loadConfig", (displayConfiguration != null ? "load"
				: "delete"));

		return displayConfiguration != null ? handleEvent(
				Event.user_load_config, displayConfiguration)
				: handleEvent(Event.user_delete_config);
	}

	/**
	 * The config versions request fills shared.configVersions, which preferredVersion reads when a
	 * load starts; without an answer it falls back to the product type. The device clock is then
	 * set to the phone's current time, the page index is requested so pageIndex stops being -1,
	 * and the stored auto-scroll delay (0 unless set before) is sent again, which also restarts
	 * emulated scrolling.
	 */
	@Override
	protected void onDeviceConnected() {
		super.onDeviceConnected();
		registerCapability(Capability.CapabilityType.Rflkt);
		sendGetConfigVersions();
		sendSetDate(Calendar.getInstance());
		sendGetPageIndex();
		sendSetAutoPageScrollDelay(getAutoPageScrollDelay());
	}

	/**
	 * Runs in two passes. The first pass holds the shared lock, stores display control point
	 * responses and posts listener callbacks; a response that reports failure is only logged and
	 * leaves stored state as it was. The second pass runs after that lock is released and turns
	 * data transfer responses into state machine events, and handleEvent and its handlers take the
	 * lock themselves.
	 */
	@Override
	public void processPacket(@NonNull Packet packet) {
		synchronized (shared) {
			switch (packet.getType()) {
			case DCP_DisplayStatePacket: {
				DCP_DisplayStatePacket statePacket = (DCP_DisplayStatePacket) packet;

				// Unsolicited device state. A page change made on the device is reported only when
				// it differs from the stored index, while every known button gets its raw level on
				// each packet so its press state machine can advance.
				int pageIndex = statePacket.getPageIndex();

				if (shared.pageIndex != pageIndex) {
					shared.pageIndex = pageIndex;
					notifyPageIndexReceived(pageIndex);
				}

				// Only buttons that initButtons created are updated; a level for any other
				// position in the packet is ignored.
				for (Button button : shared.buttons.values())
					button.update(statePacket.getButtonState(button.getPosition()));
				
				break;
			}
			case DCPR_BacklightPacket: {
				DCPR_BacklightPacket backlightPacket = (DCPR_BacklightPacket) packet;

				if (backlightPacket.successfull()) {
					int backlightPercent = backlightPacket.getBacklightPercent();
					shared.backlightPercent = backlightPercent;
					notifyBacklightPercentReceived(backlightPercent);
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;
			}
			case DCPR_ColorInvertedPacket: {
				DCPR_ColorInvertedPacket colorInvertedPacket = (DCPR_ColorInvertedPacket) packet;

				if (colorInvertedPacket.successfull()) {
					boolean colorInverted = colorInvertedPacket
							.isInverted();
					shared.colorInverted = colorInverted;
					notifyColorInvertedReceived(colorInverted);
				} else {
					log.e("processPacket invalid packet", packet);
				}

				break;
			}
			case DCPR_PageIndexPacket: {
				DCPR_PageIndexPacket pageIndexPacket = (DCPR_PageIndexPacket) packet;

				if (pageIndexPacket.successfull()) {
					int pageIndex = pageIndexPacket.getPageIndex();
					// Unlike the display state case, this notifies even when the index is
					// unchanged, so every successful get or set response reaches listeners.
					shared.pageIndex = pageIndex;
					notifyPageIndexReceived(pageIndex);
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;
			}
			case DCPR_NotificationDisplayPacket: {
				DCPR_NotificationDisplayPacket notificationDisplayPacket = (DCPR_NotificationDisplayPacket) packet;

				if (notificationDisplayPacket.successfull()) {
					notifyNotificationDisplayReceived(notificationDisplayPacket.isEnabled());
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;
			}
			case DCPR_DateDisplayOptionsPacket: {
				DCPR_DateDisplayOptionsPacket dateDisplayOptionsPacket = (DCPR_DateDisplayOptionsPacket) packet;

				if (dateDisplayOptionsPacket.successfull()) {
					DisplayDateFormat dateFormat = dateDisplayOptionsPacket.getDateFormat();
					shared.dateFormat = dateFormat;
					DisplayTimeFormat timeFormat = dateDisplayOptionsPacket.getTimeFormat();
					shared.timeFormat = timeFormat;
					DisplayDayOfWeek startDayOfWeek = dateDisplayOptionsPacket.getStartDayOfWeek();
					shared.startDayOfWeek = startDayOfWeek;
					DisplayWatchFaceStyle watchfaceStyle = dateDisplayOptionsPacket.getWatchfaceStyle();
					shared.watchfaceStyle = watchfaceStyle;

					notifyDisplayOptionsReceived(dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;
			}
			case DCPR_ConfigVersionsPacket: {
				DCPR_ConfigVersionsPacket configVersionsPacket = (DCPR_ConfigVersionsPacket) packet;
				
				if (configVersionsPacket.successfull()) {
					int[] versions = configVersionsPacket.getVersions();
					// Kept for preferredVersion, which picks the configuration binary format at
					// the next load.
					shared.configVersions = versions;
					notifyConfigVersionsReceived(versions);
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;
			}
			case DCPR_AutoPageScrollPacket: {
				DCPR_AutoPageScrollPacket scrollPagePacket = (DCPR_AutoPageScrollPacket) packet;

				if (scrollPagePacket.successfull()) {
					// The response carries no value; listeners are only told that the device
					// acknowledged the request.
					notifyAutoPageScrollReceived();
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;
			}
			case DCPR_SleepOnDisconnectPacket: {
				DCPR_SleepOnDisconnectPacket dcprSleepOnDisconnectPacket = (DCPR_SleepOnDisconnectPacket) packet;

				if (dcprSleepOnDisconnectPacket.successfull()) {
					log.i("processPacket OK", packet);
				} else {
					log.e("processPacket invalid packet", packet);
				}
				break;
			}
			case DCPR_PlaySoundPacket: {
				DCPR_PlaySoundPacket soundPacket = (DCPR_PlaySoundPacket) packet;

				// Logs at info or error level depending on success; nothing is stored and no
				// listener is called.
				log.ie(soundPacket.successfull(), packet);
				break;
			}
			case DeviceNamePacket:
				DeviceNamePacket dnp = (DeviceNamePacket) packet;
				// initButtons ignores this call once buttons exist. The product type derived from
				// the name therefore only matters when the constructor's product type produced no
				// buttons.
				initButtons(ProductType.fromName(dnp.getDeviceName()));
				break;
			default:
				// Ignore unknown packet
				break;
			}
		}
		
		switch (packet.getType()) {
			// Load State Machine
		case DTCPR_ConfigHashPacket:
			DTCPR_ConfigHashPacket configHashPacket = (DTCPR_ConfigHashPacket) packet;

			handleEvent(Event.config_hash_rsp_rcvd, configHashPacket);
			break;
		case DTCPR_InitDataTransferPacket:
			DTCPR_InitDataTransferPacket initDataTransferPacket = (DTCPR_InitDataTransferPacket) packet;

			handleEvent(Event.init_transfer_rsp_rcvd, initDataTransferPacket);
			break;
		case DTCPR_EndTransferPacket:
			DTCPR_EndTransferPacket endTransferPacket = (DTCPR_EndTransferPacket) packet;

			handleEvent(Event.end_transfer_rsp_rcvd, endTransferPacket);
			break;
		// Every DTCP_PacketResponsePacket becomes data_packet_rsp_rcvd. Only SENDING_DATA acts on
		// it; the other states log it as unexpected.
		case DTCP_PacketResponsePacket:
			handleEvent(Event.data_packet_rsp_rcvd);
			break;
		default:
			// Ignore unknown packet
			break;
		}
	}

	@Override
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}
	
    /**
     * Like the other get and set requests below, true only means the write was queued. The value
     * arrives later through processPacket, which stores it and notifies listeners.
     */
    @Override
    public boolean sendGetBacklightPercent() {
        log.d("sendGetBacklightPercent");

        byte[] packet = DCPR_BacklightPacket.encodeGetRequest();
        BTLEQueueResult result = executeWriteCommand(dcpCharacteristic, packet, Packet.Type.DCPR_BacklightPacket);
        return result.success();
    }
    
    @Override
    public boolean sendGetColorInverted() {
        log.d("sendGetColorInverted");

        byte[] packet = DCPR_ColorInvertedPacket.encodeGetRequest();
        BTLEQueueResult result = executeWriteCommand(dcpCharacteristic, packet, Packet.Type.DCPR_ColorInvertedPacket);
        return result.success();
    }
    
	/**
	 * Called from onDeviceConnected; its answer decides which configuration version a later load
	 * encodes.
	 */
	public boolean sendGetConfigVersions() {
		log.d("sendGetConfigVersions");

		byte[] packet = DCPR_ConfigVersionsPacket.encodeRequest();
		BTLEQueueResult result = executeWriteCommand(dcpCharacteristic, packet, Packet.Type.DCPR_ConfigVersionsPacket);
		return result.success();
	}
	
    @Override
    public boolean sendGetDate() {
        log.d("sendGetDate");

        byte[] packet = DCPR_DatePacket.encodeGetRequest();
        BTLEQueueResult result = executeWriteCommand(dcpCharacteristic, packet, Packet.Type.DCPR_DatePacket);
        return result.success();
    }
    
    @Override
    public boolean sendGetDisplayOptions() {
        log.d("sendGetDisplayOptions");

        byte[] packet = DCPR_DateDisplayOptionsPacket.encodeGetRequest();
        BTLEQueueResult result = executeWriteCommand(dcpCharacteristic, packet, Packet.Type.DCPR_DateDisplayOptionsPacket);
        return result.success();
    }
    
    @Override
    public boolean sendGetPageIndex() {
        log.d("sendGetPageIndex");

        byte[] packet = DCPR_PageIndexPacket.encodeGetRequest();
        BTLEQueueResult result = executeWriteCommand(dcpCharacteristic, packet, Packet.Type.DCPR_PageIndexPacket);
        return result.success();
    }
    
    @Override
    public boolean sendGetNotificationDisplay() {
        log.d("sendGetNotificationDisplay");

        byte[] packet = DCPR_NotificationDisplayPacket.encodeGetRequest();
        BTLEQueueResult result = executeWriteCommand(dcpCharacteristic, packet, Packet.Type.DCPR_NotificationDisplayPacket);
        return result.success();
    }
	
    /**
     * Returns false without writing when soundSupported is false, which is the case for product
     * types without sound and for unknown ones. The key is looked up in the loaded configuration;
     * if there is no configuration or the key is unknown, an error is logged and false is
     * returned.
     */
    @Override
    public boolean sendPlaySound(String soundKey) {
    	synchronized (shared) {
	    	if (!shared.soundSupported) {
	            return false;
	    	}
    	}
        log.d("sendPlaySound", soundKey );
        
        boolean success = false;
        
        DisplayConfiguration displayConfiguration = getDisplayConfiguration();

        if ( displayConfiguration != null ) {
            DisplaySound displaySound = displayConfiguration.getDisplaySound(soundKey);
            if ( displaySound != null ) {
                byte[] packet = DCPR_PlaySoundPacket.encodeRequest(displaySound.getBinaryKey(), displaySound.getSourceCode(), 0);
                BTLEQueueResult result = executeWriteCommand(dcpCharacteristic, packet, Packet.Type.DCPR_PlaySoundPacket);
                success = result.success();
            } else {
                log.e("sendPlaySound DisplaySound not found", soundKey);
            }
        } else {
            log.e("sendPlaySound DisplayConfiguration null");
        }
        
        return success;
    }
    
	/**
	 * The delay must fit an unsigned 16-bit value, 0 to 65535 ms, or IllegalArgumentException is
	 * thrown. It is stored in every case, so onDeviceConnected can send it again. For the product
	 * types in the switch the device is told to scroll itself and the result reflects that write.
	 * For any other type the helper calls sendShowNextPage every delayMs through autoScrollPoller,
	 * a delay of 0 stops it, and true is returned.
	 */
	@Override
	public boolean sendSetAutoPageScrollDelay(int delayMs) {
		if (delayMs < 0 || delayMs > 0xFFFF) {
			throw new IllegalArgumentException("delayMs must be between 0 and 0xFFFF");
		}

		ProductType dt = getObserver().getProductType();

		boolean bHasDisplay = false;

		// The switch has no default, so every unlisted product type keeps bHasDisplay false and
		// gets emulated scrolling.
		switch (dt) {
		case MAGELLAN_BOISE:
		case MAGELLAN_ECHO:
		case TIMEX_M054:
			bHasDisplay = true;
			break;
		}

		synchronized (shared) {
			shared.autoPageScrollDelay = delayMs;
		}

		log.i("sendSetAutoPageScrollDelay autoScrollSupported", bHasDisplay, delayMs);

		if (bHasDisplay) {
			byte[] packet = DCPR_AutoPageScrollPacket.encodeRequest(delayMs);
			BTLEQueueResult result = executeWriteCommand(dcpCharacteristic, packet, Packet.Type.DCPR_AutoPageScrollPacket);
			return result.success();
		} else {
			if (delayMs == 0) {
				autoScrollPoller.stop();
			} else {
				autoScrollPoller.setPollTimeMs(delayMs);
				autoScrollPoller.restart(false);
			}
		}
		return true;
	}

    @Override
    public boolean sendSetBacklightPercent(int backlightPercent) {
        log.d("sendSetBacklightPercent", backlightPercent);
        
        byte[] packet = DCPR_BacklightPacket.encodeSetRequest(backlightPercent);
        BTLEQueueResult result = executeWriteCommand(dcpCharacteristic, packet, Packet.Type.DCPR_BacklightPacket);
        return result.success();
    }
    
    @Override
    public boolean sendSetColorInverted(boolean bInverted) {
        log.d("sendSetColorInverted", bInverted);
        
        byte[] packet = DCPR_ColorInvertedPacket.encodeSetRequest(bInverted);
        BTLEQueueResult result = executeWriteCommand(dcpCharacteristic, packet, Packet.Type.DCPR_ColorInvertedPacket);
        return result.success();
    }
    
    @Override
    public boolean sendSetDate(Calendar date) {
        log.d("sendSetDate", date);
        
        byte[] packet = DCPR_DatePacket.encodeSetRequest(date);
        BTLEQueueResult result = executeWriteCommand(dcpCharacteristic, packet, Packet.Type.DCPR_DatePacket);
        return result.success();
    }
    
    @Override
    public boolean sendSetDisplayOptions(DisplayDateFormat dateFormat,DisplayTimeFormat timeFormat,
            DisplayDayOfWeek startingDayOfWeek,DisplayWatchFaceStyle watchFaceStyle) {
        log.d("sendSetDisplayOptions", dateFormat, timeFormat, startingDayOfWeek, watchFaceStyle);
        
        byte[] packet = DCPR_DateDisplayOptionsPacket.encodeSetRequest( dateFormat, timeFormat, startingDayOfWeek, watchFaceStyle );
        BTLEQueueResult result = executeWriteCommand(dcpCharacteristic, packet, Packet.Type.DCPR_DateDisplayOptionsPacket);
        return result.success();
    }

    /**
     * Flushes every pending element update of the target page first, one frame per
     * sendNextPacketForPageQueue call, so those writes are queued ahead of the page switch. The
     * stored pageIndex does not change here; it follows the device's response or display state.
     */
    @Override
    public boolean sendSetPageIndex(int pageIndex) {
        log.d("sendSetPageIndex", pageIndex);
        
    	sendAllPacketsForPageQueue(pageIndex);

    	byte[] packet = DCPR_PageIndexPacket.encodeSetRequest(pageIndex);
        BTLEQueueResult result = executeWriteCommand(dcpCharacteristic, packet, Packet.Type.DCPR_PageIndexPacket);
        return result.success();
    }

    /**
     * Same flush-then-switch order as the single-argument version; timeoutSeconds is passed to the
     * encoder unchanged.
     */
    @Override
    public boolean sendSetPageIndex(int pageIndex, int timeoutSeconds) {
        log.d("sendSetPageIndex", pageIndex, timeoutSeconds);

    	sendAllPacketsForPageQueue(pageIndex);

    	byte[] packet = DCPR_PageIndexPacket.encodeSetRequest(pageIndex, timeoutSeconds);
        BTLEQueueResult result = executeWriteCommand(dcpCharacteristic, packet, Packet.Type.DCPR_PageIndexPacket);
        return result.success();
    }
    
    /**
     * The request is encoded from the loaded configuration, read under the lock. If the encoder
     * returns null, no write is made and false is returned.
     */
    @Override
    public boolean sendSetNotificationDisplay(boolean enable) {
        log.d("sendSetNotificationDisplay", enable);
        
        byte[] packet = null;
        synchronized (shared) {
        	packet = DCPR_NotificationDisplayPacket.encodeSetRequest(enable, shared.displayConfiguration);
		}

        boolean success = false;
        
        if (packet != null) {
        	BTLEQueueResult result = executeWriteCommand(dcpCharacteristic, packet, Packet.Type.DCPR_NotificationDisplayPacket);
        	success = result.success();
        }
        return success;
    }
    
    /**
     * Only ever called with false, right after a load succeeds, whether by a hash match or a
     * completed transfer.
     */
    private boolean sendSleepOnDisconnect(boolean enableSleepOnDisconnect) {
        log.es("sendSetSleepOnDisconnect", enableSleepOnDisconnect);
        
        byte[] packet = DCPR_SleepOnDisconnectPacket.encodeRequest(enableSleepOnDisconnect);
        BTLEQueueResult result = executeWriteCommand(dcpCharacteristic, packet, Packet.Type.DCPR_SleepOnDisconnectPacket);
        return result.success();
    }
    
	/**
	 * Steps through visible pages only and wraps from the last to the first. For example, with
	 * visible pages 0, 2 and 5 and the device on 5, page 5 is last in the list, so page 0 is
	 * requested. If the current page is hidden, indexOf gives -1 and only an error is logged. With
	 * one visible page or none, nothing is sent and false is returned.
	 */
	@Override
	public boolean sendShowNextPage() {
		DisplayPage currentPage = getPage();
		if (currentPage == null) {
			log.e("sendShowNextPage getPage() returned null");
			return false;
		}
		
		boolean success = false;
		
		List<DisplayPage> visiblePages = getDisplayConfiguration().getVisiblePages();
		
		if (visiblePages.size() > 1) {
		    
			int currentVisibleIndex = visiblePages.indexOf(currentPage);

			if (currentVisibleIndex >= 0 && currentVisibleIndex < visiblePages.size() - 1) {
				DisplayPage nextVisiblePage = visiblePages.get(currentVisibleIndex + 1);

				int nextPageIndex = nextVisiblePage.getPageIndex();
				success = sendSetPageIndex(nextPageIndex);
			}
			else if (currentVisibleIndex == visiblePages.size() -1) {
				DisplayPage nextVisiblePage = visiblePages.get(0);
				int nextPageIndex = nextVisiblePage.getPageIndex();
				success = sendSetPageIndex(nextPageIndex);
			} else {
				log.e("sendShowNextPage invalid visible page index", currentVisibleIndex);
			}
		} else {
			log.i("sendShowNextPage not enough visible pages");
		}
		
		return success;
	}

	/**
	 * Mirrors sendShowNextPage in the other direction. From the first visible page it wraps to the
	 * last, so on page 0 of visible pages 0, 2 and 5 it requests page 5.
	 */
	@Override
	public boolean sendShowPreviousPage() {
		DisplayPage currentPage = getPage();
		if (currentPage == null) {
			log.e("sendShowPreviousPage getPage() returned null");
			return false;
		}
		
		boolean success = false;
		
		List<DisplayPage> visiblePages = getDisplayConfiguration().getVisiblePages();
		
		if (visiblePages.size() > 1) {
		    
			int currentVisibleIndex = visiblePages.indexOf(currentPage);

			if (currentVisibleIndex > 0) {
				DisplayPage nextVisiblePage = visiblePages.get(currentVisibleIndex - 1);

				int nextPageIndex = nextVisiblePage.getPageIndex();
				success = sendSetPageIndex(nextPageIndex);
			}
			else if (currentVisibleIndex == 0) {
				DisplayPage nextVisiblePage = visiblePages.get(visiblePages.size() - 1);
				int nextPageIndex = nextVisiblePage.getPageIndex();
				success = sendSetPageIndex(nextPageIndex);
			} else {
				log.e("sendShowPreviousPage invalid visible page index", currentVisibleIndex);
			}
		} else {
			log.i("sendShowPreviousPage not enough visible pages");
		}
		
		return success;
	}
	
    /**
     * visible is passed as the HIDDEN update's value, and applyUpdate compares it with
     * element.isVisible(), so true shows the element. The key rules and the found-or-not result
     * are the same as for setValue.
     */
    @Override
	public boolean setVisisble(String updateKey, boolean visible) {
		if (updateKey == null || updateKey.isEmpty()) {
			throw new IllegalArgumentException("setProperty updateKey cannot be null nor empty");
		}

		return updateProperty(updateKey, DisplayUpdateType.HIDDEN, visible);
	}
    
	/**
	 * The length is checked before the substitution, but U+2212 is one char and so is its
	 * replacement, so a 14-char value stays at 14. After the substitution any non-ASCII character
	 * rejects the value: '−12' becomes '-12' and passes, while '12°' throws. With no configuration
	 * loaded, updateProperty throws IllegalStateException.
	 */
	@Override
	public boolean setValue(String updateKey, String value) {
		if (updateKey == null || updateKey.isEmpty()) {
			throw new IllegalArgumentException("setProperty updateKey cannot be null nor empty");
		}

		if (value == null) {
			throw new IllegalArgumentException("setProperty value cannot be null " + updateKey);
		}

		if (value.length() > 14) {
			throw new IllegalArgumentException("setProperty value can't be more than 14 chars " + updateKey + " " + value);
		}
		// Make minus sign fit
		value = value.replace("\u2212","-");
		if (!value.matches("\\A\\p{ASCII}*\\z")) {
			throw new IllegalArgumentException("setProperty value can only include ASCII chars " + updateKey + " " + value);
		}
	
		return updateProperty(updateKey, DisplayUpdateType.VALUE, value);
	}

	/**
	 * Applies the change to every page queue, because one key can appear on several pages. Returns
	 * true if any page has an element with this key and update type, whether or not its value
	 * changed. The update poller is started only when some value actually changed; an unchanged
	 * value queues nothing. An unknown key logs an error, and a change made while the poller is
	 * already running is picked up by that running poller.
	 */
	private boolean updateProperty(String updateKey, DisplayUpdateType type, Object value) {
		boolean bFound = false;
		boolean bChanged = false;

		log.v("setProperty", type, updateKey, value);

		synchronized (shared) {
			if (shared.displayConfiguration == null) {
				throw new IllegalStateException("Must call loadConfig() before setProperty()");
			}

			for (PageQueue pageQueue : shared.pageQueues) {
				Boolean changed = pageQueue.setProperty(updateKey, type, value);

				if (changed == null) {
					// Not found

				} else if (changed) {
					// Found and changed
					bFound = true;
					bChanged = true;
				} else {
					// Found and not changed
					bFound = true;
				}
			}

			if (bChanged && !updatePoller.isPolling()) {
				// Kick off polling so that changes are sent to the Rflkt
				updatePoller.start(true);
			} else if (!bFound) {
				log.e("setProperty element not found", updateKey);
			}
		}

		return bFound;
	}

	/**
	 * Changes the loaded configuration first, then queues a page update for the device. Setting
	 * the same page twice queues two updates, which are sent in that order. When setPageHidden
	 * returns false, nothing is queued and false is returned.
	 */
	@Override
	public boolean setPageHiddenProperty(int pageIndex, boolean hidden) {
		log.v("setPageHiddenProperty", pageIndex, hidden);
		boolean bSet = false;
		synchronized (shared) {
			if (shared.displayConfiguration == null)
				throw new IllegalStateException("Must call loadConfig() before setProperty()");

			bSet = shared.displayConfiguration.setPageHidden(pageIndex, hidden);

			if (bSet) {
				shared.pageHiddenUpdates.add(new PageHiddenUpdate(pageIndex, hidden));
			}
			
			if (bSet && !updatePoller.isPolling()) {
				// Kick off polling so that changes are sent to the Rflkt
				updatePoller.start(true);
			} else if (!bSet) {
				log.e("setPageHiddenProperty page not found", pageIndex);
			}
		}
		return bSet;
	}
	
	@Override
	protected void clearListeners() {
		listeners.clear();
	}

	@Override
	protected void onDeviceNotConnected() {
		super.onDeviceNotConnected();
		log.i("onDeviceNotConnected stopping autoscroll");
		// Only the emulated scroller is stopped. The stored delay is kept, and onDeviceConnected
		// sends it again on the next connection, which restarts emulation.
		this.autoScrollPoller.stop();
	}
	
	/**
	 * Searches outward from the device's current page so that its updates go first. With five
	 * pages and the device on page 2, the order checked is 2, 2, 3, 1, 4, 0, 0, 4, 1, 3: at offset
	 * 3, index 5 wraps to 0 and -1 wraps to 4. An unknown index starts at 0, and an index past the
	 * end is clamped to the last page. With no pages the loop never runs and false is returned.
	 */
	private boolean sendNextPageQueuePacket() {
		// Start searching at the current page index and work outwards
		PageQueue pageQueueToSend = null;

		synchronized (shared) {
			int pageIndex = shared.pageIndex;
			int pageCount = shared.pageQueues.size();

			if (pageIndex < 0) {
				log.i("pageIndex unknown using index 0");
				pageIndex = 0;
			} else if (pageIndex >= pageCount) {
				log.e("sendNextPacketForPageQueue IndexOutOfBounds pageIndex=",
						pageIndex, "pageCount=", pageCount);
				pageIndex = pageCount - 1;
			}

			for (int offset = 0; offset < pageCount; ++offset) {
				int index = pageIndex;

				// Offset above
				index = pageIndex + offset;
				if (index >= pageCount) {
					index -= pageCount;
				}

				pageQueueToSend = shared.pageQueues.get(index);
				if (pageQueueToSend.hasPending()) {
					break;
				}

				// Offset below
				index = pageIndex - offset;
				if (index < 0) {
					index += pageCount;
				}

				pageQueueToSend = shared.pageQueues.get(index);
				if (pageQueueToSend.hasPending()) {
					break;
				}

				pageQueueToSend = null;
			}
		}

		return sendNextPacketForPageQueue(pageQueueToSend);
	}

	/**
	 * Packs pending updates in FIFO order into one element update frame: opcode, page index, item
	 * count, then the items, so at most 3 + 17 = 20 bytes. Items are taken while they fit, and
	 * packing stops at the first one that does not, without skipping ahead. For example, pending
	 * sizes 6, 8 and 5: 6 fits (11 left), 8 fits (3 left), 5 stops it, so two items go and the
	 * 5-byte one waits for a later call. A first item over 17 bytes throws AssertionError.
	 */
	private boolean sendNextPacketForPageQueue(PageQueue pageQueueToSend) {
        if (pageQueueToSend != null) {
    		int byteCount = MAX_PACKET_BYTES;
    		List<ByteArrayOutputStream> updatesToSend = new ArrayList<ByteArrayOutputStream>();

    		while (pageQueueToSend.hasPending()) {
    			ElementUpdate pqi = pageQueueToSend.peekPending();

    			// The bytes come from the element's current state, not from the moment it was
    			// queued, so several changes made before one send go out once, with the latest
    			// value.
    			ByteArrayOutputStream updateData = pqi.updateData();
    			if (byteCount >= updateData.size()) {
    				// Item will fit in the current packet
    				pageQueueToSend.popPending();
    				updatesToSend.add(updateData);
    				byteCount -= updateData.size();
    			} else if (byteCount == MAX_PACKET_BYTES) {
    				throw new AssertionError("PageQueueItem too big " + pqi + " "
    						+ Arrays.toString(updateData.toByteArray()));
    			} else {
    				// Item doesn't fit in the current packet
    				break;
    			}
    		}

    		if (updatesToSend.isEmpty()) {
    			log.v("sendNextPacketForPageQueue nothing to send");
    			return false;
    		}

    		int pageIndex = pageQueueToSend.getPageIndex();

    		log.v("sendNextPacketForPageQueue sending", updatesToSend.size(),
    				"items for page", pageIndex);

    		Encoder encoder = new Encoder();
    		encoder.uint8(DTCP_OpCode.ELEMENTS_UPDATE.getCode());
    		encoder.uint8(pageIndex);
    		encoder.uint8(updatesToSend.size());

    		for (ByteArrayOutputStream b : updatesToSend) {
    			encoder.bytes(b.toByteArray());
    		}

    		byte[] packet = encoder.toByteArray();
    		BTLEQueueResult result = executeWriteCommand(dtcpCharacteristic,
    				packet, Packet.Type.DTCP_ElementUpdatePacket);

    		// Returns true once a frame was built, even if the write was not queued. The popped
    		// items are not put back, so the update poller carries on with the remaining ones.
    		if (!result.success()) {
    			log.e("sendNextPacketForPageQueue executeWriteCommand FAILED",
    					result);
    		}

    		return true;
        }
		return false;
	}

	/**
	 * Each page update encodes to 2 bytes, so one frame takes at most 8 of them (16 of 17 bytes).
	 * Ten queued updates, for example, go out as 8 and then 2 on later ticks. Items leave the
	 * queue under the lock, before the write is attempted.
	 */
	private boolean sendPendingPageUpdates() {
		int byteCount = MAX_PACKET_BYTES;
		List<ByteArrayOutputStream> updatesToSend = new ArrayList<ByteArrayOutputStream>();

		synchronized (shared) {
			while (shared.pageHiddenUpdates.isEmpty() == false) {
				PageHiddenUpdate pqi = shared.pageHiddenUpdates.peek();

				ByteArrayOutputStream updateData = pqi.encode();

				if (byteCount >= updateData.size()) {
					// Item will fit in the current packet
					shared.pageHiddenUpdates.remove();
					updatesToSend.add(updateData);
					byteCount -= updateData.size();
				} else if (byteCount == MAX_PACKET_BYTES) {
					throw new AssertionError("PageQueueItem too big "
							+ Arrays.toString(updateData.toByteArray()));
				} else {
					// Item doesn't fit in the current packet
					break;
				}
			}
		}

		if (updatesToSend.size() > 0) {
			log.v("SendPageUpdates sending", updatesToSend.size());
			sendPageUpdates(updatesToSend);
			return true;
		}
		log.w("SendPageUpdates nothing to send");
		return false;
	}
	
	/**
	 * Writes the next transfer frame into packetBuffer and returns its type; shared.transfer must
	 * be set. While data remains, a frame holds the opcode, an 8-bit counter, any hash bytes not
	 * yet sent (at most 18), then as much data as fits in the rest of the 20 bytes, so the whole
	 * hash is sent again ahead of the data. Once all data has gone, the end-transfer request with
	 * the data CRC is written instead. With a 20-byte hash, frame 0 carries 18 hash bytes, frame 1
	 * carries 2 hash bytes and 16 data bytes, and later frames carry 18 data bytes each.
	 */
	private Packet.Type encodeDataPacket(ByteBuffer packetBuffer) {
		Packet.Type packetType;

		synchronized (shared) {
			byte[] data = shared.transfer.data;
			byte[] hash = shared.transfer.hash;

			ByteBuffer buffer = ByteBuffer.allocate(20); // Always allocate a 20 byte packet
			int bytesLeft = data.length - shared.transfer.dataOffset;

			if (bytesLeft > 0) {
				log.d("encodeDataPacket. bytesLeft=" + bytesLeft);

				packetType = Packet.Type.DTCPR_DataPacket;

				// The counter restarts at 0 only on the very first frame of a transfer, when both
				// offsets are still zero.
				if (shared.transfer.dataOffset == 0 && shared.transfer.hashOffset == 0) {
					shared.transfer.packetCount = 0;
				}

				buffer.put(DTCP_OpCode.DATA_PACKET.getCode());
				// The cast keeps the low 8 bits, so on the wire the counter runs 254, 255, 0 while
				// the int keeps counting.
				buffer.put((byte) shared.transfer.packetCount++);

				if (shared.transfer.hashOffset < hash.length) {
					// Encoding hash
					log.d("encode hash packet");

					int hashBytesToSend = Math.min(18, hash.length
							- shared.transfer.hashOffset);

					for (int i = 0; i < hashBytesToSend; ++i) {
						buffer.put(hash[shared.transfer.hashOffset + i]);
					}
					shared.transfer.hashOffset += hashBytesToSend;
				}

				// This is the space left in the 20-byte frame after the header and hash bytes;
				// data fills that space, or less of it on the final frame.
				int hashBytesSent = buffer.remaining();

				if (hashBytesSent > 0) {
					// Send data
					int dataBytesToSend = Math.min(hashBytesSent, bytesLeft);

					for (int i = 0; i < dataBytesToSend; ++i) {
						buffer.put(data[shared.transfer.dataOffset + i]);
					}

					shared.transfer.dataOffset += dataBytesToSend;
				}
			} else {
				// No more data to send
				log.d("encodeDataPacket no bytes left");

				byte[] packet = DTCPR_EndTransferPacket
						.encodeRequest(shared.transfer.crc);
				for (byte b : packet) {
					packetBuffer.put(b);
				}
				packetType = Packet.Type.DTCPR_EndTransferPacket;
			}

			// Only the filled part of the local buffer is copied. In the end-transfer branch
			// nothing was put into it, so packetBuffer then holds only the end-transfer request.
			if (buffer.hasArray()) {
				int i = buffer.position();
				for (int b = 0; b < i; ++b) {
					packetBuffer.put(buffer.get(b));
				}
			}
		}

		return packetType;
	}

	// STATE MACHINE
	private enum State {
		/**
		 * Load phases in order: READY, SENDING_HASH, and after a hash mismatch
		 * WAIT_INIT_TRANSFER_RSP, SENDING_DATA and WAIT_END_TRANSFER_RSP. Every success, failure
		 * or timeout leads back to READY.
		 */
		READY, SENDING_DATA, SENDING_HASH, WAIT_END_TRANSFER_RSP, WAIT_INIT_TRANSFER_RSP
	}

	/**
	 * timer_tick comes from statePoller, the user_ events come from loadConfig, and the events
	 * ending in _rcvd come from the second pass of processPacket.
	 */
	private enum Event {
		config_hash_rsp_rcvd, data_packet_rsp_rcvd, end_transfer_rsp_rcvd, init_transfer_rsp_rcvd, timer_tick, user_delete_config, user_load_config
	}

	private State getState() {
		synchronized (shared) {
			return shared.state;
		}
	}

	/**
	 * Ends a load in this order: clear the transfer, record and report the result, stop
	 * statePoller through setState(READY), and only then release exclusive mode. Callers already
	 * hold the shared lock, so the locks taken here are re-entrant.
	 */
	private void gotoReadyState(LoadConfigResult loadConfigResult, String message) {
		log.de(loadConfigResult.success(), "goto_READY", loadConfigResult, message);
		synchronized (shared) {
			shared.transfer = null;
		}
		notifyLoadComplete(loadConfigResult);
		setState(State.READY);
		log.i("releaseExclusiveMode");
		getCpObserver().getBtleDevice().releaseExclusiveMode("RFLKT_Helper");
	}

	/**
	 * Reads the current state, then hands the event to that state's handler. Only user_ events
	 * produce a non-null result; timer and response events return null, which the pollers and
	 * processPacket discard. args carries the response packet for the hash and init events and the
	 * configuration for user_load_config.
	 */
	private LoadConfigResult handleEvent(Event event, Object... args) {
		State state = getState();

		if (event != Event.timer_tick) {
			log.v("handleEvent", event, "in", state);
		}

		LoadConfigResult loadConfigResult;

		switch (state) {
		case READY:
			loadConfigResult = handleReadyEvent(event, args);
			break;
		case SENDING_HASH:
			loadConfigResult = handleSendingHashEvent(event, args);
			break;
		case WAIT_INIT_TRANSFER_RSP:
			loadConfigResult = handleWaitInitTransferEvent(event, args);
			break;
		case SENDING_DATA:
			loadConfigResult = handleSendingDataEvent(event);
			break;
		case WAIT_END_TRANSFER_RSP:
			loadConfigResult = handleWaitEndTransferEvent(event);
			break;
		default:
			throw new AssertionError("Unexpected enum constant " + state);
		}

		return loadConfigResult;
	}

	// //////////////////////////////////////////////////////////////////////////
	// READY
	private LoadConfigResult handleReadyEvent(Event event, Object[] args) {
		LoadConfigResult loadConfigResult = null;

		synchronized (shared) {
			switch (event) {
			case timer_tick:
			case config_hash_rsp_rcvd:
			case init_transfer_rsp_rcvd:
			case data_packet_rsp_rcvd:
			case end_transfer_rsp_rcvd:
				log.e("Unexpected event", event, "in state", getState());
				break;
			// Drops the configuration, all page queues and any transfer locally before asking the
			// device; pageHiddenUpdates is left as it is. The request is a single CONFIG_DELETE
			// opcode written outside the state machine, so the result only says whether that write
			// was queued.
			case user_delete_config: {
				synchronized (shared) {
					shared.displayConfiguration = null;
					shared.pageQueues.clear();
					shared.transfer = null;
				}

				BTLEQueueResult result = executeWriteCommand(dtcpCharacteristic,
						DTCP_OpCode.CONFIG_DELETE.getCode(), Packet.Type.DTCP_DeleteConfigPacket);

				loadConfigResult = result.success() ? LoadConfigResult.SUCCESS
						: LoadConfigResult.CONNECTION_ERROR;
				break;
			}
			// Replaces the configuration and rebuilds one page queue per page, each already
			// holding its non-constant string values. The binary form for the chosen version is
			// hashed and wrapped in a DataTransfer. Exclusive mode on the transfer and display
			// control points (plus a third control point for one product type) must be granted
			// before anything is sent. If granted, the first hash slice goes out, the state
			// becomes SENDING_HASH and SUCCESS means started. If refused, the result is BUSY. An
			// exception gives CONFIG_ERROR, and the new configuration stays in place in both
			// failure cases.
			case user_load_config: {
				synchronized (shared) {
					shared.displayConfiguration = (DisplayConfiguration) args[0];
					if (shared.displayConfiguration == null) {
						throw new AssertionError();
					}

	    			shared.pageQueues.clear();
	    			for (DisplayPage page : shared.displayConfiguration.getPages()) {
	    				shared.pageQueues.add(new PageQueue(page));
	    			}

					// Uses the newest version the device reported, or a product-type default when
					// none is usable; see preferredVersion.
					int versionSelected = preferredVersion(shared.configVersions, getObserver().getProductType());

					try {
						byte[] data = shared.displayConfiguration
							.binaryRepresentationForVersion(versionSelected);

						byte[] hash = BTLEDataStream.computeHash(data);

						shared.transfer = new DataTransfer(data, hash);
						
						boolean bRequestResult = false;
						if (getObserver().getProductType() == ProductType.TIMEX_M054) {
							bRequestResult = getCpObserver().getBtleDevice().requestExclusiveMode("RFLKT_Helper",
									BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT,
									BTLECharacteristic.Type.DISPLAY_CONTROL_POINT,
									BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT);
						}
						else {
							bRequestResult = getCpObserver().getBtleDevice().requestExclusiveMode("RFLKT_Helper",
									BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT,
									BTLECharacteristic.Type.DISPLAY_CONTROL_POINT);
						}
						if (bRequestResult) {
							log.i("requestExclusiveMode OK");
							// The slice is sent and the state set while the shared lock is held,
							// so a hash response handled on another thread cannot read the state
							// until it is SENDING_HASH.
							sendNextHashPacket();
							setState(State.SENDING_HASH);
							loadConfigResult = LoadConfigResult.SUCCESS;
						} else {
							log.e("requestExclusiveMode FAILED");
							shared.transfer = null;
							loadConfigResult = LoadConfigResult.BUSY;
						}
					} catch (Exception e) {
						log.e(e.getMessage());
						e.printStackTrace();
						loadConfigResult = LoadConfigResult.CONFIG_ERROR;
					}
				}
				break;
			}
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}

		return loadConfigResult;
	}

	// //////////////////////////////////////////////////////////////////////////
	// SENDING_HASH
	private LoadConfigResult handleSendingHashEvent(Event event,
			Object[] args) {
		LoadConfigResult loadConfigResult = null;

		synchronized (shared) {
			switch (event) {
			case timer_tick:
				// statePoller ticks every 1000 ms. The elapsed count is logged every STILL_LOG_INTERVAL_MS,
				// and the load is abandoned with TIMEOUT once it reaches LOAD_TIMEOUT_MS. Sending
				// further hash slices does not restart the poller, so the hash phase as a whole
				// has LOAD_TIMEOUT_MS.
				long pollTimeMs = statePoller.getPollCountMs();

				if (pollTimeMs % STILL_LOG_INTERVAL_MS == 0)
					log.i("Still ", getState());

				if (pollTimeMs >= LOAD_TIMEOUT_MS) {
					gotoReadyState(LoadConfigResult.TIMEOUT, "hash packet response timout");
				}
				break;
			// A match on a 16-byte slice sends the next one. A match on the last slice means the
			// device already holds this configuration, so the load ends with SUCCESS and no data
			// is sent; the page index is then read again and sleep on disconnect is turned off. A
			// mismatch on any slice resets both offsets, so the data frames start by sending the
			// whole hash again, then sends the init request built from the data and waits. That
			// write's result is not checked here; a lost request ends in the state timeout.
			case config_hash_rsp_rcvd: {
				DTCPR_ConfigHashPacket configHashPacket = (DTCPR_ConfigHashPacket) args[0];

				if (configHashPacket.successful()) {
					log.d("DTCPR_ConfigHashPacket OK");
					// its ok send more hash if needed
					if (shared.transfer.hashOffset == shared.transfer.hash.length) {
						// Hash is complete and matches. Done. Nothing left to
						// do
						gotoReadyState(LoadConfigResult.SUCCESS, "Hash check match");

						sendGetPageIndex();
						sendSleepOnDisconnect(false);
					} else {
						sendNextHashPacket();
					}
				} else {
					log.d("DTCPR_ConfigHashPacket NOK");

					// We are going to be sending data now
					shared.transfer.dataOffset = 0;
					shared.transfer.hashOffset = 0;

					byte[] packetInit = DTCPR_InitDataTransferPacket
							.encodeRequest(shared.transfer.data);
					executeWriteCommand(dtcpCharacteristic, packetInit,
							Packet.Type.DTCPR_InitDataTransferPacket);

					setState(State.WAIT_INIT_TRANSFER_RSP);
				}
				break;
			}
			case init_transfer_rsp_rcvd:
			case data_packet_rsp_rcvd:
			case end_transfer_rsp_rcvd:
				log.e("Unexpected event", event, "in state", getState());
				break;
			// Both user requests are refused while a load runs, and nothing changes.
			case user_delete_config:
				loadConfigResult = LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
				break;
			case user_load_config:
				loadConfigResult = LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
				break;
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}
		}

		return loadConfigResult;
	}

	// //////////////////////////////////////////////////////////////////////////
	// WAIT_INIT_TRANSFER_RSP
	private LoadConfigResult handleWaitInitTransferEvent(Event event,
			Object[] args) {
		LoadConfigResult loadConfigResult = null;

		synchronized (shared) {
			switch (event) {
			case timer_tick:
				// setState restarted statePoller when this state was entered, so the ten-second
				// limit counts from the hash mismatch that sent the init request.
				long pollTimeMs = statePoller.getPollCountMs();

				if (pollTimeMs % STILL_LOG_INTERVAL_MS == 0)
					log.i("Still ", getState());

				if (pollTimeMs >= LOAD_TIMEOUT_MS) {
					gotoReadyState(LoadConfigResult.TIMEOUT, "init transfer response timout");
				}
				break;
			case config_hash_rsp_rcvd:
			case data_packet_rsp_rcvd:
			case end_transfer_rsp_rcvd:
				log.e("Unexpected event", event, "in state", getState());
				break;
			case init_transfer_rsp_rcvd: {
				DTCPR_InitDataTransferPacket initDataTransferPacket = (DTCPR_InitDataTransferPacket) args[0];

				// On SDK 18 and below the response status is ignored
				boolean errorSend = Build.VERSION.SDK_INT > 18 ? false : true;

				if (errorSend || initDataTransferPacket.successful()) {
					// The first data frame goes out at once. true moves to SENDING_DATA, and null
					// (the write was not queued) ends with CONNECTION_ERROR. false would mean the
					// end-transfer request went first, which only happens with empty data, and it
					// throws.
					Boolean success = sendNextDataPacket();

					if (success != null) {
						if (!success)
							throw new AssertionError(
									"Only data packet should have been sent");
						setState(State.SENDING_DATA);
					} else {
						gotoReadyState(LoadConfigResult.CONNECTION_ERROR, "sendNextDataPacket FAILED");
					}
				} else {
					// The device rejected the init request, so the load ends with DEVICE_ERROR.
					gotoReadyState(LoadConfigResult.DEVICE_ERROR, "DTCPR_InitDataTransferPacket FAILED");
				}

				break;
			}
			case user_delete_config:
				loadConfigResult = LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
				break;
			case user_load_config:
				loadConfigResult = LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
				break;
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}

		}

		return loadConfigResult;
	}

	// //////////////////////////////////////////////////////////////////////////
	// SENDING_DATA
	private LoadConfigResult handleSendingDataEvent(Event event) {
		LoadConfigResult loadConfigResult = null;

		synchronized (shared) {
			switch (event) {
			case timer_tick:
				long pollTimeMs = statePoller.getPollCountMs();

				if (pollTimeMs % STILL_LOG_INTERVAL_MS == 0)
					log.i("Still ", getState());

				// Any data packet failures should timeout here
				if (pollTimeMs >= LOAD_TIMEOUT_MS) {
					gotoReadyState(LoadConfigResult.TIMEOUT, "data packet response timout");
				}
				break;
			case config_hash_rsp_rcvd:
			case init_transfer_rsp_rcvd:
			case end_transfer_rsp_rcvd:
				log.e("Unexpected event", event, "in state", getState());
				break;
			case data_packet_rsp_rcvd:
				// Each acknowledgement sends the next frame. true means another data frame is out.
				// false means the end-transfer request was sent and the machine now waits for its
				// answer. null ends the load with CONNECTION_ERROR.
				Boolean sent = sendNextDataPacket();

				if (sent != null) {
					if (sent) {
						// Each acknowledged data frame restarts the poller, so LOAD_TIMEOUT_MS limits
						// the wait for a single response rather than the whole transfer.
						statePoller.restart();
					} else {
						// The state change restarts statePoller, so the end-transfer response gets
						// its own ten seconds.
						setState(State.WAIT_END_TRANSFER_RSP);
					}
				} else {
					gotoReadyState(LoadConfigResult.CONNECTION_ERROR, "sendNextDataPacket FAILED");
				}
				break;
			case user_delete_config:
				loadConfigResult = LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
				break;
			case user_load_config:
				loadConfigResult = LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
				break;
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}

		}

		return loadConfigResult;
	}

	// //////////////////////////////////////////////////////////////////////////
	// WAIT_END_TRANSFER_RSP
	private LoadConfigResult handleWaitEndTransferEvent(Event event) {
		LoadConfigResult loadConfigResult = null;

		synchronized (shared) {
			switch (event) {
			case timer_tick:
				long pollTimeMs = statePoller.getPollCountMs();

				if (pollTimeMs % STILL_LOG_INTERVAL_MS == 0)
					log.i("Still ", getState());

				if (pollTimeMs >= LOAD_TIMEOUT_MS) {
					gotoReadyState(LoadConfigResult.TIMEOUT,  "end transfer response timout");
				}
				break;
			case config_hash_rsp_rcvd:
			case init_transfer_rsp_rcvd:
			case data_packet_rsp_rcvd:
				log.e("Unexpected event", event, "in state", getState());
				break;
			case end_transfer_rsp_rcvd:
				// The content of the end-transfer response is not inspected; its arrival alone
				// completes the load. The follow-up requests are written after gotoReadyState has
				// released exclusive mode.
				gotoReadyState(LoadConfigResult.SUCCESS, "Transfer complete");

				sendGetPageIndex();
				sendSleepOnDisconnect(false);
				break;
			case user_delete_config:
				loadConfigResult = LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
				break;
			case user_load_config:
				loadConfigResult = LoadConfigResult.LOAD_ALREADY_IN_PROGRESS;
				break;
			default:
				throw new AssertionError("Unexpected enum constant " + event);
			}

		}

		return loadConfigResult;
	}

	/**
	 * Every field is read and written under synchronized(shared). pageIndex is -1 until the device
	 * reports a page. pageQueues is rebuilt in configuration page order on each load and cleared
	 * on delete. transfer is set when a load starts and cleared when it ends.
	 */
	private static class SharedState {
		// Whether the device can play sounds
		boolean soundSupported;

        // Config versions supported by the device
        int[] configVersions;

        // Auto page scroll
		int autoPageScrollDelay = 0;

		// Buttons
		final EnumMap<DisplayButtonPosition, Button> buttons = new EnumMap<DisplayButtonPosition, Button>(
				DisplayButtonPosition.class);
		Rflkt.LoadConfigResult lastLoadConfigResult = null;
		int backlightPercent;
		boolean colorInverted;
		DCPR_DateDisplayOptionsPacket.DisplayDateFormat dateFormat;
		DCPR_DateDisplayOptionsPacket.DisplayTimeFormat timeFormat;
		DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek startDayOfWeek;
		DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle watchfaceStyle;
		
		// Display state
		int pageIndex = -1;
		// List of pages organized by index
		List<PageQueue> pageQueues = new ArrayList<PageQueue>();
		/**
		 * FIFO of page visibility changes, drained by sendPendingPageUpdates. Delete, load and
		 * clearUpdateQueue leave it as it is.
		 */
		Queue<PageHiddenUpdate> pageHiddenUpdates = new LinkedList<PageHiddenUpdate>();

		// Load state machine
		State state = State.READY;
		DisplayConfiguration displayConfiguration;
		DataTransfer transfer;
	}

	// Stateful data for the load the data transfer packets
	private static class DataTransfer {
		final byte[] data;
		/**
		 * Computed over the data alone and sent in the end-transfer request; the hash bytes are
		 * not part of it.
		 */
		final int crc;
		final byte[] hash;

		int dataOffset = 0;
		int hashOffset = 0;
		/**
		 * Frame counter written into each data frame, reset on the first frame of a transfer.
		 */
		int packetCount = 0;
		/**
		 * Adds the full filled length of each data frame, including the two header bytes, so it
		 * ends above totalSize; progressPercent clamps for that reason.
		 */
		int bytesSent = 0;
		final int totalSize;

		public DataTransfer(byte[] data, byte[] hash) {
			this.data = data;
			this.crc = BTLEDataStream.computeCRC16(data);
			this.hash = hash;
			this.totalSize = data.length + hash.length;
		}

		/**
		 * Integer arithmetic: 250 bytes sent of a 1000-byte total gives 25, while 1030 of 1000
		 * would give 103 and is clamped to 100.
		 */
		public int progressPercent() {
			return Math.min(100, bytesSent * 100 / totalSize);
		}
	}

	/**
	 * Writes one 18-byte slice request: the CONFIG_HASH opcode, 0x00 for the first slice or 0x01
	 * for later ones, then the next 16 hash bytes, and moves hashOffset on by 16. A 32-byte hash,
	 * for example, goes as two requests at offsets 0 and 16, and the second match response then
	 * finds hashOffset equal to the hash length. Throws AssertionError without a loaded
	 * configuration or when the whole hash has already been sent.
	 */
	private boolean sendNextHashPacket() {
		log.d("sendNextHashPacket");
		
		byte[] packet;

		synchronized (shared) {
			if (shared.displayConfiguration == null)
				throw new AssertionError("sendNextHashPacket displayConfiguration null");

			if (shared.transfer.hashOffset == shared.transfer.hash.length) {
				throw new AssertionError("sendNextHashPacket hash finished");
			}

			ByteBuffer buffer = ByteBuffer.allocate(18);

			buffer.put(DTCP_OpCode.CONFIG_HASH.getCode());
			buffer.put(shared.transfer.hashOffset == 0 ? (byte) 0x00 : 0x01);

			for (int i = 0; i < 16; ++i) {
				buffer.put(shared.transfer.hash[shared.transfer.hashOffset + i]);
			}

			shared.transfer.hashOffset += 16;
			packet = buffer.array();
		}
		
		BTLEQueueResult result = executeWriteCommand(dtcpCharacteristic, packet, Packet.Type.DTCPR_ConfigHashPacket);

		return result.success();
	}

	/**
	 * The whole 20-byte backing array is written whatever encodeDataPacket filled, so a short
	 * final data frame and the end-transfer request are padded with zero bytes up to 20. Progress
	 * is reported only for data frames, and only after their write was queued.
	 */
	private Boolean sendNextDataPacket() {
		log.d("sendNextDataPacket");

		ByteBuffer buffer = ByteBuffer.allocate(20);

		Packet.Type type = encodeDataPacket(buffer);

		// True means I sent a datapacket and waiting. False means sent end
		// transfer. null means invalid

		log.d("sendNextDataPacket sending", type);

		Boolean result;

		switch (type) {
		case DTCPR_EndTransferPacket:
			BTLEQueueResult btbResult = executeWriteCommand(dtcpCharacteristic, buffer
					.array(), type);

			if (btbResult.success()) {
				result = false;
			} else {
				log.e("sendNextDataPacket failed to send DTCPR_EndTransferPacket");
				result = null;
			}
			break;
		case DTCPR_DataPacket:
			btbResult = executeWriteCommand(dtcpCharacteristic, buffer.array(), type);

			if (btbResult.success()) {
				int progressPercent;
				synchronized (shared) {
					shared.transfer.bytesSent += buffer.position();
					progressPercent = shared.transfer.progressPercent();
					if (progressPercent > 100) {
						progressPercent = 100;
					}
				}

				notifyLoadProgressChanged(progressPercent);

				result = true;
			} else {
				log.e("sendNextDataPacket failed to send DTCPR_DataPacket");
				result = null;
			}
			break;
		default:
			throw new AssertionError();
		}

		return result;
	}

	/**
	 * Acts only on a real change; setting the current state again does nothing. Entering READY
	 * stops statePoller, and any other change restarts it, so each waiting state gets a fresh
	 * timeout. The shared log prefix becomes the new state's name.
	 */
	private void setState(State newState) {
		State oldState;
		boolean changed = false;

		synchronized (shared) {
			oldState = shared.state;

			if (shared.state != newState) {
				shared.state = newState;
				changed = true;
			}
		}
		if (changed) {
			log.i("setState", oldState, ">>", newState);

			log.setPrefix(newState.toString());

			if (newState == State.READY) {
				statePoller.stop();
			} else {
				statePoller.restart();
			}
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// Notify Generic Listeners
	private void notifyAutoPageScrollReceived() {
		// Like every notify method, this posts nothing when no listener is registered. Otherwise
		// one runnable on mCallbackHandler calls each listener in the set at the time it runs.
		log.v("notifyAutoPageScrollRecieved");

		if (!listeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {

				@Override
				public void run() {
					for (Listener listener : listeners) {
						listener.onAutoPageScrollRecieved();
					}
				}
			});
		}
	}
	
    private void notifyBacklightPercentReceived(final int backlightPercent) {
    	log.v("notifyBacklightPercentReceived", backlightPercent);

    	if (!listeners.isEmpty()) {
	        mCallbackHandler.post(new Runnable() {
	            @Override
	            public void run() {
	                for (Listener listener : listeners) {
	                    listener.onBacklightPercentReceived(backlightPercent);
	                }
	            }
	        });
    	}
    }

	private void notifyButtonPressed(final DisplayButtonPosition buttonPosition,
			final ButtonPressType buttonPress) {
		// DOUBLE comes from Button.handlePress, while SINGLE and LONG come from the timeouts in
		// the button poller.
		log.v("notifyButtonPressed", buttonPosition, buttonPress);

		if (!listeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : listeners) {
						listener.onButtonPressed(buttonPosition, buttonPress);
					}
				}
			});
		}
	}

    private void notifyColorInvertedReceived(final boolean bInverted) {
    	log.v("notifyColorInvertedReceived", bInverted);

    	if (!listeners.isEmpty()) {
	        mCallbackHandler.post(new Runnable() {
	            @Override
	            public void run() {
	                for (Listener listener : listeners) {
	                    listener.onColorInvertedReceived(bInverted);
	                }
	            }
	        });
    	}
    }

    private void notifyNotificationDisplayReceived(final boolean enable) {
    	log.v("notifyNotificationDisplayReceived", enable);

    	if (!listeners.isEmpty()) {
	        mCallbackHandler.post(new Runnable() {
	            @Override
	            public void run() {
	                for (Listener listener : listeners) {
	                    listener.onNotificationDisplayReceived(enable);
	                }
	            }
	        });
    	}
    }

    private void notifyConfigVersionsReceived(final int[] versions) {
    	log.v("notifyConfigVersionsReceived", Arrays.toString(versions));

    	if (!listeners.isEmpty()) {
	        mCallbackHandler.post(new Runnable() {
	            @Override
	            public void run() {
	                for (Listener listener : listeners) {
	                    // Each listener gets its own copy, so one listener changing the array
	                    // cannot affect the next one or the stored versions.
	                    listener.onConfigVersionsReceived(Arrays.copyOf(versions, versions.length));
	                }
	            }
	        });
    	}
    }

	private void notifyDisplayOptionsReceived(final DisplayDateFormat dateFormat, final DisplayTimeFormat timeFormat,
											  final DisplayDayOfWeek startDayOfWeek, final DisplayWatchFaceStyle watchfaceStyle ) {
		log.v("notifyDisplayOptionsReceived", dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);

		if (!listeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : listeners) {
						listener.onDisplayOptionsReceived(dateFormat, timeFormat, startDayOfWeek, watchfaceStyle);
					}
				}
			});
		}
	}

	private void notifyLoadComplete(final LoadConfigResult result) {
		// The result is recorded even when no listener is registered, but the analytics report is
		// sent only when listeners exist. Successful results call onLoadComplete; every other
		// result calls onLoadFailed with that result.
		log.i("notifyLoadComplete", result);
		synchronized (shared) {
			shared.lastLoadConfigResult = result;
		}

		if (!listeners.isEmpty()) {
			GoogleAnalytics.rflktLoadResult(context, getObserver().getProductType(), result);

			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					if (result.success()) {
						for (Listener listener : listeners) {
							listener.onLoadComplete();
						}
					} else {
						for (Listener listener : listeners) {
							listener.onLoadFailed(result);
						}
					}
				}
			});
		}
	}

	private void notifyLoadProgressChanged(final int progressPercent) {
		log.i("notifyLoadProgressChanged", progressPercent);

		if (!listeners.isEmpty()) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : listeners) {
						listener.onLoadProgressChanged(progressPercent);
					}
				}
			});
		}
	}
	
    private void notifyPageIndexReceived(final int pageIndex) {
    	log.v("notifyPageIndexReceived", pageIndex);

    	if (!listeners.isEmpty()) {
	        mCallbackHandler.post(new Runnable() {
	            @Override
	            public void run() {
	                for (Listener listener : listeners) {
	                    listener.onPageIndexReceived(pageIndex);
	                }
	            }
	        });
    	}
    }
    
	/**
	 * The frame is the PAGE_UPDATE opcode, the update count, then the two-byte updates, so eight
	 * updates make 2 + 16 = 18 bytes. write(byte[]) is inherited from OutputStream and declares
	 * IOException, hence the catch; an exception returns false without writing anything.
	 */
	private boolean sendPageUpdates(List<ByteArrayOutputStream> elementUpdates) {
		log.v("sendPageUpdates ", elementUpdates.size());
		boolean result = false;

		ByteArrayOutputStream upb = new ByteArrayOutputStream();
		upb.write(DTCP_OpCode.PAGE_UPDATE.getCode());
		upb.write((byte) elementUpdates.size());

		for (ByteArrayOutputStream stream : elementUpdates) {
			try {
				upb.write(stream.toByteArray());
			} catch (IOException e) {
				log.e("sendPageUpdates", e.getMessage());
				return result;
			}
		}
		byte[] updateBytes = upb.toByteArray();

		BTLEQueueResult btbResult = executeWriteCommand(dtcpCharacteristic, updateBytes,
				Packet.Type.DTCP_PacketResponsePacket);

		result = btbResult.success();
		return result;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Page Queue
	//
	private static class PageQueue {
		private final String name;
		private final List<ElementUpdate> elements = new ArrayList<ElementUpdate>();
		/**
		 * FIFO of entries waiting to be sent. setProperty checks contains(), which uses
		 * ElementUpdate.equals, so an entry is never queued twice.
		 */
		private final Queue<ElementUpdate> pending = new LinkedList<ElementUpdate>();
		private final int pageIndex;
		/**
		 * Uses only the page's elements that have an update key. elements gets a VALUE entry for
		 * each non-constant string element and a HIDDEN entry for every keyed element. pending
		 * starts with only the VALUE entries, so the page's current text values are queued as soon
		 * as the queue exists.
		 */
		PageQueue(DisplayPage page) {

			pageIndex = page.getPageIndex();

			name = "PageQueue-" + page.getPageIndex();

			for (DisplayElement element : page.getAllElements()) {
				String updateKey = element.getUpdateKey();

				if (updateKey == null || updateKey.isEmpty()) {
					// Ignore
					continue;
				}

				if (element instanceof DisplayElementString) {
					DisplayElementString elementString = (DisplayElementString) element;
					if (!elementString.isConstant()) {
						ElementUpdate pqi = new ElementUpdate(elementString, DisplayUpdateType.VALUE);
						elements.add(pqi);
						pending.add(pqi);
					}
				}
				// Regardless of type all elements can be hidden
				ElementUpdate pqi = new ElementUpdate(element, DisplayUpdateType.HIDDEN);
				elements.add(pqi);
			}
		}
		public int getPageIndex() {
			return pageIndex;
		}

		public boolean hasPending() {
			return pending.size() > 0;
		}

		public ElementUpdate peekPending() {
			return pending.peek();
		}

		public ElementUpdate popPending() {
			ElementUpdate pqi = pending.remove();
			log.v(name, "pop", pqi);
			return pqi;
		}

		/**
		 * Three-way result: null when no entry has this key and type, true when at least one
		 * matching entry changed, false when every matching entry already held the value. A
		 * changed entry is queued at most once; if it is already pending, its new value goes out
		 * when it is sent.
		 */
		Boolean setProperty(String updateKey, DisplayUpdateType updateType, Object value) {
			boolean bFound = false;
			boolean bChanged = false;

			for (ElementUpdate pqi : elements) {
				if (pqi.matches(updateKey, updateType)) {
					bFound = true;

					if (pqi.applyUpdate(updateType, value)) {
						bChanged = true;

						log.v(name, "setProperty", updateType, updateKey, value);
						
						if (!pending.contains(pqi)) {
							pending.add(pqi);
						}
					}
				}
			}

			return bFound ? bChanged ? true : false : null;
		}

		/**
		 * The elements keep any new values already applied, but nothing is sent for them until
		 * they change again.
		 */
		public void clearPending() {
			pending.clear();
		}

		@Override
		public String toString() {
			return name;
		}

	}

	// //////////////////////////////////////////////////////////////////////////////
	// Element Updates
	//
	private static class ElementUpdate {
		private final DisplayUpdateType type;
		private final int cfgIndex;
		private final DisplayElement element;

		/**
		 * Pairs an element with one kind of update. cfgIndex is captured here and, together with
		 * the type, decides equality.
		 */
		public ElementUpdate(DisplayElement element, DisplayUpdateType updateType) {
			this.type = updateType;
			this.element = element;
			this.cfgIndex = element.getCfgIndex();
		}

		/**
		 * Encodes the element's state for this update type when called, not when queued. If
		 * encoding throws, the error is logged and null is returned.
		 */
		public ByteArrayOutputStream updateData() {
			ByteArrayOutputStream updateData = null;

			try {
				updateData = element.updateDataForProperty(type);

			} catch (Exception e) {
				log.e("getUpdateData", e.getMessage());
			}

			return updateData;
		}

		public String updateKey() {
			return element.getUpdateKey();
		}

		/**
		 * getUpdateKey() must be non-null; PageQueue only creates entries for elements whose key
		 * is not empty.
		 */
		public boolean matches(String updateKey, DisplayUpdateType eu) {
			return element.getUpdateKey().equals(updateKey) && type.equals(eu);
		}

		@Override
		public final int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + cfgIndex;
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			return result;
		}

		@Override
		public final boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ElementUpdate other = (ElementUpdate) obj;
			if (cfgIndex != other.cfgIndex)
				return false;
			if (type != other.type)
				return false;
			return true;
		}

		// Updates the element and returns true if the element was changed
		public boolean applyUpdate(DisplayUpdateType updateType, Object newValue) {
			boolean bChanged = false;

			switch (updateType) {
			case HIDDEN:
				// The value is the new visibility as a Boolean; setVisisble passes its visible
				// flag here.
				Boolean newVisible = (Boolean) newValue;
				bChanged = element.isVisible() != newVisible ? true : false;
				if (bChanged) {
					element.setVisible(newVisible);
				}
				break;
			case VALUE:
				// A VALUE update aimed at a non-string element is logged and reports no change, so
				// nothing is queued. Text is compared with equals, so setting the same text twice
				// queues nothing.
				if (element instanceof DisplayElementString) {
					String newTextValue = (String) newValue;
					DisplayElementString elementString = (DisplayElementString) element;
					bChanged = !elementString.getValue().equals(newTextValue) ? true : false;
					if (bChanged) {
						elementString.setValue(newTextValue);
					}
				} else {
					log.e("setProperty trying to set string value for a non string element");
				}
				break;
			default:
				throw new AssertionError(updateType.name());
			}

			return bChanged;
		}

		@Override
		public String toString() {
			return "PageQueueItem [updateType=" + type + ", getUpdateKey()=" + updateKey() + "]";
		}
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Page Updates
	//
	private static class PageHiddenUpdate {
		private final int pageIndex;
		private final boolean hidden;

		public PageHiddenUpdate(int pageIndex, boolean hidden) {
			this.pageIndex = pageIndex;
			this.hidden = hidden;
		}

		/**
		 * Two bytes: the page index, of which write keeps only the low 8 bits (258 goes out as 2),
		 * then 0x01 for hidden or 0x00 for shown.
		 */
		public ByteArrayOutputStream encode() {
			ByteArrayOutputStream result = new ByteArrayOutputStream();

			result.write(pageIndex);
			result.write(hidden ? (byte) 0x01 : 0x00);
			return result;
		}
	}

	//
	// Button Handling
	//
	private enum ButtonState {
		/** User has pressed. Waiting for release or long press timeout. */
		PRESSED,
		/** Long Press detected. Waiting for release. */
		PRESSED_COMPLETE,
		/** Normal state */
		RELEASED_READY,
		/** User has released after single press. Waiting to see if a double press. */
		RELEASED_WAITING_FOR_DOUBLE
	}

	/**
	 * Turns raw press levels into SINGLE, DOUBLE and LONG presses using a 100 ms poller. A press
	 * enters PRESSED; a release 300 ms later enters RELEASED_WAITING_FOR_DOUBLE and restarts the
	 * poller, and SINGLE is reported if no second press comes within 500 ms. A second press inside
	 * that window reports DOUBLE at once. Holding for 2000 ms reports LONG before the release, and
	 * that release only returns to RELEASED_READY. It is an inner class so it can call
	 * notifyButtonPressed.
	 */
	private class Button {
		private final DisplayButtonPosition position;
		// Is the button reported as pressed when active high
		private final boolean activeHigh;
		private ButtonState state = ButtonState.RELEASED_READY;
		private final String tag;

		/**
		 * Runs only while a timeout is being watched; it stops itself in RELEASED_READY and after
		 * each timeout fires.
		 */
		private final RunPoller poller = RunPoller.main(100, "RFLKT_Helper.Button", new Runnable() {

			@Override
			public void run() {
				switch (state) {
					case PRESSED:
						// Timeout while waiting for release
						long pollTimeMs = poller.getPollCountMs();
						if (pollTimeMs >= 2000) {
							log.i(tag, "timeout in", state);
							state = ButtonState.PRESSED_COMPLETE;
							notifyButtonPressed(position, ButtonPressType.LONG);
							poller.stop();
						}
						break;
					case RELEASED_READY:
						poller.stop();
						break;
					case RELEASED_WAITING_FOR_DOUBLE:
						// Timeout while waiting for press
						pollTimeMs = poller.getPollCountMs();
						if (pollTimeMs >= 500) {
							log.i(tag, "timeout in", state);
							state = ButtonState.RELEASED_READY;
							notifyButtonPressed(position, ButtonPressType.SINGLE);
							poller.stop();
						}
						break;
					default:
						break;
				}
			}

		});

		Button(DisplayButtonPosition position, boolean activeHigh) {
			this.position = position;
			tag = "Button-" + position;
			this.activeHigh = activeHigh;
		}

		public DisplayButtonPosition getPosition() {
			return position;
		}

		/**
		 * For active-low buttons the raw level is inverted first, so true always means pressed; an
		 * active-low button with a raw level of false is therefore pressed. Only a level that
		 * differs from isPressed() triggers press or release handling, so repeated identical
		 * levels do nothing. Returns whether such a change happened.
		 */
		boolean update(boolean buttonState) {
			boolean bChanged = false;
			boolean isPressed = isPressed();

			if (!activeHigh) {
				buttonState = !buttonState;
			}

			if (buttonState != isPressed) {
				bChanged = true;
				if (buttonState) {
					handlePress();
				} else {
					handleRelease();
				}
			}

			return bChanged;
		}

		void handlePress() {
			log.i(tag, "handlePress in", state);
			switch (state) {
			case PRESSED_COMPLETE:
				// Long press already detected
				break;
			case PRESSED:
				// Already pressed
				break;
			case RELEASED_WAITING_FOR_DOUBLE:
				// Reports DOUBLE at once and returns to RELEASED_READY, so isPressed() is false
				// while the second press is still held.
				state = ButtonState.RELEASED_READY;
				notifyButtonPressed(position, ButtonPressType.DOUBLE);
				poller.stop();
				break;
			case RELEASED_READY:
				state = ButtonState.PRESSED;
				// Starts the count toward the 2000 ms long-press limit.
				poller.start();
				break;
			default:
				break;
			}
		}

		void handleRelease() {
			log.i(tag, "handleRelease in", state);
			switch (state) {
			case PRESSED:
				// Button has been pressed and released, possibly for long
				state = ButtonState.RELEASED_WAITING_FOR_DOUBLE;
				poller.restart();
				break;
			case PRESSED_COMPLETE:
				// Long Press has been completed
				state = ButtonState.RELEASED_READY;
				break;
			default:
				break;
			}
		}

		boolean isPressed() {
			// PRESSED_COMPLETE counts as pressed, so the release after a long press is still seen
			// as a change and resets the state.
			return state == ButtonState.PRESSED || state == ButtonState.PRESSED_COMPLETE;
		}

	}

	/**
	 * Fills buttons only once: any later call returns at once when buttons exist, while a null or
	 * unknown product type leaves them empty so a later device name packet can retry. It also sets
	 * soundSupported, which stays false for unknown types. Two product types get a fifth SCREEN
	 * button, one gets active-high buttons, and all the others get active-low buttons.
	 */
	private void initButtons(ProductType productType) {
		synchronized (shared) {
			if (shared.buttons.size() != 0) {
				return;
			}

			if (productType == null) {
				log.e("initButtons unexpected display device", productType);
				return;
			}

			switch (productType) {
			case MAGELLAN_ECHO:
			case MAGELLAN_BOISE:
				log.i("initButtons", productType);
				shared.buttons.put(DisplayButtonPosition.NORTH_EAST, new Button(DisplayButtonPosition.NORTH_EAST, false));
				shared.buttons.put(DisplayButtonPosition.NORTH_WEST, new Button(DisplayButtonPosition.NORTH_WEST, false));
				shared.buttons.put(DisplayButtonPosition.SOUTH_EAST, new Button(DisplayButtonPosition.SOUTH_EAST, false));
				shared.buttons.put(DisplayButtonPosition.SOUTH_WEST, new Button(DisplayButtonPosition.SOUTH_WEST, false));
				shared.buttons.put(DisplayButtonPosition.SCREEN, new Button(DisplayButtonPosition.SCREEN, false));
				shared.soundSupported = true;
				break;
			case WAHOO_RFLKT:
			case WAHOO_RFLKT_PLUS:
				// no screen button
				log.i("initButtons", productType);
				shared.buttons.put(DisplayButtonPosition.NORTH_EAST, new Button(DisplayButtonPosition.NORTH_EAST, false));
				shared.buttons.put(DisplayButtonPosition.NORTH_WEST, new Button(DisplayButtonPosition.NORTH_WEST, false));
				shared.buttons.put(DisplayButtonPosition.SOUTH_EAST, new Button(DisplayButtonPosition.SOUTH_EAST, false));
				shared.buttons.put(DisplayButtonPosition.SOUTH_WEST, new Button(DisplayButtonPosition.SOUTH_WEST, false));
				shared.soundSupported = false;
				break;
			case TIMEX_M054:
				log.i("initButtons", productType);
				shared.buttons.put(DisplayButtonPosition.NORTH_EAST, new Button(DisplayButtonPosition.NORTH_EAST, true));
				shared.buttons.put(DisplayButtonPosition.NORTH_WEST, new Button(DisplayButtonPosition.NORTH_WEST, true));
				shared.buttons.put(DisplayButtonPosition.SOUTH_EAST, new Button(DisplayButtonPosition.SOUTH_EAST, true));
				shared.buttons.put(DisplayButtonPosition.SOUTH_WEST, new Button(DisplayButtonPosition.SOUTH_WEST, true));
				shared.soundSupported = true;
				break;
			default: {
				log.e("initButtons unexpected display device", productType);
				break;
			}
			}
		}

	}

	/**
	 * Picks the highest reported version and keeps it only if it is between 1 and 3. Otherwise the
	 * product type decides: 3 for the two types checked here, 1 for any other. For example, [1, 2]
	 * gives 2; [4] is out of range and falls back; null gives -1 and an empty array gives
	 * Integer.MIN_VALUE, and both fall back.
	 */
	private static int preferredVersion( int[] supportedVersions, ProductType productType ) {
		int newestSupportedVersion = Integer.MIN_VALUE;
		int versionSelected = -1;

		if ( supportedVersions != null ) {
			for ( int version : supportedVersions ) {
				if ( version > newestSupportedVersion ) {
					newestSupportedVersion = version;
				}
			}
			versionSelected = newestSupportedVersion;
		}
		if (versionSelected < 1 || versionSelected > 3) {
			log.i("preferredVersion supported config versions unknown or invalid. Using device name to determine version", versionSelected);
			// When supported version is invalid we will use the product type to determine version.
			if (productType == ProductType.MAGELLAN_ECHO || productType == ProductType.MAGELLAN_BOISE) {
				versionSelected = 3;
			} else {
				versionSelected = 1;
			}
		}
		return versionSelected;
	}

	/**
	 * Stops the update poller before emptying each page's pending entries. Element values already
	 * applied stay, and page visibility updates in pageHiddenUpdates are kept. The poller starts
	 * again on the next changed property.
	 */
	public void clearUpdateQueue() {
		log.i("clearUpdateQueue");
		updatePoller.stop();

		synchronized (shared) {
			for (PageQueue pageQueue : shared.pageQueues) {
				pageQueue.clearPending();
			}
		}
	}

	/**
	 * Looks up the queue by list position, using the page index as that position. Holds the shared
	 * lock while sending frames until sendNextPacketForPageQueue finds nothing more. An index
	 * outside the list logs an error and sends nothing.
	 */
	private void sendAllPacketsForPageQueue(int pageIndex) {
		synchronized (shared) {
			PageQueue pageQueueToSend = pageIndex >= 0 && pageIndex < shared.pageQueues.size()
					? shared.pageQueues.get(pageIndex) : null;

			if (pageQueueToSend == null) {
				log.e("sendAllPacketsForPageQueue no page queue found", pageIndex);
				return;
			}

			while (sendNextPacketForPageQueue(pageQueueToSend)) {
				log.i("sendAllPacketsForPageQueue sendNextPacketForPageQueue OK");
			}
		}
	}
	
}
