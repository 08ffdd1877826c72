/*
 * Maps a product type to the set of capability types it offers. getCapabilities is the only entry
 * point. On the first request for a type it takes the fixed list from lookupCapabilityTypes,
 * copies it into a set, removes capabilities whose feature flags are off and caches the result.
 * Later requests for the same type return the cached set. The cache is the only shared state, and
 * every read and write of it happens inside the one synchronized method.
 */
package com.ralrevio.connector.conn.connections.params;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.util.Features;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class BTLEProductCapabilityLookup {

    /**
     * Keyed by product type. It holds one set per type once that type has been requested, empty
     * sets included. The shown code never clears it, so entries last for the life of the process.
     */
    private static final Map<ProductType, Collection<CapabilityType>> capabilityCache = new HashMap<>();

    /**
     * Synchronized on the class so the get-then-put on the plain HashMap cannot interleave between
     * threads, and two callers asking for the same new type get the same set instance. The caller
     * receives the cached set itself, not a copy, so any change made to it shows up in every later
     * result for that type. A null product type is never cached: the map lookup returns null, and
     * the switch in lookupCapabilityTypes then throws NullPointerException.
     */
    @NonNull
    public static synchronized Collection<CapabilityType> getCapabilities(ProductType productType) {
        Collection<CapabilityType> capabilities = capabilityCache.get(productType);

        // Only a missing entry triggers a lookup. An empty set is not null, so types with no
        // capabilities are cached like any other.
        if (capabilities == null) {
            // Copying into a HashSet gives a collection that allows removal, which the fixed-size
            // list from Arrays.asList would reject with UnsupportedOperationException. The copy
            // also drops duplicates and order.
            capabilities = new HashSet<>(
                    Arrays.asList(lookupCapabilityTypes(productType)));

            // Feature flags are read only here, on the first lookup for each type, so toggling a
            // flag later leaves sets already cached unchanged. Removing a capability the set lacks
            // does nothing. Example: WAHOO_TICKR_X lists 14 capabilities; with this flag off it is
            // cached with 13, and with all three flags off with 11.
            if (!Features.isEnabled(Features.Type.CAPABILITY_ACTIVITY_CONTROL)) {
                capabilities.remove(CapabilityType.ActivityControl);
            }

            if (!Features.isEnabled(Features.Type.CAPABILITY_ACTIVITY_DOWNLOAD)) {
                capabilities.remove(CapabilityType.ActivityDownload);
            }

            // WAHOO_TICKR_RUN lists RunCalibration but neither activity capability, so with this
            // flag off its 15 entries become 14, and the other two flags make no difference to it.
            if (!Features.isEnabled(Features.Type.CAPABILITY_RUN_CALIBRATION)) {
                capabilities.remove(CapabilityType.RunCalibration);
            }


            capabilityCache.put(productType, capabilities);
        }

        return capabilities;
    }

    /**
     * Builds a new array on each call from a switch with no default branch. Several product types
     * share one result by falling through to the same return, and no case returns null.
     */
    @NonNull
    private static CapabilityType[] lookupCapabilityTypes(@NonNull ProductType productType) {

        switch (productType) {

            // Every type from here down to the first return falls through to an empty array, so
            // getCapabilities caches an empty set for each of them.
            case ANCS:
            case CASIO_STB1000:
            case CYCLEOPS_POWERCAL:
            case CYCLEOPS_POWERTAP:
            case MIO_GLOBAL_ALPHA:
            case POWER_BEAM_PRO_BT:
            case PEAR_HRM:
            case SPREE_FITNESS_MONITOR:

            case NORDIC_DFU_MODE:
            case GENERIC_BIKE_CADENCE:
            case GENERIC_BIKE_SPEED:
            case WAHOO_BOLT:
            case WAHOO_BOLT_MINI:

            case SHIMANO_DI2:
            case GENERIC_GEAR_SELECTION:
            case GENERIC_MUSCLE_OXYGEN:
            case CATEYE_CSC:
            case WAHOO_BALANCE:
                return new CapabilityType[]{};

            // These product types all fall through to a result holding only Heartrate.
            case CATEYE_HR:

            case MI_COACH_HRM:
            case BEETS_BLU:
            case Viiiiva4iiii:
            case SCOSCHE_HRM:
            case POLAR_RUN:
            case GENERIC_HEARTRATE:
            case SLEEP_RATE_HR:
            case SMART_EASE_HR:
                return new CapabilityType[]{CapabilityType.Heartrate};

            case WAHOO_BLUEHR:
                return new CapabilityType[]{
                        CapabilityType.FirmwareVersion,
                        CapabilityType.Heartrate,
                };

            case WAHOO_TICKR:
                return new CapabilityType[]{
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.Heartrate,
                };


            // Includes ActivityDownload, ActivityControl and RunCalibration, all three of the
            // capabilities that getCapabilities can remove by feature flag.
            case WAHOO_TICKR_X:
                return new CapabilityType[]{
                        CapabilityType.ActivityDownload,
                        CapabilityType.ActivityControl,
                        CapabilityType.CrankRevs,
                        CapabilityType.DeviceTap,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.Heartrate,
                        CapabilityType.RunCalibration,
                        CapabilityType.RunDistance,
                        CapabilityType.RunMotion,
                        CapabilityType.RunSmoothness,
                        CapabilityType.RunSpeed,
                        CapabilityType.RunStepRate,
                        CapabilityType.RunStride,
                };

            case WAHOO_TICKR_RUN:
                return new CapabilityType[]{
                        CapabilityType.Battery,
                        CapabilityType.Connection,
                        CapabilityType.DeviceInfo,
                        CapabilityType.DeviceTap,
                        CapabilityType.FirmwareDebug,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.Heartrate,
                        CapabilityType.RunCalibration,
                        CapabilityType.RunDistance,
                        CapabilityType.RunMotion,
                        CapabilityType.RunSmoothness,
                        CapabilityType.RunSpeed,
                        CapabilityType.RunStepRate,
                        CapabilityType.RunStride,
                };

            case WAHOO_BLUESC:
                return new CapabilityType[]{
                        CapabilityType.CrankRevs,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.WheelRevs,
                };

            case WAHOO_KICKR:
                return new CapabilityType[]{
                        CapabilityType.BikePower,
                        CapabilityType.BikeTorque,
                        CapabilityType.BikeTrainer,
                        CapabilityType.Battery,
                        CapabilityType.Connection,
                        CapabilityType.DeviceInfo,
                        CapabilityType.FirmwareDebug,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.Kickr,
                        CapabilityType.SpinDown,
                        CapabilityType.WheelRevs,
                };

            // The same twelve capabilities as WAHOO_KICKR plus SpinDownAdvanced, thirteen in all.
            case WAHOO_KICKR_SNAP:
                return new CapabilityType[]{
                        CapabilityType.BikePower,
                        CapabilityType.BikeTorque,
                        CapabilityType.BikeTrainer,
                        CapabilityType.Battery,
                        CapabilityType.Connection,
                        CapabilityType.DeviceInfo,
                        CapabilityType.FirmwareDebug,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.Kickr,
                        CapabilityType.SpinDown,
                        CapabilityType.SpinDownAdvanced,
                        CapabilityType.WheelRevs,
                };

            case WAHOO_RPM:
                return new CapabilityType[]{
                        CapabilityType.CrankRevs,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                };

            case WAHOO_RFLKT:
                return new CapabilityType[]{
                        CapabilityType.ConfirmConnection,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.Rflkt,
                };

            // The four WAHOO_RFLKT capabilities plus four more, eight in all.
            case WAHOO_RFLKT_PLUS:
                return new CapabilityType[]{
                        CapabilityType.ConfirmConnection,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.Rflkt,
                        CapabilityType.PressureCapability,
                        CapabilityType.TemperatureCapability,
                        CapabilityType.Environment,
                        CapabilityType.Elevation,
                };

            case STAGES_POWER:
                return new CapabilityType[]{
                        CapabilityType.BikePower,
                        CapabilityType.CrankRevs,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                };

            case GENERIC_BIKE_POWER:
                return new CapabilityType[]{
                        CapabilityType.BikePower,
                };

            case GENERIC_BIKE_SPEED_CADENCE:
                return new CapabilityType[]{
                        CapabilityType.CrankRevs,
                        CapabilityType.WheelRevs,
                };

            case POLAR_LOOK_KEO:
                return new CapabilityType[]{
                        CapabilityType.CrankRevs,
                        CapabilityType.BikePower,
                };

            case GENERIC_FOOTPOD:
                return new CapabilityType[]{
                        CapabilityType.RunDistance,
                        CapabilityType.RunSpeed,
                        CapabilityType.RunStepRate,
                        CapabilityType.RunSteps,
                        CapabilityType.RunStride,
                };

            case GENERIC_FITNESS_EQUIPMENT:
                return new CapabilityType[]{
                        CapabilityType.Connection,
                        CapabilityType.DeviceInfo,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.FEType,
                        CapabilityType.FEProgramName,
                        CapabilityType.FEState,
                        CapabilityType.FEStateName,
                        CapabilityType.FESensorInput,
                        CapabilityType.FEMeasurement,
                        CapabilityType.FEUserDataControlPoint,
                        CapabilityType.Heartrate,
                };

            // Shared by three product types; unlike the two RFLKT cases, this list has no firmware
            // capabilities.
            case TIMEX_M054:
            case MAGELLAN_BOISE:
            case MAGELLAN_ECHO:
                return new CapabilityType[]{
                        CapabilityType.ConfirmConnection,
                        CapabilityType.Rflkt,
                };

            case TACX_SATORI:
                return new CapabilityType[]{
                        CapabilityType.Battery,
                        CapabilityType.BikePedalPowerBalance,
                        CapabilityType.BikePedalPowerContribution,
                        CapabilityType.BikePower,
                        CapabilityType.BikeTorque,
                        CapabilityType.Connection,
                        CapabilityType.CrankRevs,
                        CapabilityType.DeviceInfo,
                        CapabilityType.WheelRevs,
                };

            // These types also return an empty array, so they behave exactly like the group at the
            // top of the switch.
            case INTERNAL_GPS:
            case INTERNAL_BAROMETER:
            case INTERNAL_TEMPERATURE:
            case INTERNAL_ACCELEROMETER:
                return new CapabilityType[]{
                };

            case WAHOO_RPM_SPEED:
                return new CapabilityType[]{
                        CapabilityType.WheelRevs,
                        CapabilityType.FirmwareUpgrade,
                        CapabilityType.FirmwareVersion,
                };

            case SCOSCHE_SPEED_CADENCE:
                return new CapabilityType[]{
                        CapabilityType.CrankRevs,
                        CapabilityType.WheelRevs,
                };

            // The left and right variants return identical lists. After the copy into a HashSet,
            // callers see only membership, not order.
            case POWERTAP_P1_LEFT:
                return new CapabilityType[]{
                        CapabilityType.BikePower,
                        CapabilityType.CrankRevs,
                };

            case POWERTAP_P1_RIGHT:
                return new CapabilityType[]{
                        CapabilityType.BikePower,
                        CapabilityType.CrankRevs,
                };

            case KINETIC_IN_RIDE:
                return new CapabilityType[]{
                        CapabilityType.BikePower,
                        CapabilityType.BikeTorque,
                        CapabilityType.CrankRevs,
                        CapabilityType.SpinDown,
                        CapabilityType.WheelRevs,
                };
        }

        // Reached only for a constant that no case names, since every case returns. The throw also
        // lets the method compile without a final return. AssertionError is an Error, so catch
        // (Exception) blocks in callers do not stop it.
        throw new AssertionError("Unexpected enum constant " + productType);
    }

}
