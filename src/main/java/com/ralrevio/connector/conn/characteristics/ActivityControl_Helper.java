/*
 * Drives activity-type and calibration requests over the control point and turns the device's
 * replies into listener callbacks. Each send method writes an encoded request through
 * executeWriteCommand. The reply later arrives in processPacket, which updates the shared
 * ActivityState under its lock and posts results to listeners. A calibration get is marked by
 * pendingType and a calibration set by calibrationData, and the final reply or pollTimer clears
 * them. X_COUNTING calibration travels in two parts, so the reply to part 0 triggers the request
 * for part 1 before the request counts as finished.
 */
package com.ralrevio.connector.conn.characteristics;

import android.os.Build;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityTypePacket;
import com.ralrevio.connector.packets.txcp.TXCPR_ResetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityTypePacket;
import com.ralrevio.connector.util.Features;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Reads and sets the activity type and the activity calibration through the control point. Only
 * one calibration get or set can be in flight. That request is tracked in state and cleared when
 * the reply arrives or after the poll timeout.
 */
public class ActivityControl_Helper extends ControlPointHelper implements ActivityControl  {

	private static final Logger logger = new Logger("ActivityControl_Helper");
	
	private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

	/**
	 * The send methods, processPacket and pollTimer share this object and always access it under
	 * its own lock. activityType is the type last reported by the device. pendingType is non-null
	 * while a calibration get is in flight, and pendingData holds its X_COUNTING part 0 bytes.
	 * calibrationData is non-null while a calibration set is in flight.
	 */
	private static class ActivityState {
		ActivityType activityType;
		ActivityType pendingType;
		CalibrationData calibrationData;
		byte[] pendingData;
	}

	private final ActivityState state = new ActivityState();
	
	public ActivityControl_Helper(ControlPointHelper.Observer observer, BTLECharacteristic.Type cmdWriteChar) {
		super(observer, cmdWriteChar);
	}

	@Override
	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	@Override
	public ActivityType getActivityType() {
		synchronized (state) {
			return state.activityType;
		}
	}

	@Override
	public boolean sendGetActivityCalibration(ActivityType type) {
		logger.i("sendGetActivityCalibrationData", type, 0);
		
		// Only these four types are requested; any other type returns false without writing
		// anything.
		switch (type) {
		case CYCLING:
		case RUNNING:
		case INDOOR_CYCLING:
		case X_COUNTING:
			break;
		default:
			logger.e("sendGetActivityCalibrationData no calib data for activityType", type);
			return false;
		}
	
		// A set or a get already in flight makes this call return false, so at most one
		// calibration request is outstanding.
		synchronized (state) { 
			if (state.calibrationData != null) {
				logger.e("sendGetActivityCalibrationData send in progress");
				return false;
			}
			
			if (state.pendingType != null) {
				logger.e("sendGetActivityCalibrationData request in progress");
				return false;
			}
			
			// Part 0 is always requested first; for X_COUNTING, processPacket requests part 1 once
			// part 0 arrives.
			byte[] requestPacket = TXCPR_GetActivityCalibrationPacket.encodeReq(type, 0);
			// State is marked and the timeout started only after the write succeeds, so a failed
			// write leaves no request pending.
			if (executeWriteCommand(requestPacket, Packet.Type.TXCPR_GetActivityCalibrationPacket).success()) {
				state.pendingType = type;
				state.pendingData = null;
				pollTimer.start();
				return true;
			}
			
			return false;
		}
	}

	@Override
	protected void onDeviceConnected() {
		super.onDeviceConnected();
		
		// The capability is registered and the current type queried only when the feature flag is
		// on and the connected product type matches; otherwise the helper only logs.
		if (Features.isEnabled(Features.Type.CAPABILITY_ACTIVITY_CONTROL)) {
			if (getObserver().getProductType() == ProductType.WAHOO_TICKR_X) {
				registerCapability(Capability.CapabilityType.ActivityControl);
				sendGetActivityType();	
			} else {
				logger.e("onDeviceConnected not a tickrx");
			}
		} else {
			logger.i("onDeviceConnected feature not enabled");
		}
	}

	@Override
	public void processPacket(@NonNull Packet basePacket) {
		Packet.Type type = basePacket.getType();

		switch (type) {
		case TXCPR_GetActivityCalibrationPacket: {
			synchronized (state) { 
				TXCPR_GetActivityCalibrationPacket getCalibrationPacket = (TXCPR_GetActivityCalibrationPacket) basePacket;
				
				boolean depletePending = true; // deplete the pending request (false if another part expected) 
				
				// A reply that arrives with no get pending is logged and dropped. depletePending
				// stays true, so the clearing below still runs and stops the timer.
				if (state.pendingType != null) {
					// The activity type comes from the reply, not from pendingType.
					ActivityType activityType = getCalibrationPacket.getActivityType();
					if (getCalibrationPacket.success()) {
						// Only RUNNING and X_COUNTING replies are decoded; any other type is
						// reported to listeners as a failure.
						switch (activityType) {
						case RUNNING:
							// Running calibration fits in one part, and a null decode result is
							// reported as a failure.
							CalibrationDataRun calibrationDataRun = CalibrationDataRun.decode(getCalibrationPacket.getData());
							if (calibrationDataRun != null) {
								logger.i("processPacket run calib data ok", calibrationDataRun);
								notifyGetActivityCalibration(true, activityType, calibrationDataRun);
							} else {
								logger.e("processPacket failed to decode run calib data", getCalibrationPacket);
								notifyGetActivityCalibration(false, activityType, (CalibrationData)null);
							}
							break;
						case X_COUNTING:
							{
								final int part = getCalibrationPacket.getPart();
								switch (part) {
								case 0:
									// Part 0 bytes wait in pendingData until part 1 arrives, and
									// then both are decoded together.
									state.pendingData = getCalibrationPacket.getData();
									byte[] requestPacket = 
											TXCPR_GetActivityCalibrationPacket.encodeReq(activityType, 1);
									if (executeWriteCommand(requestPacket, Packet.Type.TXCPR_GetActivityCalibrationPacket).success()) {
										logger.i("processPacket requesting xcount calib data part 1");
										// Leaving depletePending false keeps pendingType and
										// pendingData set. The code below then restarts pollTimer
										// instead of stopping it, so the same request stays open
										// for part 1.
										depletePending = false;
										break;
									} else {
										logger.e("processPacket failed to request xcount calib data part 1");
										notifyGetActivityCalibration(false, activityType, (CalibrationData)null);
										break;
									}
								case 1:
									// Combines the stored part 0 bytes with the part 1 payload; a
									// null result means the pair did not decode.
									CalibrationDataXCount calibrationDataXCount = 
											CalibrationDataXCount.decode(state.pendingData, getCalibrationPacket.getData());
									if (calibrationDataXCount != null) {
										logger.i("processPacket xcount calib data ok", calibrationDataXCount);
										notifyGetActivityCalibration(true, activityType, calibrationDataXCount);
									} else {
										logger.e("processPacket failed to decode xcount calib data", getCalibrationPacket);
										notifyGetActivityCalibration(false, activityType, (CalibrationData)null);
									}
									break;
								default:
									logger.e("processPacket unexpected XCount part", part);
									notifyGetActivityCalibration(false, activityType, (CalibrationData)null);
									break;
								}
								// This break leaves the activity-type switch. Without it, control
								// would fall into default and report a second, failed result.
								break;
							}
						default:
							logger.e("processPacket unexpected calib activity type", getCalibrationPacket);
							notifyGetActivityCalibration(false, activityType, (CalibrationData)null);
							break;
						}
					
					} else {
						// An error reply ends the request the same way a decode failure does.
						logger.e("processPacket device responded error", getCalibrationPacket);
						notifyGetActivityCalibration(false, activityType, (CalibrationData)null);
					}
					
				} else {
					logger.e("processPacket unexpected TXCPR_GetActivityCalibrationPacket");
				}
				
				// Every outcome except a successful part 1 request ends the get, whether it
				// succeeded or failed.
				if (depletePending) {
					state.pendingType = null;
					state.pendingData = null;
					pollTimer.stop();
				} else {
					pollTimer.restart();
				}
			}
			break;
		}
		case TXCPR_GetActivityTypePacket: {
			synchronized (state) { 
				TXCPR_GetActivityTypePacket getActivityTypePacket = (TXCPR_GetActivityTypePacket)basePacket; 
				// On failure, the stored activityType is left as it was and notifications are not
				// touched.
				if (getActivityTypePacket.success()) {
					state.activityType = getActivityTypePacket.getActivityType();
					notifyGetActivityType(true, state.activityType);
					updateNotifications();
				} else {
					notifyGetActivityType(false, null);
				}
			}
			break;
		}
		case TXCPR_SetActivityCalibrationPacket: {
			synchronized (state) { 
				TXCPR_SetActivityCalibrationPacket setCalibrationPacket = (TXCPR_SetActivityCalibrationPacket) basePacket;
				
				boolean depletePending = true; // deplete the pending request (false if another part expected) 
				
				// Only a set in flight is answered, and the class of the stored data decides
				// whether one or two parts are expected.
				if (state.calibrationData != null) {
					
					// A run calibration finishes on its single reply. Data of any class other than
					// these two gets no callback but is still cleared below.
					if (state.calibrationData instanceof CalibrationDataRun) {
						notifySetActivityCalibration(setCalibrationPacket.success(), setCalibrationPacket.getActivityType());
					} else if (state.calibrationData instanceof CalibrationDataXCount) {
						// The reply to part 0 triggers the part 1 write and the request stays
						// open. Only the reply to the later part reports success to listeners.
						if (setCalibrationPacket.getPart() == 0) {
							byte[] requestPacket = 
									TXCPR_SetActivityCalibrationPacket.encodeReq(ActivityType.X_COUNTING, 1, state.calibrationData.getData(1));
							if (executeWriteCommand(requestPacket, Packet.Type.TXCPR_SetActivityCalibrationPacket).success()) {
								depletePending = false;
							} else {
								notifySetActivityCalibration(false, ActivityType.X_COUNTING);
							}
						} else {
							notifySetActivityCalibration(setCalibrationPacket.success(), ActivityType.X_COUNTING);
						}
					}
				} else {
					logger.e("processPacket unexpected TXCPR_SetActivityCalibrationPacket");
				}
				
				// Clears the set request and stops the timeout, unless part 1 was just written.
				if (depletePending) {
					state.calibrationData = null;
					pollTimer.stop();
				} else {
					pollTimer.restart();
				}
			}
			break;
		}
		case TXCPR_ResetActivityCalibrationPacket: {
			// Reset keeps no pending state. The result goes straight to listeners without taking
			// the state lock.
			TXCPR_ResetActivityCalibrationPacket resetActivityCalibrationPacket = (TXCPR_ResetActivityCalibrationPacket) basePacket;
			notifyResetActivityCalibration(resetActivityCalibrationPacket.success(), resetActivityCalibrationPacket.getActivityType());
			break;
		}
		case TXCPR_SetActivityTypePacket:
			synchronized (state) {
				TXCPR_SetActivityTypePacket setActivityTypePacket = (TXCPR_SetActivityTypePacket)basePacket;
				// The reply carries both the requested type and the type the device actually
				// chose. The stored activityType becomes the actual one whether or not the reply
				// reports success.
				ActivityType requestedActivityType = setActivityTypePacket.getRequestedActivityType();
				state.activityType = setActivityTypePacket.getActualActivityType();
				notifySetActivityType(setActivityTypePacket.success(), requestedActivityType, state.activityType);
				updateNotifications();
			}
			break;
		default:
			break;
		}
	}

	private void updateNotifications() {
		// Switching notifications here happens only on API 18 and below. Both callers hold the
		// state lock. Running types enable run speed/cadence, cycling types enable cycling
		// speed/cadence, and the listed others disable both. Types not listed leave notifications
		// unchanged.
		if (Build.VERSION.SDK_INT <= 18) {
			BTLEDevice btleDevice = getCpObserver().getBtleDevice();

			switch (state.activityType) {
			case RUNNING:
			case RUNNING_FILTERED:
				btleDevice.queueSetNotif(BTLECharacteristic.Type.CYC_SPEED_CADENCE_MEASUREMENT, false); 
				btleDevice.queueSetNotif(BTLECharacteristic.Type.RUN_SPEED_CADENCE_MEASUREMENT, true); 
				break;

			case CYCLING:
			case INDOOR_CYCLING:
				btleDevice.queueSetNotif(BTLECharacteristic.Type.RUN_SPEED_CADENCE_MEASUREMENT, false); 
				btleDevice.queueSetNotif(BTLECharacteristic.Type.CYC_SPEED_CADENCE_MEASUREMENT, true); 
				break;

			case X_COUNTING:
			case NONE:
			case SWIMMING:
			case ELLIPTICAL:
				btleDevice.queueSetNotif(BTLECharacteristic.Type.CYC_SPEED_CADENCE_MEASUREMENT, false); 
				btleDevice.queueSetNotif(BTLECharacteristic.Type.RUN_SPEED_CADENCE_MEASUREMENT, false); 
				break;
			}
		}
	}
	
	@Override
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	@Override
	public boolean sendResetActivityCalibration(ActivityType type) {
		logger.i("sendResetActivityCalibrationData", type);
		// Reset is not tracked in state, so a pending get or set does not block it and it has no
		// timeout. Its reply is passed straight to listeners.
		byte[] packet = TXCPR_ResetActivityCalibrationPacket.encodeReq(type);
		return executeWriteCommand(packet, Packet.Type.TXCPR_ResetActivityCalibrationPacket).success();
	}

	@Override
	public boolean sendSetActivityCalibration(CalibrationData data) {
		logger.i("sendSetActivityCalibrationData", data);
		
		synchronized (state) { 
		
			// Applies the same mutual exclusion as sendGetActivityCalibration.
			if (state.calibrationData != null) {
				logger.e("sendSetActivityCalibrationData send in progress");
				return false;
			}
			
			if (state.pendingType != null) {
				logger.e("sendSetActivityCalibrationData request in progress");
				return false;
			}
			
			// Only part 0 is written here. For X_COUNTING data, processPacket writes part 1 from
			// getData(1) when the part 0 reply comes back.
			byte[] requestPacket = 
					TXCPR_SetActivityCalibrationPacket.encodeReq(data.getActivityType(), 0, data.getData(0));

			if (executeWriteCommand(requestPacket, Packet.Type.TXCPR_SetActivityCalibrationPacket).success()) {
				// The stored object itself marks the set as in flight, and its class later tells
				// processPacket how many parts to expect.
				state.calibrationData = data;
				pollTimer.start();
				return true;
			}

			return false;
		}
	}

	@Override
	public boolean sendGetActivityType() {
		logger.i("sendGetActivityType");
		// The reply updates the stored activityType in processPacket. Nothing is tracked while it
		// is outstanding, so repeated calls each send a request.
		return executeWriteCommand(TXCPR_GetActivityTypePacket.encodeReq(), Packet.Type.TXCPR_GetActivityTypePacket).success();
	}

	@Override
	public boolean sendSetActivityType(ActivityType type) {
		logger.i("sendSetActivityType", type);
		// Five types can be requested; the three others are rejected without a write.
		switch (type) {
		case CYCLING:
		case INDOOR_CYCLING:
		case RUNNING:
		case X_COUNTING:
		case ELLIPTICAL:
			return executeWriteCommand(TXCPR_SetActivityTypePacket.encodeReq(type), Packet.Type.TXCPR_SetActivityTypePacket).success();
		case RUNNING_FILTERED:
		case NONE:
		case SWIMMING:
			logger.e("sendSetActivityType", type, "not supported");
			return false;
		}
		// Reached only for an enum value not named in the switch above.
		throw new AssertionError(type.name());
	}

	@Override
	protected void clearListeners() {
		listeners.clear();
	}

	private void notifyGetActivityCalibration(final boolean success, final ActivityType activityType, final CalibrationData calibrationData) {
		logger.ie(success, "notifyGetActivityCalibration", success, calibrationData);
		// Callbacks are posted to mCallbackHandler, so listeners run after the state lock is
		// released, on that handler's thread. Nothing is posted when there are no listeners.
		if (listeners.isEmpty() == false) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : listeners) {
						listener.onGetActivityCalibration(success, activityType, calibrationData);
					}
				}
			});
		}
	}

	private void notifyGetActivityType(final boolean success, final ActivityType activityType) {
		logger.ie(success, "notifyGetActivityType", success, activityType);
		if (listeners.isEmpty() == false) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : listeners) {
						listener.onGetActivityType(success, activityType);
					}
				}
			});
		}
	}
	
	private void notifyResetActivityCalibration(final boolean success, final ActivityType activityType) {
		logger.i("notifyResetActivityCalibration", success, activityType);
		if (listeners.isEmpty() == false) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : listeners) {
						listener.onResetActivityCalibration(success, activityType);
					}
				}
			});
		}
	}

	private void notifySetActivityCalibration(final boolean success, final ActivityType activityType) {
		logger.i("notifySetActivityCalibration", success, activityType);
		if (listeners.isEmpty() == false) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : listeners) {
						listener.onSetActivityCalibration(success, activityType);
					}
				}
			});
		}
	}

	/**
	 * Reports both the type asked for and the type the device chose, so listeners can tell when
	 * they differ.
	 */
	private void notifySetActivityType(final boolean success, final ActivityType requestedType, final ActivityType actualType) {
		logger.ie(success, "notifySetActivityType", success, requestedType, actualType);
		if (listeners.isEmpty() == false) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					for (Listener listener : listeners) {
						listener.onSetActivityType(success, requestedType, actualType);
					}
				}
			});
		}
	}

	// Clears a pending calibration request after 20s
	private final RunPoller pollTimer = RunPoller.main(1000, ActivityControl_Helper.class.getSimpleName(), new Runnable() {

		@Override
		public void run() {
			// When the poll count passes 20 seconds, the open request is dropped without any
			// listener callback, so callers see no reply for it.
			long elapsedSec = pollTimer.getPollCountSec();
			// The test is strictly greater than 20, so a count of exactly 20 still waits for the
			// next poll.
			if (elapsedSec > 20) {
				synchronized (state) { 
					// A set is checked before a get; the send methods keep both from being open at
					// once.
					if (state.calibrationData != null) {
						state.calibrationData = null;
					} else if (state.pendingType != null) {
						state.pendingType = null;
						state.pendingData = null;
					} else {
						logger.e("Unexpected timeout");
					}
					
					// The timer stops even when nothing was pending.
					pollTimer.stop();
				}
			}
		}
		
	});
	

}
