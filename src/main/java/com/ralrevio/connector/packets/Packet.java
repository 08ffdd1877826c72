/*
 * Decodes raw bytes read from a BTLE characteristic into typed packet objects, and serves as the
 * common base for those objects. Each instance holds a Type tag and a creation time kept both as
 * epoch milliseconds and as a TimeInstant. Callers pass a characteristic type and its bytes to
 * create, which builds one Decoder over the bytes and dispatches on the characteristic to a
 * subclass constructor or a static factory. Cycling power measurement data must go through
 * create_CPMM_Packet instead, because create throws an AssertionError for that characteristic.
 * Both factories return null, after logging the bytes as hex, when the data is empty, the
 * characteristic is not handled, or decoding throws an Exception.
 */
package com.ralrevio.connector.packets;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.LevelStatePacket;
import com.ralrevio.connector.packets.batt.PowerStatePacket;
import com.ralrevio.connector.packets.bolt.cfg.BCfgPacket;
import com.ralrevio.connector.packets.bolt.fit.BFitPacket;
import com.ralrevio.connector.packets.bolt.notif.BNotifPacket;
import com.ralrevio.connector.packets.bolt.sensors.BSensorPacket;
import com.ralrevio.connector.packets.bolt.share.BSharePacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiPacket;
import com.ralrevio.connector.packets.bolt.workout.BWorkoutPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPW_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmf.CPMCPF_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMMS_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMMW_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPS_Packet;
import com.ralrevio.connector.packets.cpm_csc.cscm.CSCM_Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;
import com.ralrevio.connector.packets.device.ManufacturerNamePacket;
import com.ralrevio.connector.packets.device.ModelNumberPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.packets.device.SoftwareRevisionPacket;
import com.ralrevio.connector.packets.device.SystemIdPacket;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;
import com.ralrevio.connector.packets.fd.FD_Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.general.AppearencePacket;
import com.ralrevio.connector.packets.general.DeviceNamePacket;
import com.ralrevio.connector.packets.general.PeriphPrefConnParamPacket;
import com.ralrevio.connector.packets.general.SensorLocationPacket;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;
import com.ralrevio.connector.packets.gymconn.GCProgramNamePacket;
import com.ralrevio.connector.packets.gymconn.GCStateNamePacket;
import com.ralrevio.connector.packets.gymconn.GCStatePacket;
import com.ralrevio.connector.packets.gymconn.GCTypePacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCP_Packet;
import com.ralrevio.connector.packets.hrm.HRM_Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;
import com.ralrevio.connector.packets.txcp.TXCP_Packet;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.packets.wccp.WCCP_Packet;
import com.ralrevio.connector.packets.weight.WeightScaleControlPointPacket;
import com.ralrevio.connector.util.Convert;

/**
 * Base class representing a protocol packet.
 */
public abstract class Packet {
    /**
     * One logger shared by every instance and by both static factories, so each decode failure is
     * reported under the same "Packet" tag.
     */
    @NonNull
    private static final Logger logger = new Logger("Packet");

    /**
     * Set once in the constructor and never changed; getType returns it and isType compares
     * against it by identity.
     */
    @NonNull
    private final Type type;

    /**
     * Epoch milliseconds: either read from System.currentTimeMillis at construction or supplied by
     * the caller through the second constructor.
     */
    private final long timeMs;

    /**
     * Derived from timeMs in each constructor, so getTime and getTimeMs always describe the same
     * instant.
     */
    @NonNull
    private final TimeInstant time;

    /**
     * Stamps the packet with the current wall-clock time, reading the clock only once.
     */
    protected Packet(@NonNull Type type) {
        this.type = type;
        this.timeMs = System.currentTimeMillis();
        // Converts the stored field instead of reading the clock a second time, so the two time
        // fields cannot drift apart by even one millisecond.
        this.time = TimeInstant.fromMs(timeMs);
    }

    /**
     * Stamps the packet with a time chosen by the caller instead of the current clock; the value
     * is stored exactly as given, so 1500 gives getTimeMs() == 1500.
     */
    protected Packet(@NonNull Type type, long timsMs) {
        this.type = type;
        this.timeMs = timsMs;
        // The field has already been assigned from the parameter at this point, so the TimeInstant
        // is built from the caller's value.
        this.time = TimeInstant.fromMs(timeMs);
    }

    /**
     * Returns the instance built at construction, so repeated calls give the same object.
     */
    @NonNull
    public TimeInstant getTime() {
        return time;
    }

    /**
     * Same instant as getTime, as raw epoch milliseconds.
     */
    public long getTimeMs() {
        return timeMs;
    }

    /**
     * @return The type of this packet.
     */
    @NonNull
    public Type getType() {
        return type;
    }

    /**
     * Enum constants are singletons, so == is an exact match. Passing null returns false, because
     * the stored type is never null.
     */
    public boolean isType(@NonNull Type type) {
        return getType() == type;
    }

    /**
     * Creates the CPMM_Packet from the given byte array.
     *
     * @param data Data bytes that make up the packet.
     */
    @Nullable
    public static CPMM_Packet create_CPMM_Packet(@NonNull byte[] data, boolean useLegacyCpmmDecoding) {
        // Separate entry point for power-meter measurements; the flag selects the decoder instead
        // of the characteristic type. For example, a four-byte array with useLegacyCpmmDecoding
        // true yields a CPMMW_Packet, while the same bytes with false yield a CPMMS_Packet. The
        // result is null on empty input or on any Exception thrown while decoding.
        CPMM_Packet packet = null;

        // An empty array is only logged and leaves packet null. Nothing here checks for null, so
        // callers must supply an array, as the NonNull annotation requires.
        if (data.length == 0) {
            logger.e("create_CPMM_Packet CYC_POWER_METER_MEASUREMENT empty data");
        } else {
            // A fresh Decoder over the whole array is handed to whichever packet constructor the
            // flag selects.
            Decoder decoder = new Decoder(data);

            try {
                // Both branches produce a CPMM_Packet, so the return type does not depend on the
                // flag.
                packet = useLegacyCpmmDecoding ? new CPMMW_Packet(decoder) : new CPMMS_Packet(decoder);
            } catch (Exception e) {
                // Logs the exception message together with the full input as hex, so the failing
                // bytes can be seen; packet stays null and is returned as such.
                logger.e("create_CPMM_Packet", e.getMessage(), Convert.bytesToHexString(data));
                // Also prints the stack trace, because the message alone does not show where in
                // the decoder the failure happened.
                e.printStackTrace();
            }
        }

        return packet;
    }

    /**
     * Maps one characteristic's bytes to a packet. Every outcome is one of three kinds: a decoded
     * packet, null (empty or null data, an unsupported or ignored characteristic, or an Exception
     * during decoding), or an AssertionError thrown to the caller.
     */
    @Nullable
    public static Packet create(@NonNull BTLECharacteristic.Type characteristicType, byte[] data) {

        // Starts as null and is assigned only by the cases that decode, so every other path
        // returns null.
        Packet packet = null;

        // Null and empty data are treated the same way: logged, then null is returned without
        // building a Decoder.
        if (data == null || data.length == 0) {
            logger.e("create", characteristicType, "empty data");
        } else {
            // One Decoder is created up front for all cases. Cases that take the raw array instead
            // simply leave it unused.
            Decoder decoder = new Decoder(data);

            try {
                // Cases call either a constructor or a static create/decode method of the packet
                // class, and each decoding case ends with break so that only one packet is built.
                switch (characteristicType) {
                    // Characteristics that are recognised but have no decoder here fall through to
                    // a single log call and return null.
                    case ALERT_NOTIFICATION_CONTROL_POINT:
                    case BLOOD_GLUCOSE_FEATURE:
                    case BLOOD_GLUCOSE_MEASUREMENT:
                    case BLOOD_GLUCOSE_MEASUREMENT_CONTEXT:
                    case BLOOD_GLUCOSE_RECORD_ACCESS_CONTROL_POINT:
                    case BLOOD_PRESSURE_FEATURE:
                    case BLOOD_PRESSURE_INTERMEDIATE_CUFF_PRESSURE:
                    case BLOOD_PRESSURE_MEASUREMENT:
                    case CURRENT_TIME:
                    case CYC_SPEED_CADENCE_CONTROL_POINT:
                    case CYC_SPEED_CADENCE_FEATURE:
                    case CYC_SPEED_CADENCE_WAHOO_CONTROL_POINT:
                    case DEVICE_PNP_ID:
                    case DEVICE_REGULATORY_CERT_DATA_LIST:
                    case DISPLAY_WAHOO_SERIAL_TRANSFER_CONTROL_POINT:
                    case ENVIRONMENTAL_PRESSURE:
                    case ENVIRONMENTAL_TEMPERATURE:
                    case GENERAL_PERIPHERAL_PRIVACY_FLAG:
                    case GENERAL_RECONNECTION_ADDRESS:
                    case GENERIC_SERVICE_CHANGED:
                    case HEARTRATE_BODY_SENSOR_LOCATION:
                    case LINKLOSS_ALERT_LEVEL:
                    case LOCAL_TIME_INFORMATION:
                    case NEW_ALERT:
                    case NORDIC_DFU_PACKET:
                    case WAHOO_DFU_PACKET:
                    case WAHOO_DFU_STATUS_REPORT:
                    case WAHOO_DFU_REVISION:
                    case RUN_SPEED_CADENCE_FEATURE:
                    case RUN_SPEED_CADENCE_WAHOO_TREADMILL_CONTROL_POINT:
                    case SCALE_MEASUREMENT:
                    case SUPPORTED_NEW_ALERT_CATEGORY:
                    case SUPPORTED_UNREAD_ALERT_CATEGORY:
                    case THERMOMETER_INTERMEDIATE_TEMP:
                    case THERMOMETER_MEASUREMENT:
                    case THERMOMETER_MEASUREMENT_INTERVAL:
                    case THERMOMETER_TYPE:
                    case TICKRX_MOTION_ANALYSIS:
                    case TX_POWER_LEVEL:
                    case TICKRX_CONTROL_POINT_LEGACY:
                    case CYC_POWER_METER_MEASUREMENT_DEPRECATED:
                        // Logged as an error so that an unsupported characteristic shows up in the
                        // log instead of disappearing silently.
                        logger.e("create packet not supported", characteristicType);
                        break;

                    case GENERAL_APPEARANCE:
                        packet = new AppearencePacket(decoder);
                        break;

                    case WAHOO_CONNECTION_CONTROL_POINT:
                        packet = WCCP_Packet.create(decoder);
                        break;

                    case BATTERY_LEVEL:
                        packet = new BatteryLevelPacket(decoder);
                        break;

                    case CYC_POWER_METER_CONTROL_POINT:
                        packet = CPMCPS_Packet.create(decoder);
                        break;

                    case CYC_POWER_METER_FEATURE:
                        packet = new CPMCPF_Packet(decoder);
                        break;

                    case CYC_POWER_METER_MEASUREMENT:
                        // AssertionError is an Error, not an Exception, so the catch below does
                        // not stop it and it reaches the caller. Power-measurement bytes must be
                        // decoded with create_CPMM_Packet, which takes the legacy/standard flag.
                        throw new AssertionError("Wrong function, use create_CPMM_Packet");

                    case CYC_SPEED_CADENCE_MEASUREMENT:
                        packet = new CSCM_Packet(decoder);
                        break;

                    case DATA_TRANSFER_CONTROL_POINT:
                        packet = DTCP_Packet.create(decoder);
                        break;

                    case GENERAL_DEVICE_NAME:
                        packet = new DeviceNamePacket(decoder);
                        break;

                    case DISPLAY_CONTROL_POINT:
                        packet = DCP_Packet.create(decoder);
                        break;

                    case FIRMWARE_CONTROL_POINT:
                        packet = FCP_Packet.create(decoder);
                        break;

                    case DEVICE_FIRMWARE_REV:
                        packet = new FirmwareRevisionPacket(decoder);
                        break;

                    case DEVICE_HARDWARE_REV:
                        packet = new HardwareRevisionPacket(decoder);
                        break;

                    case HEARTRATE_MEASUREMENT:
                        // Takes the raw byte array instead of the shared Decoder.
                        packet = new HRM_Packet(data);
                        break;

                    case BATTERY_LEVEL_STATE:
                        packet = new LevelStatePacket(decoder);
                        break;

                    case DEVICE_MANUFACTURER_NAME:
                        packet = new ManufacturerNamePacket(decoder);
                        break;

                    case DEVICE_MODEL_NUMBER:
                        packet = new ModelNumberPacket(decoder);
                        break;

                    case BATTERY_POWER_STATE:
                        packet = new PowerStatePacket(decoder);
                        break;

                    case DEVICE_SERIAL_NUMBER:
                        packet = new SerialNumberPacket(decoder);
                        break;

                    case DEVICE_SOFTWARE_REV:
                        packet = new SoftwareRevisionPacket(decoder);
                        break;

                    case DEVICE_SYSTEM_ID:
                        packet = new SystemIdPacket(decoder);
                        break;

                    case CYC_POWER_METER_WAHOO_CONTROL_POINT:
                        // Uses a static decode method instead of a constructor, like
                        // SensorLocationPacket and PeriphPrefConnParamPacket below.
                        packet = CPMCPW_Packet.decode(decoder);
                        break;

                    case FIRMWARE_DEBUG:
                        packet = new FD_Packet(decoder);
                        break;

                    case SENSOR_LOCATION:
                        packet = SensorLocationPacket.decode(decoder);
                        break;
                    case GENERAL_PERIPHERAL_PREF_CONN_PARAMS:
                        packet = PeriphPrefConnParamPacket.decode(decoder);
                        break;

                    case SCALE_CONTROL_POINT:
                        packet = new WeightScaleControlPointPacket(decoder);
                        break;

                    case NORDIC_DFU_CONTROL_POINT:
                        packet = DFUCP_Packet.create(decoder);
                        break;

                    case WAHOO_DFU_CONTROL_POINT:
                        packet = DFU4CP_Packet.create(decoder);
                        break;

                    case RUN_SPEED_CADENCE_MEASUREMENT:
                        // Like HRM_Packet, takes the raw byte array instead of the shared Decoder.
                        packet = new RSCM_Packet(data);
                        break;

                    case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
                        packet = new TXMAC_Packet(decoder);
                        break;

                    case MOTION_ANALYSIS_MEASUREMENT:
                        packet = new MAM_Packet(decoder);
                        break;

                    case DISPLAY_WAHOO_ENVIRONMENTAL:
                        packet = new DWE_Packet(decoder);
                        break;

                    case TICKRX_CONTROL_POINT:
                        packet = TXCP_Packet.create(decoder);
                        break;

                    case BOLT_WIFI:
                        // Each characteristic in this group is decoded through the static create
                        // method of its packet class.
                        packet = BWifiPacket.create(decoder);
                        break;

                    case BOLT_SENSOR:
                        packet = BSensorPacket.create(decoder);
                        break;

                    case BOLT_CFG:
                        packet = BCfgPacket.create(decoder);
                        break;

                    case BOLT_SHARE:
                        packet = BSharePacket.create(decoder);
                        break;

                    case BOLT_WORKOUT:
                        packet = BWorkoutPacket.create(decoder);
                        break;

                    case BOLT_FIT:
                        packet = BFitPacket.create(decoder);
                        break;

                    case BOLT_NOTIF:
                        packet = BNotifPacket.create(decoder);
                        break;

                    case GYMCONN_FE_MEASUREMENT:
                        // The GYMCONN_FE group mixes constructors and static create methods,
                        // depending on the packet class.
                        packet = new GCMeasurementPacket(decoder);
                        break;

                    case GYMCONN_FE_TYPE:
                        packet = GCTypePacket.create(decoder);
                        break;

                    case GYMCONN_FE_STATE_NAME:
                        packet = new GCStateNamePacket(decoder);
                        break;

                    case GYMCONN_FE_STATE:
                        packet = new GCStatePacket(decoder);
                        break;

                    case GYMCONN_FE_PROGRAM_NAME:
                        packet = new GCProgramNamePacket(decoder);
                        break;

                    case GYMCONN_FE_USER_DATA_CONTROL_POINT:
                        packet = GCUDCP_Packet.create(decoder);
                        break;

                    case GYMCONN_FE_SENSOR_MEASUREMENT_INPUT:
                        // Handled like the unsupported list at the top of the switch: logged, and
                        // null is returned.
                        logger.e("create packet not supported", characteristicType);
                        break;

                    // These three characteristics are dropped without any log entry, unlike the
                    // unsupported cases, and create returns null for them.
                    case ANCS_CP:
                    case ANCS_DATA:
                    case ANCS_HEADER:
                        // ignore
                        break;

                    // Any constant that has no case here throws an AssertionError, which escapes
                    // the catch. A constant added to BTLECharacteristic.Type therefore makes
                    // create throw until it is given a case.
                    default:
                        throw new AssertionError(characteristicType.name());
                }

            } catch (Exception e) {
                // Catches only Exceptions thrown by the decoders, not the AssertionErrors above.
                // The message and the full input as hex are logged, and packet stays null.
                logger.e("create", characteristicType, e.getMessage(), Convert.bytesToHexString(data));
                // The stack trace is printed as well, because the logged message does not show
                // which decoder failed.
                e.printStackTrace();
            }
        }

        // Returns null on every path that did not assign a packet.
        return packet;
    }

    /**
     * Enum of packet types.
     */
    public enum Type {
        /**
         * Tags that identify the concrete kind of a packet; getType returns one and isType
         * compares against one. Declaration order fixes ordinal() and the order of values(), so
         * new constants added at the end leave the ordinals of existing ones unchanged.
         */
        AppearencePacket,
        BatteryLevelPacket,
        /**
         * CPMM_StandardPacket and CPMM_WahooPacket are separate tags, so isType tells apart
         * packets built by the two branches of create_CPMM_Packet, provided each subclass passes
         * its own tag.
         */
        CPMM_StandardPacket,
        CPMM_WahooPacket,
        CSCM_Packet,
        DataTransferControlPointPacket,
        DeviceNamePacket,
        DFUCP_ReceiptNotificationPacket,
        DFUCP_RequestProductIdPacket,
        DFUCPR_InitDfuParamsPacket,
        DFUCPR_RecieveFirmwareImagePacket,
        DFUCPR_ReportReceivedSizePacket,
        DFUCPR_StartDfuPacket,
        DFUCPR_ValidateFirmwarePacket,
        DFU4CP_ReceiptNotificationPacket,
        DFU4CP_RequestDfuInfoPacket,
        DFU4CP_RequestProductInfoPacket,
        DFU4CPR_InitDfuParamsPacket,
        DFU4CPR_InitDfuParamsPacketWait,
        DFU4CPR_RecieveFirmwareImagePacket,
        DFU4CPR_ReportReceivedSizePacket,
        DFU4CPR_StartDfuPacket,
        DFU4CPR_ValidateFirmwarePacket,
        DisplayControlPointPacket,
        FCP_PacketResponsePacket,
        FCP_ReadDeviceInfoPacket,
        FCP_SelfTestInfoPacket,
        FCPR_BootloadVersionPacket,
        FCPR_DisableDebugPacket,
        FCPR_DisableJTAGPacket,
        FCPR_EnableDebugPacket,
        FCPR_EnableJTAGPacket,
        FCPR_EndTransferPacket,
        FCPR_GoToDfuModePacket,
        FCPR_InitDataTansferPacket,
        FCPR_ReadDeviceInfoPacket,
        FCPR_SelfTestCommandPacket,
        FirmwareControlPointPacket,
        FirmwareRevisionPacket,
        HardwareRevisionPacket,
        HRM_Packet,
        CrankSpeedPacket,
        LevelStatePacket,
        ManufacturerNamePacket,
        ModelNumberPacket,
        PowerStatePacket,
        SerialNumberPacket,
        SoftwareRevisionPacket,
        SystemIdPacket,
        FD_Packet,
        CPMCPW_SpindownResultPacket,
        CPMCPWR_AssignDeviceInfoPacket,
        CPMCPWR_FactoryCalibratePacket,
        CPMCPWR_InitSpindownPacket,
        CPMCPWR_SetBrakeStrengthFactorPacket,
        /**
         * This constant and CPMCPWR_ReadAcceleromoterPacket further down are different enum
         * values; isType never treats one as equal to the other.
         */
        CPMCPWR_ReadAccelerometerPacket,
        CPMCPWR_ReadModePacket,
        CPMCPWR_ReadTemperaturePacket,
        CPMCPWR_SetModeErgPacket,
        CPMCPWR_SetGradePacket,
        CPMCPWR_SetModeResPacket,
        CPMCPWR_SetRollingResistancePacket,
        CPMCPWR_SetModeSimPacket,
        CPMCPWR_SetSlopePacket,
        CPMCPWR_SetModeStdPacket,
        CPMCPWR_SetTempSlopePacket,
        CPMCPWR_SetWheelCircumferencePacket,
        CPMCPWR_SetWindResistancePacket,
        CPMCPWR_SetWindSpeedPacket,
        CPMCPWR_TestOpPacket,
        WeightScaleControlPointPacket,
        CPMCPW_SetGradePacket,
        CPMCPW_SetRollingResistancePacket,
        DCP_DisplayStatePacket,
        DCPR_BacklightPacket,
        DCPR_DateDisplayOptionsPacket,
        DCPR_DatePacket,
        DCPR_PageIndexPacket,
        DCPR_ColorInvertedPacket,
        DCPR_ConfigVersionsPacket,
        DCPR_AutoPageScrollPacket,
        DCPR_SleepOnDisconnectPacket,
        DCPR_PlaySoundPacket,
        DTCPR_ConfigHashPacket,
        DTCPR_InitDataTransferPacket,
        DTCPR_EndTransferPacket,
        DTCP_PacketResponsePacket,
        CPMCPWR_EnableAntRadioPacket,
        CPMCPWR_ReadCalibrationPacket,
        CPMCPWR_ReadDeviceInfoPacket,
        CPMCPSR_StartSensorOffsetPacket,
        CPMCPSR_SetCrankLengthPacket,
        CPMCPSR_GetCrankLengthPacket,
        CPMCPWR_ReadDeviceCapabilitiesPacket,
        RSCM_Packet,
        WCCPR_ConnectionInitPacket,
        WCCPR_ConnectionAppNamePacket,
        WCCPR_ConnectionAppUuidPacket,
        WCCPR_ConnectionConfirmPacket,
        WCCPR_ConnectionDeviceNamePacket,
        WCCP_ConnectionConfirmPacket,
        TXMAC_Packet,
        MAM_Packet,
        /**
         * A separate value from CPMCPWR_ReadAccelerometerPacket above, with its own ordinal.
         */
        CPMCPWR_ReadAcceleromoterPacket,

        FCP_RebootPacket,
        FCP_DataPacket,

        DFUCP_ExitDfuPacket,
        DFUCP_ActivateAndResetPacket,
        DFU_DataPacket,

        DFU4CP_ExitDfuPacket,
        DFU4CP_ActivateAndResetPacket,
        WF_DFU_DataPacket,
        FCP_GoToDfuModePacket,

        DTCP_DeleteConfigPacket,
        DTCP_ElementUpdatePacket,

        DTCPR_DataPacket,

        TXCPR_AbortOperationPacket,
        TXCPR_GetDumpPacket,
        TXCPR_EraseActivitiesPacket,
        TXCPR_GetActivityPacket,
        TXCPR_GetSummariesPacket,
        TXCPR_StopActivityPacket,
        TXCPR_GetActivityCalibrationPacket,
        TXCPR_GetActivityTypePacket,
        TXCPR_GetAppConfigPacket,
        TXCPR_GetCurrentSummaryPacket,
        TXCPR_GetDeviceTimePacket,
        TXCPR_VibratePacket,
        TXCPR_ResetActivityCalibrationPacket,
        TXCPR_ResetAppConfigPacket,
        TXCPR_SetActivityCalibrationPacket,
        TXCPR_SetActivityTypePacket,
        TXCPR_SetAppConfigPacket,
        TXCPR_SetDeviceTimePacket,
        TXCPE_ActivityPartPacket,
        TXCPE_SummariesPartPacket,
        TXCPE_DumpPartPacket,
        TXCPE_ActivityStartedPacket,
        TXCPE_ActivityEndedPacket,

        DFU_SizePacket,

        WF_DFU_SizePacket,

        WCCP_PingPacket,
        WCCP_ShutdownPacket,

        DWE_Packet,

        BStartWifiScanPacket,
        BStopWifiScanPacket,
        BWifiNetworkDataPacket,
        BWifiStatusPacket,
        BConnectWifiPacket,
        BForgetWifiPacket,
        BWifiNetworkNamePacket,
        BCompCfgPacket,
        BShareAuthDataPacket,
        BDeleteShareSitePacket,
        BAllowWifiPacket,
        BGetShareSiteAuthStatusPacket,
        BWorkoutStatusPacket,
        BWorkoutDataPacket,
        BStartTransferPacket,
        BStopTransferPacket,
        BWorkoutSamplePacket,
        BNotifEventPacket,
        BBoltCfgPacket,
        BSensorCfgPacket,
        BDisplayCfgPacket,
        BStartDiscoveryPacket,
        BStopDiscoveryPacket,
        BSensorStatusPacket,
        BPairSensorPacket,
        BSensorManagerStatusPacket,

        GCMeasurementPacket,
        GCTypePacket,
        GCStatePacket,
        GCStateNamePacket,
        GCProgramNamePacket,
        GCSensorMeasurementInputPacket,

        SensorLocationPacket,
        PeriphPrefConnParamPacket,

        GCSendHeartratePacket,
        GCSendCadencePacket,
        GCSendHeartrateCadencePacket,

        CPMCPW_SetStdModePacket,
        CPMCPWR_SetModeFtpPacket,

        BNotifConnectAncs,
        BNotifAncsConnectResult,

        BDisplayCfgResetPacket,
        BSetRiderLocationPacket,
        BSetRiderNamePacket,

        BUnknownOpCodePacket,

        DCPR_NotificationDisplayPacket,

        AncsCommand,

        CPMCPWR_InitSpindownBrakeOnPacket,

        BUpgradeActionPacket,

        GCUDCPR_ItemUploadPacket,
        GCUDCPR_UploadIssuesPacket,
        GCUDCPR_UserDataInputPacket,
        GCUDCPR_RequestSupportedWorkoutPacket,

        GCUDCPE_UserInfoInEffectPacket,
        GCUDCPE_ItemUploadPacket,
        GCUDCPE_UploadIssuesPacket,

        BatteryStatePacket,
        BatteryPercentPacket,

        GearSelectionPacket,
        MuscleOxygenPacket,

        BFitDataPacket,
        BPartitionInfoCfgPacket,
        BMapActionCfgPacket,
        BMapStatusCfgPacket,

        BStartFitTransferPacket,
        BStopFitTransferPacket,

        BWorkoutDeletionsReqPart,
        BWorkoutDeletionsRsp,

        BConnectHiddenWifiReqPart,
        BConnectHiddenWifiRsp,

        /**
         * The trailing comma after the last constant is legal Java, so a new constant can be added
         * on the next line without touching this one.
         */
        CPMCPF_Packet,
    }

    /**
     * A checked exception that carries only a message. If a decoder called from create or
     * create_CPMM_Packet throws it, the factory's catch logs it and returns null instead of
     * passing it on.
     */
    public static class PacketDecodingError extends Exception {
        public PacketDecodingError(String msg) {
            super(msg);
        }
    }

}
