/*
 * Tracks the crank length, whether setting it is supported, and the last manual zero calibration
 * result, by writing requests to a control point and handling the response packets.
 * onDeviceConnected registers both capabilities and reads CYC_POWER_METER_FEATURE. A CPMCPF_Packet
 * sets the support flag, and sendSetCrankLength will only write when that flag is true. The crank
 * length is held in a PendingValue: a set request records a pending value that a successful set
 * response confirms, while a successful get response confirms the value it reports. Listener
 * notifications are posted to mCallbackHandler.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankLength;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmf.CPMCPF_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPSR_GetCrankLengthPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPSR_SetCrankLengthPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPSR_StartSensorOffsetPacket;
import com.ralrevio.connector.util.PendingValue;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class CPMCPS_Helper extends ControlPointHelper implements CrankLength, ManualZeroCalibration {
    
	@NonNull
    private static final Logger logger = new Logger("CPMCPS_Helper");
    
	/**
	 * Its fields are read and written under the lock of this object.
	 */
	private static class CrankState {
	    /**
	     * Null until a CPMCPF_Packet is processed; sendSetCrankLength writes only when it is true.
	     */
	    Boolean setCrankSupported; // Nullable
	    @NonNull
	    PendingValue<Distance> crankLength = new PendingValue<Distance>();
	    /**
	     * Last successful calibration result; a failed calibration leaves it unchanged.
	     */
	    ManualZeroCalibrationResult manualZeroResult; // Nullable
	}
	
	@NonNull
    private final CrankState state = new CrankState();
	
	@NonNull
    private final CopyOnWriteArraySet<ManualZeroCalibration.Listener> manualZeroListeners = new CopyOnWriteArraySet<ManualZeroCalibration.Listener>();
    
    @NonNull
    private final CopyOnWriteArraySet<CrankLength.Listener> crankListeners = new CopyOnWriteArraySet<CrankLength.Listener>();
    
    
    public CPMCPS_Helper(@NonNull Observer observer,@NonNull BTLECharacteristic.Type controlPoint) {
        super(observer,controlPoint);
    }
    
    @Override
    public void addListener(@NonNull ManualZeroCalibration.Listener listener) {
        manualZeroListeners.add(listener);
    }
    
    @Override
    public void addListener(@NonNull CrankLength.Listener listener) {
        crankListeners.add(listener);
    }
    
    @Override
    protected void clearListeners() {
    	manualZeroListeners.clear();
        crankListeners.clear();
    }
    
    /**
     * Returns only the confirmed length; a set request still waiting for its response is not
     * visible here.
     */
    @Override
    public Distance getCrankLength() {
        synchronized (state) {
            return state.crankLength.getConfirmed();
        }
    }
    
    @Override
    public ManualZeroCalibrationResult getManualZeroCalibrationResult() {
        synchronized (state) {
            return state.manualZeroResult;
        }
    }
    
    /**
     * Each response updates state and queues its notification while the lock is held; other packet
     * types fall to the default case and change nothing.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        synchronized (state) {
	        switch (packet.getType()) {
	            case CPMCPF_Packet: {
	                CPMCPF_Packet pkt = (CPMCPF_Packet) packet;
	                synchronized (state) {
	                    // The flag is kept for isSetCrankLengthSupported and sendSetCrankLength,
	                    // and listeners are told every time this packet arrives.
	                    state.setCrankSupported = pkt.isSetCrankLengthSupported();
	                    notifySetCrankLengthSupport(state.setCrankSupported);
	                }
	                break;
                }
	            case CPMCPSR_StartSensorOffsetPacket: {
	                CPMCPSR_StartSensorOffsetPacket pkt = (CPMCPSR_StartSensorOffsetPacket) packet;
	                // On failure listeners receive null and the previously cached result is kept.
	                if (pkt.success()) {
	                    state.manualZeroResult = pkt;
	                    notifyManualZeroCalibrationResult(true, pkt);
	                } else {
	                    notifyManualZeroCalibrationResult(false, (ManualZeroCalibrationResult) null);   
	                }
	                break;
                }
	            case CPMCPSR_SetCrankLengthPacket: {
	                CPMCPSR_SetCrankLengthPacket pkt = (CPMCPSR_SetCrankLengthPacket) packet;
	                if (pkt.success()) {
	                    // Promotes the length recorded as pending by sendSetCrankLength and
	                    // reports that confirmed value.
	                    state.crankLength.confirm();
	                    notifySetCrankLengthResult(true, state.crankLength.getConfirmed());
	                } else { 
	                    // On failure the confirmed length is unchanged and listeners receive null.
	                    notifySetCrankLengthResult(false, (Distance) null);   
	                }
	                break;
                }
	            case CPMCPSR_GetCrankLengthPacket: {
	                CPMCPSR_GetCrankLengthPacket pkt = (CPMCPSR_GetCrankLengthPacket) packet;
	                if (pkt.success()) {
	                    // The device value is in millimetres and is confirmed directly, with no
	                    // pending step.
	                    Distance crankLength = Distance.fromMillimeters(pkt.getCrankLengthMm());
	                    state.crankLength.confirm(crankLength);
	                    notifyGetCrankLengthResult(true, crankLength);
	                } else { 
	                    notifyGetCrankLengthResult(false, (Distance) null);   
	                }
	                break;
                }
	            default:
	                break;
	        }
        }
    }
    
    @Override
    public void removeListener(@NonNull ManualZeroCalibration.Listener listener) {
        manualZeroListeners.remove(listener);
    }
    
    @Override
    public void removeListener(@NonNull CrankLength.Listener listener) {
        crankListeners.remove(listener);
    }
    
    @Override
    public boolean sendGetCrankLength() {
        logger.d("sendGetCrankLength");
    	// Returns only whether the request was written; the length arrives later as a
    	// CPMCPSR_GetCrankLengthPacket.
    	return executeWriteCommand(CPMCPSR_GetCrankLengthPacket.encodeRequest(), Packet.Type.CPMCPSR_GetCrankLengthPacket).success();
    }
    
    @Override
    public boolean sendSetCrankLength(@NonNull Distance crankLength) {
    	logger.d("sendSetCrankLength", crankLength);
        boolean sendSetCrankLengthSuccess = false;
        // For example, before any CPMCPF_Packet the flag is null, so the call logs a warning and
        // returns false without writing.
        if ((state.setCrankSupported != null) && state.setCrankSupported) {
            // The pending value is recorded before the write, so a success response that arrives
            // before the write returns still confirms it. A failed write takes it back, leaving
            // nothing for a later success response to confirm.
            synchronized (state) {
                state.crankLength.pending(crankLength);
            }
            // The length is sent in millimetres.
            sendSetCrankLengthSuccess = executeWriteCommand(CPMCPSR_SetCrankLengthPacket.encodeRequest(crankLength.asMillimeters()), 
                    Packet.Type.CPMCPSR_SetCrankLengthPacket).success();
            if (!sendSetCrankLengthSuccess) {
                synchronized (state) {
                    state.crankLength.pending(null);
                }
            }
        } else {
        	logger.w("sendSetCrankLength not allowed");
        }
        return sendSetCrankLengthSuccess;
    }
    
    @Override
    public Boolean isSetCrankLengthSupported() {
        synchronized (state) {
            return state.setCrankSupported;
        }
    }
    
    @Override
    public boolean sendStartManualZeroCalibration() {
    	logger.d("sendStartManualZeroConfiguration");
        synchronized (state) {
            // Returns whether the write went out; the outcome comes back later as a
            // CPMCPSR_StartSensorOffsetPacket.
            return executeWriteCommand(CPMCPSR_StartSensorOffsetPacket.encodeRequest(), 
                    Packet.Type.CPMCPSR_StartSensorOffsetPacket).success();
        }
    }
    
    /**
     * Registers both capabilities first, then reads CYC_POWER_METER_FEATURE so that the set-crank
     * support flag can be filled in.
     */
    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        registerCapability(Capability.CapabilityType.ManualZeroCalibration);
        registerCapability(Capability.CapabilityType.CrankLength);
        executeReadCommand(BTLECharacteristic.Type.CYC_POWER_METER_FEATURE);
    }
    
    ///////////////////////////////////////////////////////////////////////////////
    // HELPER METHODS
    ///////////////////////////////////////////////////////////////////////////////
    
    private void notifyGetCrankLengthResult(final boolean success, @Nullable final Distance crankLength) {
    	// Posts only when crank listeners exist; a failed response is passed on as success false
    	// with a null length.
    	logger.i("notifyGetCrankLengthResult", success, crankLength);
        
        if (!crankListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Iterator<CrankLength.Listener> iterator = crankListeners.iterator(); iterator.hasNext();) {
                        CrankLength.Listener listener = iterator.next();
                        listener.onGetCrankLengthResponse(success, crankLength);
                    }
                }
            });
        }
    }
    
    /**
     * Calibration listeners are kept separate from crank listeners; on failure they receive null
     * data.
     */
    private void notifyManualZeroCalibrationResult(final boolean success, @Nullable final ManualZeroCalibrationResult data) {
    	logger.i("notifyManualZeroCalibrationResult", success, data);
        
        if (!manualZeroListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Iterator<ManualZeroCalibration.Listener> iterator = manualZeroListeners.iterator(); iterator.hasNext();) {
                        ManualZeroCalibration.Listener listener = iterator.next();
                        listener.onManualZeroCalibrationResult(success, data);
                    }
                }
            });
        }
    }
    
    /**
     * A success of true carries the confirmed length from the state.
     */
    private void notifySetCrankLengthResult(final boolean success, @Nullable final Distance crankLength) {
    	logger.i("notifySetCrankLengthResult", success, crankLength);
        
        if (!crankListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Iterator<CrankLength.Listener> iterator = crankListeners.iterator(); iterator.hasNext();) {
                        CrankLength.Listener listener = iterator.next();
                        listener.onSetCrankLengthResponse(success, crankLength);
                    }
                }
            });
        }
    }
    
    /**
     * Uses the same crankListeners as the length results, so CrankLength listeners also hear about
     * support changes.
     */
    private void notifySetCrankLengthSupport(final boolean supported) {
    	logger.v("notifySetCrankLengthSupport", supported);
        
        if (!crankListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Iterator<CrankLength.Listener> iterator = crankListeners.iterator(); iterator.hasNext();) {
                        CrankLength.Listener listener = iterator.next();
                        listener.onSetCrankLengthSupported(supported);
                    }
                }
            });
        }
    }
    
}
