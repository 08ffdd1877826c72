/*
 * Simulates a sensor by generating synthetic packets on a 100 ms poller and feeding them into the
 * same characteristic helpers a real device uses. The constructor sets running and starts the
 * poller, and init creates and registers the helpers that match the connection's product type.
 * Each tick simulates the battery, then the product's data. Heart rate, footpod, power, gear and
 * display data are sent once per second, and wheel or crank events are sent whenever a
 * WheelSimulator fires. disconnect clears running, and the next tick stops the poller and reports
 * DISCONNECTED; state changes reach the observer through posts to a handler.
 */
package com.ralrevio.connector.conn.devices.internal;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.RateAccumGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.DWE_Helper;
import com.ralrevio.connector.conn.characteristics.GearSelectionHelper;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.BatteryPercentPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMMS_Packet;
import com.ralrevio.connector.packets.cpm_csc.cscm.CSCM_Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;
import com.ralrevio.connector.packets.hrm.HRM_Packet;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;

/**
 * Simulates an Sensor for testing 
 */
public class SIMDevice extends BaseDevice {
    
    @NonNull
    private final Logger log;

    @NonNull
    private final CharacteristicHelper.Observer helperObserver = new CharacteristicHelper.Observer() {
        
        @Override
        public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
            getObserver().onNewCapabilityDetected(SIMDevice.this, capabilityType);
        }

        @Override
        public boolean isConnected() {
            return SIMDevice.this.isConnected();
        }

        @Override
        public Capability getCurrentCapability(@NonNull Capability.CapabilityType capabilityType) {
            return SIMDevice.this.getCurrentCapability(capabilityType);
        }

        @NonNull
        @Override
        public ProductType getProductType() {
            return SIMDevice.this.getProductType();
        }
        
    };

    @NonNull
    private final RunPoller poller = RunPoller.main(100, "SIMDevice.Data", new Runnable() {

        @Override
        public void run() {
            final long pollCountMs = poller.getPollCountMs();
            // pollCountMs counts milliseconds of polling, so with 100 ms ticks every tenth tick,
            // e.g. 1000 or 2000, is a second tick. The CSC and cadence cases below run on every
            // tick and let their WheelSimulator decide when a revolution occurs.
            final boolean secondTick = (pollCountMs % 1000) == 0;
            final long elapsedMs = TimePeriod.upTimeElapsedMs(startTimeMs);

            // Reconciles the running flag with the poller: a mismatch in either direction is
            // handled instead of generating data on that tick, which is how disconnect takes
            // effect on the next tick.
            if (running && ! poller.isPolling()) {
                poller.start();
                notifyConnected();
            } else if (!running && poller.isPolling()) {
                poller.stop();
                notifyDisconnected();
            } else {
                long timeMs = System.currentTimeMillis();

                // Each case dereferences the helper that init creates for its product type, so
                // data generation depends on init having run first.
                ProductType productType = getConnectionParams().getProductType();

                simulateBattery(elapsedMs);

                switch (productType) {
                case GENERIC_HEARTRATE:
                    if (secondTick) {
                        simulateHeartRate(timeMs, elapsedMs);
                    }
                    break;
                case GENERIC_FOOTPOD:
                    if (secondTick) {
                        simulateRsc(pollCountMs, elapsedMs);
                    }
                    break;
                case WAHOO_BLUESC:
                    simulateCsc(pollCountMs, timeMs);
                    break;
                case GENERIC_BIKE_POWER:
                    if (secondTick) {
                        simulatePower(timeMs, elapsedMs);
                    }
                    // Only bike power devices whose name contains PWR-SPD-CAD get a CSC helper in
                    // init, so this check decides whether they also emit speed and cadence events.
                    if (cscHelper != null) {
                        simulateCsc(pollCountMs, timeMs);
                    }
                    break;
                case WAHOO_RPM:
                    simulateCadence(pollCountMs, timeMs);
                    break;
                case GENERIC_GEAR_SELECTION:
                case SHIMANO_DI2:
                    if (secondTick) {
                        simulateGear(elapsedMs);
                    }
                    break;
                case WAHOO_RPM_SPEED:
                    // No data beyond the battery packet is generated for this type, though init
                    // registers a CSC helper for it.
                    break;
                case WAHOO_RFLKT_PLUS:
                    if (secondTick) {
                        simulateDwe(timeMs, elapsedMs);
                    }
                    break;
                default:
                    // init's switch accepts the same nine product types and throws the same error
                    // for any other.
                    throw new AssertionError(productType + " not simulated yet");
                }
            }
        }
    });

    private final Handler handler = Handler.main("SIMDevice");

    private CPMM_Helper cpmHelper = null;

    private CSCM_Helper cscHelper = null;

    private DWE_Helper dweHelper = null;

    private HRM_Helper hrmHelper = null;

    private RSCM_Helper rscHelper = null;
    
    private GearSelectionHelper gearHelper = null;

    @NonNull
    private final Batt_Helper batteryHelper;

    @NonNull
    private final IValueGenerator heartRateGenerator = new SineWaveGenerator(100, 200, 60000);

    @NonNull
    private final IValueGenerator powerGenerator = new SineWaveGenerator(100, 230, 60000);

    @NonNull
    private final IValueGenerator pedalBalanceGenerator = new SineWaveGenerator(0, 100, 300000);

    @NonNull
    private final IValueGenerator dweTimeGenerator = new SineWaveGenerator(101025, 101625, 30000);

    @NonNull
    private final IValueGenerator cadenceGenerator = new SineWaveGenerator(40, 100, 120000);

    @NonNull
    private final IValueGenerator speedGenerator = new SineWaveGenerator(0, 2.3, 60000);

    @NonNull
    private final IValueGenerator dweSpeedGenerator = new SineWaveGenerator(20, 35, 600000);

    @NonNull
    private final IValueGenerator rearGearGenerator = new SineWaveGenerator(0, 9.99, 30000);

    @NonNull
    private final IValueGenerator frontGearGenerator = new SineWaveGenerator(0, 1.99, 20000);

    /**
     * The battery level falls from 100 by 2 per second of uptime since construction and stays at 2
     * from 49 s on, e.g. 40 at 30 s.
     */
    @NonNull
    private final IValueGenerator batteryGenerator = new LinearRamp(100, 2, -2);

    /**
     * Each simulator sweeps its rpm in a triangle between the bounds by the given step per
     * revolution: the wheel 40..60 by 2, the crank 240..360 by 5.
     */
    @NonNull
    private final WheelSimulator wheelSimulator = new WheelSimulator(40, 60, 2);

    @NonNull
    private final WheelSimulator crankSimulator = new WheelSimulator(240, 360, 5);
    
    /**
     * Sweeps 60 to 70 rpm by 1 per revolution and is used only for WAHOO_RPM products.
     */
    @NonNull
    private final WheelSimulator cadenceSimulator = new WheelSimulator(60, 70, 1);

    @NonNull
    private final RateAccumGenerator rateAccumGenerator = new RateAccumGenerator(
            new SineWaveGenerator(0, 12.5, 60000));

    /**
     * Uptime base for every generator's elapsedMs, so all waveforms and the battery ramp start at
     * construction, not at init.
     */
    private final long startTimeMs = TimePeriod.upTimeMs();

    private boolean running;

    public SIMDevice(@NonNull Context context, @NonNull ConnectionParams connectionParams, @NonNull Observer observer) {
        super(context, connectionParams, observer);

        log = new Logger("SIMDevice-" + connectionParams.getId());

        this.batteryHelper = new Batt_Helper(helperObserver);

        // Set before the poller starts, so the first tick does not see running false while polling
        // and stop at once.
        this.running = true;

        this.poller.start();
    }

    private void simulatePower(long timeMs, long elapsedMs) {
        // Power and pedal balance come from separate waveforms at the same elapsed time; the cast
        // truncates power to a whole number.
        int instantaneous_power = (int) powerGenerator.get(elapsedMs);
        CPMMS_Packet cpmm_packet = new CPMMS_Packet(timeMs, instantaneous_power);
        cpmm_packet.setPedalPowerBalance(true, (float) pedalBalanceGenerator.get(elapsedMs));
        log.v("SIMULATING", cpmm_packet);
        cpmHelper.processPacket(cpmm_packet);
    }

    private void simulateCsc(long pollCountMs, long timeMs) {
        Pair<Long, Long> wheelRevolutions = wheelSimulator.nextSample(pollCountMs);
        Pair<Long, Long> crankRevolutions = crankSimulator.nextSample(pollCountMs);

        // A packet is sent when either simulator fires; the one that did not fire leaves its count
        // and time null, so a tick with only a crank event sends the wheel fields as null.
        if ((wheelRevolutions != null) || (crankRevolutions != null)) {
            Integer wheelEventCount = null;
            Integer wheelEventTime = null;

            if (wheelRevolutions != null) {
                // The wheel count and time are narrowed to int, while the crank count below is
                // passed as a Long.
                wheelEventCount = wheelRevolutions.first.intValue();
                wheelEventTime = wheelRevolutions.second.intValue();
            }

            Long crankEventCount = null;
            Integer crankEventTime = null;

            if (crankRevolutions != null) {
                crankEventCount = crankRevolutions.first;
                crankEventTime = crankRevolutions.second.intValue();
            }

            CSCM_Packet cscm_packet = new CSCM_Packet(timeMs, wheelEventCount, wheelEventTime, crankEventCount,
                    crankEventTime);
            log.v("SIMULATING", cscm_packet);
            cscHelper.processPacket(cscm_packet);
        }
    }

    private void simulateCadence(long pollCountMs, long timeMs) {
        Pair<Long, Long> cadenceRevolutions = cadenceSimulator.nextSample(pollCountMs);

        if (cadenceRevolutions != null) {
            // The cadence simulator's count and time fill the packet's first count/time pair, and
            // the second pair is null.
            Integer crankEventCount = cadenceRevolutions.first.intValue();
            Integer crankEventTime = cadenceRevolutions.second.intValue();

            CSCM_Packet cscm_packet = new CSCM_Packet(timeMs, crankEventCount, crankEventTime, null,
                    null);
            log.v("SIMULATING", cscm_packet);
            cscHelper.processPacket(cscm_packet);
        }
    }

    private void simulateDwe(long timeMs, long elapsedMs) {

        double time = dweTimeGenerator.get(elapsedMs);
        double speed = dweSpeedGenerator.get(elapsedMs);

        DWE_Packet dwe_packet = new DWE_Packet(timeMs, time, speed);
        log.v("SIMULATING", dwe_packet);
        dweHelper.processPacket(dwe_packet);
    }

    private void simulateHeartRate(long timeMs, long elapsedMs) {
        double value = heartRateGenerator.get(elapsedMs);
        HRM_Packet hrmPacket = new HRM_Packet((int) value, timeMs);
        log.v("SIMULATING", hrmPacket);
        hrmHelper.processPacket(hrmPacket);
    }

    private void simulateGear(long elapsedMs) {
        int frontValue = (int) frontGearGenerator.get(elapsedMs);
        // The (int) casts truncate waveform values to gear indexes, e.g. 1.7 becomes front gear 1
        // of 2; the rear reports 10 gears.
        GearSelection.GearStatus frontGearStatus = new GearSelection.GearStatus(GearSelection.GearType.FRONT, frontValue, 2);
        
        int rearValue = (int) rearGearGenerator.get(elapsedMs);
        GearSelection.GearStatus rearGearStatus = new GearSelection.GearStatus(GearSelection.GearType.REAR, rearValue, 10);
        
        GearSelectionPacket gearSelectionPacket = new GearSelectionPacket(frontGearStatus, rearGearStatus);
        gearHelper.processPacket(gearSelectionPacket);
    }

    private void simulateBattery(long elapsedMs) {
        double value = batteryGenerator.get(elapsedMs);
        
        ProductType productType = getProductType();

        // Gear selection products report the battery as a percent packet and all others as a level
        // packet, both carrying the truncated ramp value.
        if ((productType == ProductType.GENERIC_GEAR_SELECTION) || productType == ProductType.SHIMANO_DI2){
            BatteryPercentPacket percentPacket = new BatteryPercentPacket((int)value);
            log.v("SIMULATING", percentPacket);
            batteryHelper.processPacket(percentPacket);
        } else {
            BatteryLevelPacket levelPacket = new BatteryLevelPacket((int)value);
            log.v("SIMULATING", levelPacket);
            batteryHelper.processPacket(levelPacket);
        }
    }
    
    private void simulateRsc(final long pollCountMs, long elapsedMs) {
        int cadence = (int) cadenceGenerator.get(elapsedMs);
        
        // Advances the stride accumulator to this elapsed time before its rate and running total
        // are read for the packet.
        rateAccumGenerator.next(elapsedMs);

        float stride_rate_eps = (float) rateAccumGenerator.getRateEps();
        int stride_count = (int) rateAccumGenerator.getTotalEvents();
        
        float speed = (float) speedGenerator.get(elapsedMs);

        RSCM_Packet rscm_packet = new RSCM_Packet(cadence, stride_count, stride_rate_eps, speed, true);

        log.v("SIMULATING", rscm_packet);
        rscHelper.processPacket(rscm_packet);
    }

    /**
     * Posts CONNECTING, registers the battery helper for every type, then creates the product's
     * data helper; helper fields that a type's case does not create stay null.
     */
    @Override
    public void init() {
        // start connecting
        notifyConnecting();

        registerHelper(this.batteryHelper);

        ConnectionParams connectionParams = getConnectionParams();

        ProductType productType = connectionParams.getProductType();

        switch (productType) {
        case GENERIC_BIKE_POWER:
            this.cpmHelper = new CPMM_Helper(helperObserver);
            registerHelper(this.cpmHelper);

            if (connectionParams.getName().contains("PWR-SPD-CAD")) {
                this.cscHelper = new CSCM_Helper(helperObserver);
                registerHelper(this.cscHelper);
            }
            break;
        case WAHOO_BLUESC:
            this.cscHelper = new CSCM_Helper(helperObserver);
            registerHelper(this.cscHelper);
            break;
        case WAHOO_RPM:
            this.cscHelper = new CSCM_Helper(helperObserver);
            registerHelper(this.cscHelper);
            break;
        case GENERIC_GEAR_SELECTION:
        case SHIMANO_DI2:
            this.gearHelper = new GearSelectionHelper(helperObserver);
            registerHelper(this.gearHelper);
            break;
        case WAHOO_RPM_SPEED:
            this.cscHelper = new CSCM_Helper(helperObserver);
            registerHelper(this.cscHelper);
            break;
        case GENERIC_HEARTRATE:
            this.hrmHelper = new HRM_Helper(helperObserver);
            registerHelper(this.hrmHelper);
            break;
        case GENERIC_FOOTPOD:
            this.rscHelper = new RSCM_Helper(helperObserver);
            registerHelper(this.rscHelper);
            break;
        case WAHOO_RFLKT_PLUS:
            this.dweHelper = new DWE_Helper(getContext(), helperObserver);
            registerHelper(this.dweHelper);
            break;
        default:
            throw new AssertionError(productType + " not simulated yet");
        }
        // The poller already runs from construction, so its start branch never reports this.
        notifyConnected();
    }

    /**
     * Only clears the flag and posts DISCONNECTING; the poller's next tick sees running false
     * while polling, stops itself and posts DISCONNECTED.
     */
    @Override
    public void disconnect() {
        this.running = false;
        notifyDisconnecting();
    }
    
    @NonNull
    @Override
    protected Logger L() {
        return this.log;
    }

    @Override
    public String getName() {
        return getConnectionParams().getName();
    }

    @Override
    public int getRssi() {
        // A fixed signal strength is reported for every simulated device.
        return -55;
    }

    @Override
    @NonNull
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // Follows the poller, not the running flag, so between disconnect and the next tick this
        // still reports CONNECTED while isConnected already returns false.
        return poller.isPolling() ?  HardwareConnectorEnums.SensorConnectionState.CONNECTED : HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
    }

    protected boolean isConnected() {
        return this.running;
    }

    private void notifyConnected() {
        // Observer callbacks are posted to the handler rather than called directly, so they run
        // later through the handler and not inside init, disconnect or a tick.
        handler.post(new Runnable() {

            @Override
            public void run() {
                getObserver().onDeviceConnectionStateChanged(SIMDevice.this, HardwareConnectorEnums.SensorConnectionState.CONNECTED);
            }

        });
    }

    private void notifyConnecting() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                getObserver().onDeviceConnectionStateChanged(SIMDevice.this, HardwareConnectorEnums.SensorConnectionState.CONNECTING);
            }

        });
    }

    private void notifyDisconnected() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                getObserver().onDeviceConnectionStateChanged(SIMDevice.this, HardwareConnectorEnums.SensorConnectionState.DISCONNECTED);
            }

        });
    }

    private void notifyDisconnecting() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                getObserver().onDeviceConnectionStateChanged(SIMDevice.this, HardwareConnectorEnums.SensorConnectionState.DISCONNECTING);
            }

        });
    }

    /**
     * Produces a straight line from start at ratePerSecond and clamps it at limit on the side it
     * moves toward: with start 100, limit 2 and rate -2, an offset of 60000 ms gives -20, which is
     * clamped to 2.
     */
    private static class LinearRamp implements IValueGenerator {

        final double start;

        final double limit;

        final double ratePerSecond;

        public LinearRamp(double start, double limit, double ratePerSecond) {
            this.start = start;
            this.limit = limit;
            this.ratePerSecond = ratePerSecond;
        }

        @Override
        public double get(double milliSecondsOffset) {
            double value = start + ((ratePerSecond * milliSecondsOffset) / 1000);

            if (ratePerSecond < 0) {
                if (value < limit) {
                    value = limit;
                }
            } else {
                if (value > limit) {
                    value = limit;
                }
            }

            return value;
        }

    }

    private static class TriangleWave {

        final double minValue;

        final double maxValue;

        final double step;

        double value;

        boolean rising;

        public TriangleWave(final double minValue, final double maxValue, final double step) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.step = step;
            this.value = minValue;
            this.rising = true;
        }

        /**
         * Moves one step in the current direction. A step that would cross a bound is replaced by
         * a step back and the direction flips, so values stay within the bounds. With 40, 60, 2
         * the values are 42, 44 ... 60, then 58 ... 40, then 42.
         */
        public double next() {
            double val;

            if (rising) {
                val = this.value + step;

                if (val > maxValue) {
                    val = this.value - step;
                    rising = false;
                }
            } else {
                val = this.value - step;

                if (val < minValue) {
                    val = this.value + step;
                    rising = true;
                }
            }

            this.value = val;
            return this.value;
        }
    }

    private static class WheelSimulator {

        final TriangleWave cadenceWave;

        long eventCount = 0;

        /**
         * -1 marks that no poll time has been seen yet.
         */
        long nextEventTime = -1;

        double rollingTime = 0;

        Pair<Long, Long> lastSample;

        WheelSimulator(double minRpm, double maxRpm, double cadenceStepRpm) {
            this.cadenceWave = new TriangleWave(minRpm, maxRpm, cadenceStepRpm);
        }

        /**
         * Emits at most one revolution per call. The first call anchors the schedule to its poll
         * time and fires at once with sample (0, 0); each firing returns the count and rolling
         * time before this revolution, then advances both. At 42 rpm a revolution lasts 1428.57
         * ms, so the next event comes 1428 ms later (the compound assignment truncates to long)
         * and the time grows by 1462.86 units of 1/1024 s.
         */
        public Pair<Long, Long> nextSample(long pollCountMs) {
            Pair<Long, Long> sample = null;

            if (nextEventTime == -1) {
                nextEventTime = pollCountMs;
            }

            if (pollCountMs >= nextEventTime) {
                double cadenceRPM = cadenceWave.next();
                double msPerRevolution = (1.0 / cadenceRPM) * 60 * 1000;
                sample = new Pair<Long, Long>(eventCount, Math.round(rollingTime));
                ++eventCount;
                nextEventTime += msPerRevolution;

                // event time in 1/1024 s units
                rollingTime += (msPerRevolution * 1024d) / 1000d;
            }

            // Null on calls where no revolution is due.
            lastSample = sample;
            return lastSample;
        }

    }
   
}
