/*
 * Describes each ANT+ and Shimano sensor type the connector knows. Each constant holds a unique
 * string key, the ANT network it runs on, and a required and an optional capability set, both
 * built once in the constructor. Static converters translate between this enum and the plugin
 * DeviceType, raw device-type codes on a given ANTNetworkType, the library-wide SensorType and the
 * stored key. Instance methods give the product type, display name, device-type code and
 * capability queries. Nine constants declare capabilities, and exactly those nine yield a
 * ProductType and a non-null SensorType. Several switches throw AssertionError for enum values
 * they do not list, while fromDeviceType, fromKey and UNKNOWN raw codes give null.
 */
package com.ralrevio.connector.conn.connections.params;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.stacks.ant.ANTDeviceTypeAnt;
import com.ralrevio.connector.conn.stacks.ant.ANTDeviceTypeShim;
import com.ralrevio.connector.conn.stacks.ant.ANTNetworkType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Type of ANT+ or ANT+ Associated device.
 */
public enum ANTSensorType 
{
	/**
	 * Arguments are the key, the network, the capabilities a device of this type must offer and
	 * those it may offer. For a cadence sensor that is CrankRevs and DeviceInfo required and
	 * Battery optional, so getPossibleCapabilityTypes yields three types.
	 */
	ANTPLUS_BIKE_CADENCE("ANTPLUS_BIKE_CADENCE_SENSOR", ANTNetworkType.ANT_PLUS,
			new Capability.CapabilityType[] { Capability.CapabilityType.CrankRevs, Capability.CapabilityType.DeviceInfo }, 
			new Capability.CapabilityType[] { Capability.CapabilityType.Battery }),
	
	/**
	 * Power meters require BikePower and DeviceInfo and list eight optional types, the largest set
	 * here, so getPossibleCapabilityTypes returns ten entries for this constant.
	 */
	ANTPLUS_BIKE_POWER("ANTPLUS_BIKE_POWER_SENSOR", ANTNetworkType.ANT_PLUS,
			new Capability.CapabilityType[] { Capability.CapabilityType.BikePower, Capability.CapabilityType.DeviceInfo }, 
			new Capability.CapabilityType[] { 
					Capability.CapabilityType.CrankRevs, Capability.CapabilityType.WheelRevs, 
					Capability.CapabilityType.BikeTorque, Capability.CapabilityType.BikePedalPowerBalance,
					Capability.CapabilityType.BikePedalPowerContribution, Capability.CapabilityType.BikePedalSmoothness,
					Capability.CapabilityType.BikeTorqueEffectiveness, Capability.CapabilityType.Battery
					
			}),
	
	ANTPLUS_BIKE_SPEED("ANTPLUS_BIKE_SPEED_SENSOR", ANTNetworkType.ANT_PLUS,
			new Capability.CapabilityType[] { Capability.CapabilityType.WheelRevs, Capability.CapabilityType.DeviceInfo }, 
			new Capability.CapabilityType[] { Capability.CapabilityType.Battery }),
	
	/**
	 * Requires only WheelRevs and CrankRevs, with no DeviceInfo and an empty optional set;
	 * isSupported still returns true because the required set is non-empty.
	 */
	ANTPLUS_COMBINED_BIKE_SPEED_CADENCE("ANTPLUS_COMBINED_BIKE_SPEED_CADENCE_SENSOR", ANTNetworkType.ANT_PLUS,
			new Capability.CapabilityType[] { Capability.CapabilityType.WheelRevs, Capability.CapabilityType.CrankRevs }, 
			new Capability.CapabilityType[] { }),
	
	ANTPLUS_HEART_RATE("ANTPLUS_HEART_RATE_SENSOR", ANTNetworkType.ANT_PLUS,
			new Capability.CapabilityType[] { Capability.CapabilityType.Heartrate, Capability.CapabilityType.DeviceInfo }, 
			new Capability.CapabilityType[] { }),
	
	ANTPLUS_STRIDE("ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR", ANTNetworkType.ANT_PLUS, 
			new Capability.CapabilityType[] { Capability.CapabilityType.DeviceInfo, Capability.CapabilityType.RunSteps}, 
			new Capability.CapabilityType[] { Capability.CapabilityType.Battery }),

	/**
	 * From here through ANTPLUS_FITNESS_EQUIPMENT, and again from ANTPLUS_ACTIVITY_MONITOR onward,
	 * both capability arrays are empty. For these, isSupported returns false, getSensorType
	 * returns null and getGenericProductType throws, yet toAntSensorType and toDeviceTypeCode
	 * still map them to and from raw codes.
	 */
	ANTPLUS_BLOOD_PRESSURE_MONITOR("ANTPLUS_BLOOD_PRESSURE_MONITOR", ANTNetworkType.ANT_PLUS, new Capability.CapabilityType[] {  }, new Capability.CapabilityType[] {  }),
	ANTPLUS_CONTROLLABLE_DEVICE("ANTPLUS_CONTROLLABLE_DEVICE", ANTNetworkType.ANT_PLUS, new Capability.CapabilityType[] {  }, new Capability.CapabilityType[] {  }),
	ANTPLUS_ENVIRONMENT("ANTPLUS_ENVIRONMENT_SENSOR", ANTNetworkType.ANT_PLUS, new Capability.CapabilityType[] {  }, new Capability.CapabilityType[] {  }),
	ANTPLUS_GEOCACHE_NODE("ANTPLUS_GEOCACHE_NODE", ANTNetworkType.ANT_PLUS, new Capability.CapabilityType[] {  }, new Capability.CapabilityType[] {  }),
	ANTPLUS_SYNC("ANTPLUS_SYNC", ANTNetworkType.ANT_PLUS, new Capability.CapabilityType[] {  }, new Capability.CapabilityType[] {  }),
	ANTPLUS_WEIGHT_SCALE("ANTPLUS_WEIGHT_SCALE", ANTNetworkType.ANT_PLUS, new Capability.CapabilityType[] {  }, new Capability.CapabilityType[] {  }),
	ANTPLUS_FITNESS_EQUIPMENT("ANTPLUS_FITNESS_EQUIPMENT", ANTNetworkType.ANT_PLUS, new Capability.CapabilityType[] { }, new Capability.CapabilityType[] {  }),
	
	/**
	 * The only constant with three required capabilities, SessionStateControlPoint among them;
	 * Battery is optional here, as it is for cadence, speed and stride.
	 */
	ANTPLUS_MUSCLE_OXYGEN("ANTPLUS_MUSCLE_OXYGEN_SENSOR", ANTNetworkType.ANT_PLUS, 
			new Capability.CapabilityType[] { Capability.CapabilityType.SaturatedHemoglobin, Capability.CapabilityType.SessionStateControlPoint, Capability.CapabilityType.DeviceInfo }, 
			new Capability.CapabilityType[] { Capability.CapabilityType.HemoglobinConcentration, Capability.CapabilityType.Battery }),
	
	/**
	 * Battery is required here, unlike the cadence, speed, stride and muscle oxygen types, which
	 * list it as optional.
	 */
	ANTPLUS_SHIFTING("ANTPLUS_SHIFTING_SENSOR", ANTNetworkType.ANT_PLUS, 
			new Capability.CapabilityType[] { Capability.CapabilityType.DeviceInfo, Capability.CapabilityType.Battery, Capability.CapabilityType.GearSelection }, 
			new Capability.CapabilityType[] { }),
	
	/**
	 * The only constant on ANTNetworkType.SHIMANO. toAntSensorType reaches it only through its
	 * SHIMANO branch, and toDeviceTypeCode encodes it with the Shimano raw type rather than an
	 * ANT+ code. It shares its required set with ANTPLUS_SHIFTING and adds ButtonInput as
	 * optional.
	 */
	SHIMANO_DI2("SHIMANO_DI2_SENSOR", ANTNetworkType.SHIMANO, 
			new Capability.CapabilityType[] { Capability.CapabilityType.DeviceInfo, Capability.CapabilityType.Battery, Capability.CapabilityType.GearSelection }, 
			new Capability.CapabilityType[] { Capability.CapabilityType.ButtonInput }),
	
	ANTPLUS_ACTIVITY_MONITOR("ANTPLUS_ACTIVITY_MONITOR", ANTNetworkType.ANT_PLUS, new Capability.CapabilityType[] {  }, new Capability.CapabilityType[] {  }),
	ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR("ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR", ANTNetworkType.ANT_PLUS, new Capability.CapabilityType[] {  }, new Capability.CapabilityType[] {  }),
	ANTPLUS_CONTROL_HUB("ANTPLUS_CONTROL_HUB", ANTNetworkType.ANT_PLUS, new Capability.CapabilityType[] {  }, new Capability.CapabilityType[] {  }),
	ANTPLUS_LIGHTS("ANTPLUS_LIGHTS", ANTNetworkType.ANT_PLUS, new Capability.CapabilityType[] {  }, new Capability.CapabilityType[] {  }),
	ANTPLUS_LIGHT_ELECTRIC_VEHICLE("ANTPLUS_LIGHT_ELECTRIC_VEHICLE", ANTNetworkType.ANT_PLUS, new Capability.CapabilityType[] {  }, new Capability.CapabilityType[] {  }),
	ANTPLUS_MULTISPORT_SPEED_DISTANCE("ANTPLUS_MULTISPORT_SPEED_DISTANCE", ANTNetworkType.ANT_PLUS, new Capability.CapabilityType[] {  }, new Capability.CapabilityType[] {  }),
	ANTPLUS_PRESSURE_SENSOR_ARRAY("ANTPLUS_PRESSURE_SENSOR_ARRAY", ANTNetworkType.ANT_PLUS, new Capability.CapabilityType[] {  }, new Capability.CapabilityType[] {  }),
	ANTPLUS_RACQUET("ANTPLUS_RACQUET", ANTNetworkType.ANT_PLUS, new Capability.CapabilityType[] {  }, new Capability.CapabilityType[] {  }),
	ANTPLUS_RADAR("ANTPLUS_RADAR", ANTNetworkType.ANT_PLUS, new Capability.CapabilityType[] {  }, new Capability.CapabilityType[] {  }),
	ANTPLUS_SEAT_POST("ANTPLUS_SEAT_POST", ANTNetworkType.ANT_PLUS, new Capability.CapabilityType[] {  }, new Capability.CapabilityType[] {  }),
	ANTPLUS_SUSPENSION("ANTPLUS_SUSPENSION", ANTNetworkType.ANT_PLUS, new Capability.CapabilityType[] {  }, new Capability.CapabilityType[] {  }),
	;
	
	/**
	 * Cached once because values() builds a new array on every call; fromKey scans this array in
	 * declaration order.
	 */
	@NonNull
	public final static ANTSensorType[] VALUES = values();
	
	/**
	 * Unique across all constants, so fromKey finds at most one match. It is not the enum name:
	 * ANTPLUS_BIKE_POWER stores ANTPLUS_BIKE_POWER_SENSOR.
	 */
	@NonNull
	private final String key;
	
	@NonNull
	private final ANTNetworkType antNetworkType;
	
	/**
	 * Built from the constructor array, so duplicates in the array collapse. The getters hand out
	 * copies, and the is...Capability methods read this set directly.
	 */
	@NonNull
    private final Set<CapabilityType> requiredCapabilityTypes;
	
	@NonNull
    private final Set<CapabilityType> optionalCapabilityTypes;
    
	private ANTSensorType(@NonNull String key, @NonNull ANTNetworkType antNetworkType, 
			@NonNull CapabilityType[] requiredCapabilityTypes, @NonNull CapabilityType[] optionalCapabilityTypes) 
	{
		this.key = key;
		this.antNetworkType = antNetworkType;
		// Copying into a HashSet gives constant-time contains checks for isRequiredCapability and
		// isPossibleCapability.
		this.requiredCapabilityTypes = new HashSet<CapabilityType>(Arrays.asList(requiredCapabilityTypes));
        this.optionalCapabilityTypes = new HashSet<CapabilityType>(Arrays.asList(optionalCapabilityTypes));
	}
	
	/**
	 * Treats a type as supported when it declares any capability at all. Checked case by case,
	 * this is true for the nine constants that getGenericProductType and getSensorType handle and
	 * false for the other eighteen.
	 */
	public boolean isSupported()
	{
		return !requiredCapabilityTypes.isEmpty() || !optionalCapabilityTypes.isEmpty();
	}

	/**
	 * Maps the ANT plugin's DeviceType onto this enum for the twelve values listed. Any other
	 * DeviceType leaves the switch and returns null, and switching on a null argument throws
	 * NullPointerException.
	 */
	@Nullable
	public static ANTSensorType fromDeviceType(@NonNull DeviceType deviceType) 
	{
		switch (deviceType)
		{
		case BIKE_CADENCE:
			return ANTPLUS_BIKE_CADENCE;

		case BIKE_POWER:
			return ANTPLUS_BIKE_POWER;

		case BIKE_SPD:
			return ANTPLUS_BIKE_SPEED;

		case BIKE_SPDCAD:
			return ANTPLUS_COMBINED_BIKE_SPEED_CADENCE;

		case HEARTRATE:
			return ANTPLUS_HEART_RATE;

		case STRIDE_SDM:
			return ANTPLUS_STRIDE;

		case BLOOD_PRESSURE:
			return ANTPLUS_BLOOD_PRESSURE_MONITOR;

		case ENVIRONMENT:
			return ANTPLUS_ENVIRONMENT;

		case WEIGHT_SCALE:
			return ANTPLUS_WEIGHT_SCALE;
			
		case GEOCACHE:
			return ANTPLUS_GEOCACHE_NODE;

		case CONTROLLABLE_DEVICE:
			return ANTPLUS_CONTROLLABLE_DEVICE;
			
		case FITNESS_EQUIPMENT:
			return ANTPLUS_FITNESS_EQUIPMENT;
		}
		
		return null;
	}
	
	@NonNull
	public NetworkType getNetworkType()
	{
		// Delegates to the ANTNetworkType, so every constant's library-wide network type follows
		// from its second constructor argument.
		return getAntNetworkType().getNetworkType();
	}
	
	/**
	 * Decodes a raw device type reported on the given network: the ANT+ branch looks it up through
	 * ANTDeviceTypeAnt.fromCode, the Shimano branch through ANTDeviceTypeShim.fromRaw. A decoded
	 * UNKNOWN returns null. A decoded value with no case, or a network other than ANT_PLUS and
	 * SHIMANO, throws AssertionError.
	 */
	@Nullable
	public static ANTSensorType toAntSensorType(@NonNull ANTNetworkType networkType, int rawDeviceType)
	{
		// Stays null unless a case below assigns it; that null is what UNKNOWN codes return.
		ANTSensorType sensorType = null;
		
		switch (networkType)
		{
		case ANT_PLUS:
			final ANTDeviceTypeAnt antDeviceType = ANTDeviceTypeAnt.fromCode(rawDeviceType);
			
			switch (antDeviceType)
			{
			case UNKNOWN: break;
			
			case ACTIVITY_MONITOR: sensorType = ANTPLUS_ACTIVITY_MONITOR; break;
			case ANTFS: sensorType = ANTPLUS_SYNC; break;
			case BIKE_CADENCE: sensorType = ANTPLUS_BIKE_CADENCE; break;
			case BIKE_LIGHTS: sensorType = ANTPLUS_LIGHTS; break;
			case BIKE_POWER: sensorType = ANTPLUS_BIKE_POWER; break;
			case BIKE_RADAR: sensorType = ANTPLUS_RADAR; break;
			case BIKE_SPEED: sensorType = ANTPLUS_BIKE_SPEED; break;
			case BIKE_SPEED_CADENCE: sensorType = ANTPLUS_COMBINED_BIKE_SPEED_CADENCE; break;
			case BLOOD_PRESSURE: sensorType = ANTPLUS_BLOOD_PRESSURE_MONITOR; break;
			case CONTINUOUS_GLUCOSE_MONITOR: sensorType = ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR; break;
			case CONTROL: sensorType = ANTPLUS_CONTROLLABLE_DEVICE; break;
			case CONTROL_SHARED_CHANNEL: sensorType = ANTPLUS_CONTROL_HUB; break;
			case DROPPER_SEATPOST: sensorType = ANTPLUS_SEAT_POST; break;
			// Both environment codes map to ANTPLUS_ENVIRONMENT, so a legacy code does not
			// round-trip: toDeviceTypeCode gives back the ENV_SENSOR code for this constant.
			case ENVIRONMENT_SENSOR_LEGACY: sensorType = ANTPLUS_ENVIRONMENT; break;
			case ENV_SENSOR: sensorType = ANTPLUS_ENVIRONMENT; break;
			case GEOCACHE_NODE: sensorType = ANTPLUS_GEOCACHE_NODE; break;
			case HEART_RATE: sensorType = ANTPLUS_HEART_RATE; break;
			case LIGHT_ELECTRIC_VEHICLE: sensorType = ANTPLUS_LIGHT_ELECTRIC_VEHICLE; break;
			case MULTI_SPORT_SPEED_DISTANCE: sensorType = ANTPLUS_MULTISPORT_SPEED_DISTANCE; break;
			case MUSCLE_OXYGEN: sensorType = ANTPLUS_MUSCLE_OXYGEN; break;
			case PRESSURE_SENSOR_ARRAY: sensorType = ANTPLUS_PRESSURE_SENSOR_ARRAY; break;
			case RACQUET: sensorType = ANTPLUS_RACQUET; break;
			case SHIFTING: sensorType = ANTPLUS_SHIFTING; break;
			case STRIDE_SPEED_DISTANCE: sensorType = ANTPLUS_STRIDE; break;
			case SUSPENSION: sensorType = ANTPLUS_SUSPENSION; break;
			case WEIGHT_SCALE: sensorType = ANTPLUS_WEIGHT_SCALE; break;
			case FITNESS_EQUIPMENT: sensorType = ANTPLUS_FITNESS_EQUIPMENT; break;
			
			default:
				throw new AssertionError(antDeviceType.name());
			}
			
			// Without this break, control would fall into the SHIMANO case and decode the same
			// number again as a Shimano type.
			break;
			
		case SHIMANO:
			final ANTDeviceTypeShim shimDeviceType = ANTDeviceTypeShim.fromRaw(rawDeviceType);
			
			switch (shimDeviceType)
			{
			// An unknown Shimano type returns null, the same as an unknown ANT+ code.
			case UNKNOWN: break;
			
			case DI2: sensorType = SHIMANO_DI2; break;
			
			default:
				throw new AssertionError(shimDeviceType.name());
			}
			
			break;
			
		default:
			throw new AssertionError(networkType.name());
		}
		
		return sensorType;
	}
	
	/**
	 * Get the generic product type.
	 * <p>
	 * Eg.
	 * {@link ANTSensorType#ANTPLUS_BIKE_POWER } will return {@link ProductType#GENERIC_BIKE_POWER }
	 * {@link ANTSensorType#SHIMANO_DI2 } will return {@link ProductType#SHIMANO_DI2 }
	 * @return {@link ProductType}.
	 * @throws {@link AssertionError } if the {@link ANTSensorType} is not supported.
	 */
	@NonNull
	public ProductType getGenericProductType()
	{
		// The same nine constants that declare capabilities get a ProductType, and every other
		// constant throws. The unsupported ones are listed above the default so each constant
		// stays visible here. isSupported returning true is therefore the condition for calling
		// this without an exception.
		switch (this)
		{
		case ANTPLUS_BIKE_CADENCE: return ProductType.GENERIC_BIKE_CADENCE;
		case ANTPLUS_BIKE_POWER: return ProductType.GENERIC_BIKE_POWER;
		case ANTPLUS_BIKE_SPEED: return ProductType.GENERIC_BIKE_SPEED;
		case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE: return ProductType.GENERIC_BIKE_SPEED_CADENCE;
		case ANTPLUS_HEART_RATE: return ProductType.GENERIC_HEARTRATE;
		case ANTPLUS_MUSCLE_OXYGEN: return ProductType.GENERIC_MUSCLE_OXYGEN;
		case ANTPLUS_SHIFTING: return ProductType.GENERIC_GEAR_SELECTION;
		case ANTPLUS_STRIDE: return ProductType.GENERIC_FOOTPOD;
		case SHIMANO_DI2: return ProductType.SHIMANO_DI2;
		
		case ANTPLUS_BLOOD_PRESSURE_MONITOR:
		case ANTPLUS_CONTROLLABLE_DEVICE:
		case ANTPLUS_ENVIRONMENT:
		case ANTPLUS_GEOCACHE_NODE:
		case ANTPLUS_SYNC:
		case ANTPLUS_WEIGHT_SCALE:
		case ANTPLUS_FITNESS_EQUIPMENT:
		case ANTPLUS_ACTIVITY_MONITOR:
		case ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR:
		case ANTPLUS_CONTROL_HUB:
		case ANTPLUS_LIGHTS:
		case ANTPLUS_LIGHT_ELECTRIC_VEHICLE:
		case ANTPLUS_MULTISPORT_SPEED_DISTANCE:
		case ANTPLUS_PRESSURE_SENSOR_ARRAY:
		case ANTPLUS_RACQUET:
		case ANTPLUS_RADAR:
		case ANTPLUS_SEAT_POST:
		case ANTPLUS_SUSPENSION:
		default:
			throw new AssertionError(name());
		}
	}
	
	/**
	 * @return A unique key to identify this type of sensor.
	 */
	@NonNull
	public String getKey() 
	{
		return key;
	}

	public Set<CapabilityType> getOptionalCapabilityTypes() 
	{
		// Returns a fresh copy, so callers may change it without altering the constant;
		// getRequiredCapabilityTypes does the same.
		return new HashSet<CapabilityType>(optionalCapabilityTypes);
	}

	public Set<CapabilityType> getPossibleCapabilityTypes() 
	{
		// Presized with the sum of both set sizes. No constant lists a type in both arrays, so the
		// union's size equals that sum, e.g. 2 + 8 = 10 for ANTPLUS_BIKE_POWER.
		final Set<CapabilityType> possibleCapabilityTypes = new HashSet<CapabilityType>(requiredCapabilityTypes.size() + optionalCapabilityTypes.size());
		possibleCapabilityTypes.addAll(requiredCapabilityTypes);
		possibleCapabilityTypes.addAll(optionalCapabilityTypes);
		return possibleCapabilityTypes;
	}

	@NonNull
	public Set<CapabilityType> getRequiredCapabilityTypes() 
	{
		return new HashSet<CapabilityType>(requiredCapabilityTypes);
	}

	/**
	 * @return The {@link SensorType}, or null if there is none for this {@link ANTSensorType}.
	 */
	@Nullable
	public SensorType getSensorType()
	{
		// SHIMANO_DI2 and ANTPLUS_SHIFTING both give GEAR_SELECTION, and fromSensorType maps that
		// back to ANTPLUS_SHIFTING, so Di2 does not round-trip. Unsupported constants return null
		// here instead of throwing as getGenericProductType does.
		switch (this)
		{
			case ANTPLUS_BIKE_CADENCE:
				return SensorType.BIKE_CADENCE;
			case ANTPLUS_BIKE_POWER:
				return SensorType.BIKE_POWER;
			case ANTPLUS_BIKE_SPEED:
				return SensorType.BIKE_SPEED;
			case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
				return SensorType.BIKE_SPEED_CADENCE;
			case ANTPLUS_STRIDE:
				return SensorType.FOOTPOD;
			case ANTPLUS_HEART_RATE:
				return SensorType.HEARTRATE;
			case ANTPLUS_MUSCLE_OXYGEN:
				return SensorType.MUSCLE_OXYGEN;
			case SHIMANO_DI2:
			case ANTPLUS_SHIFTING:
				// Shifting and Di2
				return SensorType.GEAR_SELECTION;

			case ANTPLUS_BLOOD_PRESSURE_MONITOR:
			case ANTPLUS_CONTROLLABLE_DEVICE:
			case ANTPLUS_ENVIRONMENT:
			case ANTPLUS_GEOCACHE_NODE:
			case ANTPLUS_SYNC:
			case ANTPLUS_WEIGHT_SCALE:
			case ANTPLUS_FITNESS_EQUIPMENT:
			case ANTPLUS_ACTIVITY_MONITOR:
			case ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR:
			case ANTPLUS_CONTROL_HUB:
			case ANTPLUS_LIGHTS:
			case ANTPLUS_LIGHT_ELECTRIC_VEHICLE:
			case ANTPLUS_MULTISPORT_SPEED_DISTANCE:
			case ANTPLUS_PRESSURE_SENSOR_ARRAY:
			case ANTPLUS_RACQUET:
			case ANTPLUS_RADAR:
			case ANTPLUS_SEAT_POST:
			case ANTPLUS_SUSPENSION:
			default:
				return null;
		}
	}
	
	@NonNull
	public ANTNetworkType getAntNetworkType()
	{
		return antNetworkType;
	}
	
	public static int toDeviceTypeCode(@NonNull ANTSensorType sensorType)
	{
		// Inverse of toAntSensorType, with a case for every constant. Each case gives an ANT+ code
		// from ANTDeviceTypeAnt or, for SHIMANO_DI2, the raw Shimano type, so the number only
		// identifies a device together with getAntNetworkType. The default is reached only by a
		// constant added without a case here.
		switch (sensorType)
		{
		case ANTPLUS_BIKE_CADENCE:
			return ANTDeviceTypeAnt.BIKE_CADENCE.getCode();
			
		case ANTPLUS_BIKE_POWER:
			return ANTDeviceTypeAnt.BIKE_POWER.getCode();
			
		case ANTPLUS_BIKE_SPEED:
			return ANTDeviceTypeAnt.BIKE_SPEED.getCode();
			
		case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
			return ANTDeviceTypeAnt.BIKE_SPEED_CADENCE.getCode();
			
		case ANTPLUS_HEART_RATE:
			return ANTDeviceTypeAnt.HEART_RATE.getCode();
			
		case ANTPLUS_MUSCLE_OXYGEN:
			return ANTDeviceTypeAnt.MUSCLE_OXYGEN.getCode();
			
		case ANTPLUS_SHIFTING:
			return ANTDeviceTypeAnt.SHIFTING.getCode();
			
		case ANTPLUS_STRIDE:
			return ANTDeviceTypeAnt.STRIDE_SPEED_DISTANCE.getCode();
			
		case SHIMANO_DI2:
			return ANTDeviceTypeShim.DI2.getRawDeviceType();
			
		case ANTPLUS_BLOOD_PRESSURE_MONITOR:
			return ANTDeviceTypeAnt.BLOOD_PRESSURE.getCode();
			
		case ANTPLUS_CONTROLLABLE_DEVICE:
			return ANTDeviceTypeAnt.CONTROL.getCode();
			
		case ANTPLUS_ENVIRONMENT:
			// ENV_SENSOR, not ENVIRONMENT_SENSOR_LEGACY, is the single code written back for the
			// environment constant.
			return ANTDeviceTypeAnt.ENV_SENSOR.getCode();
			
		case ANTPLUS_GEOCACHE_NODE:
			return ANTDeviceTypeAnt.GEOCACHE_NODE.getCode();
			
		case ANTPLUS_SYNC:
			return ANTDeviceTypeAnt.ANTFS.getCode();
			
		case ANTPLUS_WEIGHT_SCALE:
			return ANTDeviceTypeAnt.WEIGHT_SCALE.getCode();
			
		case ANTPLUS_FITNESS_EQUIPMENT:
			return ANTDeviceTypeAnt.FITNESS_EQUIPMENT.getCode();
			
		case ANTPLUS_ACTIVITY_MONITOR:
			return ANTDeviceTypeAnt.ACTIVITY_MONITOR.getCode();
			
		case ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR:
			return ANTDeviceTypeAnt.CONTINUOUS_GLUCOSE_MONITOR.getCode();

		case ANTPLUS_CONTROL_HUB:
			return ANTDeviceTypeAnt.CONTROL_SHARED_CHANNEL.getCode();
			
		case ANTPLUS_LIGHTS:
			return ANTDeviceTypeAnt.BIKE_LIGHTS.getCode();
			
		case ANTPLUS_LIGHT_ELECTRIC_VEHICLE:
			return ANTDeviceTypeAnt.LIGHT_ELECTRIC_VEHICLE.getCode();
			
		case ANTPLUS_MULTISPORT_SPEED_DISTANCE:
			return ANTDeviceTypeAnt.MULTI_SPORT_SPEED_DISTANCE.getCode();
			
		case ANTPLUS_PRESSURE_SENSOR_ARRAY:
			return ANTDeviceTypeAnt.PRESSURE_SENSOR_ARRAY.getCode();
			
		case ANTPLUS_RACQUET:
			return ANTDeviceTypeAnt.RACQUET.getCode();
			
		case ANTPLUS_RADAR:
			return ANTDeviceTypeAnt.BIKE_RADAR.getCode();
			
		case ANTPLUS_SEAT_POST:
			return ANTDeviceTypeAnt.DROPPER_SEATPOST.getCode();
			
		case ANTPLUS_SUSPENSION:
			return ANTDeviceTypeAnt.SUSPENSION.getCode();
			
		default:
			throw new AssertionError(sensorType);
		}
	}
	
	public int getDeviceTypeCode()
	{
		// Instance form of the static mapping, so it throws AssertionError under the same
		// condition.
		return toDeviceTypeCode(this);
	}
	
	public boolean isBikeSpeedOrCadenceSensor()
	{
		return isBikeSpeedOrCadenceSensor(this);
	}

	public boolean isOptionalCapability(CapabilityType capabilityType) 
	{
		// Reads the internal set without copying. A required type returns false here, since no
		// constant's two arrays share an entry.
		return optionalCapabilityTypes.contains(capabilityType);
	}
	
	public boolean isPossibleCapability(CapabilityType capabilityType) 
	{
		// True for a type in either set. For ANTPLUS_BIKE_SPEED, WheelRevs, DeviceInfo and Battery
		// give true and every other type gives false.
		return requiredCapabilityTypes.contains(capabilityType) ||
				optionalCapabilityTypes.contains(capabilityType);
	}
	
	public boolean isRequiredCapability(CapabilityType capabilityType) 
	{
		return requiredCapabilityTypes.contains(capabilityType);
	}
	
  @Override
  public String toString() 
  {
    // Gives a display name for every one of the 27 constants, so logging or concatenating a
    // constant shows this text rather than name(). fromKey does not accept these strings.
    // ANTPLUS_ENVIRONMENT reads as a temperature sensor.
    switch (this) 
    {
    case ANTPLUS_BIKE_CADENCE:
    	return "ANT+ Bike Cadence Sensor";
    case ANTPLUS_BIKE_POWER:
    	return "ANT+ Bike Power Sensor";
    case ANTPLUS_BIKE_SPEED:
    	return "ANT+ Bike Speed Sensor";
    case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
    	return "ANT+ Combined Bike Speed and Cadence Sensor";
    case ANTPLUS_HEART_RATE:
    	return "ANT+ Heart Rate Sensor";
    case ANTPLUS_MUSCLE_OXYGEN:
    	return "ANT+ Muscle Oxygen Sensor";
    case ANTPLUS_SHIFTING:
    	return "ANT+ Shifting";
    case ANTPLUS_STRIDE:
    	return "ANT+ Stride Based Speed and Distance Monitor";
    case SHIMANO_DI2:
    	return "Shimano Di2";
    
    case ANTPLUS_BLOOD_PRESSURE_MONITOR:
    	return "ANT+ Blood Pressure Monitor";
    case ANTPLUS_CONTROLLABLE_DEVICE:
    	return "ANT+ Controllable Device";
    case ANTPLUS_ENVIRONMENT:
    	return "ANT+ Temperature Sensor";
    case ANTPLUS_GEOCACHE_NODE:
    	return "ANT+ Geocache Node";
    case ANTPLUS_SYNC:
    	return "ANT+ Sync Device";
    case ANTPLUS_WEIGHT_SCALE:
    	return "ANT+ Weight Scale";
    case ANTPLUS_FITNESS_EQUIPMENT:
    	return "ANT+ Fitness Equipment";
    case ANTPLUS_ACTIVITY_MONITOR:
      return "ANT+ Activity Monitor";
    case ANTPLUS_CONTINUOUS_GLUCOSE_MONITOR:
      return "ANT+ Glucose Monitor";
    case ANTPLUS_CONTROL_HUB:
      return "ANT+ Control Hub";
    case ANTPLUS_LIGHTS:
      return "ANT+ Bike Light";
    case ANTPLUS_LIGHT_ELECTRIC_VEHICLE:
      return "ANT+ Light Electric Vehicle";
    case ANTPLUS_MULTISPORT_SPEED_DISTANCE:
      return "ANT+ Multi-sport Speed/Distance";
    case ANTPLUS_PRESSURE_SENSOR_ARRAY:
      return "ANT+ Pressure Sensor Array";
    case ANTPLUS_RACQUET:
      return "ANT+ Racquet";
    case ANTPLUS_RADAR:
      return "ANT+ Bike Radar";
    case ANTPLUS_SEAT_POST:
      return "ANT+ Dropper Seatpost";
    case ANTPLUS_SUSPENSION:
      return "ANT+ Suspension";

    default:
      throw new AssertionError(name());
    }
  }
  
	@Nullable
	public static ANTSensorType fromKey(String key) 
    {
		// Linear search over VALUES comparing keys with equals; no match returns null.
		// fromKey("ANTPLUS_BIKE_POWER_SENSOR") returns ANTPLUS_BIKE_POWER, while
		// fromKey("ANTPLUS_BIKE_POWER") returns null. Every stored key is non-null, so a null
		// argument matches nothing and also gives null.
		for (ANTSensorType sensor: ANTSensorType.VALUES)
    	{
    		if (sensor.getKey().equals(key)) return sensor;
    	}
    	
    	return null;
	}
	
	public static boolean isBikeSpeedOrCadenceSensor(@Nullable ANTSensorType sensorType)
	{
		// Null-tolerant, unlike the other static converters; the instance method of the same name
		// delegates here.
		if (sensorType == null) return false;

		switch (sensorType)
		{
		case ANTPLUS_BIKE_CADENCE:
		case ANTPLUS_BIKE_SPEED:
		case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
			return true;
			
		default:
			return false;
		}
	}

	@Nullable
	public static ANTSensorType fromSensorType(@NonNull SensorType sensorType)
	{
		// Reverse of getSensorType for sensor types with an ANT counterpart. Eight SensorType
		// values give null, eight map to a constant, and any other value throws AssertionError.
		// FITNESS_EQUIP gives null, consistent with getSensorType returning null for
		// ANTPLUS_FITNESS_EQUIPMENT. GEAR_SELECTION always maps to ANTPLUS_SHIFTING, never to
		// SHIMANO_DI2.
		switch (sensorType)
		{
		case BOLT:
		case GPS:
		case BAROM:
		case TEMP:
		case ACCEL:
		case DISPLAY:
		case ANCS:
		case FITNESS_EQUIP:
			return null;
		case BIKE_POWER:
			return ANTSensorType.ANTPLUS_BIKE_POWER;
		case BIKE_SPEED:
			return ANTSensorType.ANTPLUS_BIKE_SPEED;
		case BIKE_CADENCE:
			return ANTSensorType.ANTPLUS_BIKE_CADENCE;
		case BIKE_SPEED_CADENCE:
			return ANTSensorType.ANTPLUS_COMBINED_BIKE_SPEED_CADENCE;
		case FOOTPOD:
			return ANTSensorType.ANTPLUS_STRIDE;
		case HEARTRATE:
			return ANTSensorType.ANTPLUS_HEART_RATE;
		case GEAR_SELECTION:
			return ANTSensorType.ANTPLUS_SHIFTING;
		case MUSCLE_OXYGEN:
			return ANTSensorType.ANTPLUS_MUSCLE_OXYGEN;
		default:
			throw new AssertionError(sensorType.name());
		}
	}
}
