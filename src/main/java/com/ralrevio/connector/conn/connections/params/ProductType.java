/*
 * Lists known sensor products, each with a fixed integer code and optional regular expressions
 * matched against a device name. fromCode looks up a product by code in a table built in the
 * static initializer, which throws AssertionError if two constants share a code. fromName returns
 * the first constant, in declaration order, that has a matching pattern, and fromSensorType maps a
 * sensor type to a fallback product. The predicates group the generic, KICKR, TICKR and RFLKT
 * families.
 */
package com.ralrevio.connector.conn.connections.params;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;

public enum ProductType {

	BEETS_BLU(0,
		"^Beets BLU HRM1$"
		),
	
	CASIO_STB1000(1,
		"^CASIO STB-1000 $"
		),
	
	CATEYE_CSC(2,
		"^CATEYE_CSC$"
		),

	CATEYE_HR(3,
		"^CATEYE_HRM$"
		),
	
	CYCLEOPS_POWERCAL(4,
		"^PowerCal$"
		),
	
	CYCLEOPS_POWERTAP(5,
		"^powertap$"
		),
	
	KINETIC_IN_RIDE(6,
		"^InRide by Wahoo$"
		),
	
	MAGELLAN_BOISE(7, 
		"^Boise$"
		),
	
	MAGELLAN_ECHO(8, 
		"^Echo$"
		),
	
	MI_COACH_HRM(9,
		"^miCoach HRM$"
		),

	MIO_GLOBAL_ALPHA(10,
		"^ALPHA$",
		"^MIO GLOBAL$"
		),
	
	NORDIC_DFU_MODE(11,
		"^DFU$"
		),

	PEAR_HRM(12,
		"^PEAR V1.7$",
		"^PEAR V3.0$"
		),
	
	POLAR_RUN(13,
		"^Polar RUN [0-9a-fA-F]{8}$"
		),
	
	POWER_BEAM_PRO_BT(14,
		"^powerbeam$"
		),

	SCOSCHE_HRM(15,
		"^Scosche HRM"
		),

	SCOSCHE_SPEED_CADENCE(16,
		"^Scosche BlueSC"
		),
	
	SLEEP_RATE_HR(17,
		"^SleepRate BLE v1.2$"
		),

	SMART_EASE_HR(18,
		"^Smart Ease HR Strap$"
		),
	
	SPREE_FITNESS_MONITOR(19,
		"^Spree$"
		),
	
	STAGES_POWER(20,
		"stages_power_meter",
		"^Stages( [0-9 ]{1,5})?$"
		),
	
	TACX_SATORI(21,
		"^Tacx Satori"
		),

	TIMEX_M054(22,
		"^TIMEX [0-9a-fA-F]{4}$",
		"^RUNx50 [0-9a-fA-F]{4}$"
		),
	
	Viiiiva4iiii(23,
		"^Viiiiva[0-9a-fA-F]{4}$"
		),

	WAHOO_BALANCE(24,
			"^Wahoo Scale.*"
			),
	
	WAHOO_BLUEHR(25,
		"^Wahoo HRM.*"
		),

	WAHOO_BLUESC(26,
		"^Wahoo BlueSC.*",
		"^Wahoo BlueSC [0-9a-fA-F]{4}$"
		),
	
	WAHOO_BOLT(27,
		"^ELEMNT [0-9a-fA-F]{4}",
		"^ELEMNT [0-9a-fA-F]{6}"
		),
	
	/**
	 * Codes are stable identities, not positions: this one breaks numeric order, and that is fine
	 * as long as every code stays unique.
	 */
	WAHOO_BOLT_MINI(55,
	    "^ELEMNT MINI [0-9a-fA-F]{4}",
		"^ELEMNT MINI [0-9a-fA-F]{6}"
		),

	WAHOO_KICKR(28,
		"^Wahoo KICKR [0-9a-fA-F]{4,5}$",
		"^Wahoo KICKR$"
		),
			
	WAHOO_KICKR_SNAP(46,
		"^KICKR SNAP [0-9a-fA-F]{4}$"
		),

	WAHOO_RFLKT(29,
		"^RFLKT$"
		),
		
	WAHOO_RFLKT_PLUS(30,
		"^RFLKT\\+$"
		),

	WAHOO_RPM(31,
		"^Wahoo Cadence Pod$",
		"^Wahoo CADENCE( [0-9A-F]{4,5})?$",
		"^RPM$",
		"^RPM [0-9a-fA-F]{4}$"
		),

	WAHOO_TICKR(32,
		"^TICKR$",
		"^TICKR [0-9a-fA-F]{4}$"
		),
	
	WAHOO_TICKR_RUN(33,
		"^TICKR RUN$",
		"^TICKR RUN [0-9a-fA-F]{4}$"
		),
	
	WAHOO_TICKR_X(34,
		"^TICKR X$",
		"^TICKR X [0-9a-fA-F]{4}$"
		),

	// The following products are not matched by name
	
	GENERIC_BIKE_CADENCE(35), 
	
	GENERIC_BIKE_POWER(36), 
	
	GENERIC_BIKE_SPEED(37), 
	
	GENERIC_BIKE_SPEED_CADENCE(38), 
	
	GENERIC_FOOTPOD(39), 
	
	GENERIC_HEARTRATE(40), 
	
	GENERIC_FITNESS_EQUIPMENT(47), 
	
	GENERIC_GEAR_SELECTION(50), 
	
	GENERIC_MUSCLE_OXYGEN(49), 
	
	SHIMANO_DI2(48),
	
	INTERNAL_ACCELEROMETER(41),
	
	INTERNAL_BAROMETER(42),
	
	INTERNAL_GPS(43),
	
	INTERNAL_TEMPERATURE(44),

	/**
	 * Apple Notification Center Service
	 */
	ANCS(45),

	WAHOO_RPM_SPEED(51,
			"^Wahoo SPEED( [0-9A-F]{4,5})?$"
			),

	POWERTAP_P1_RIGHT(52,
			"^powertap P1.R$"
			),

	POWERTAP_P1_LEFT(53,
			"^powertap P1.L$"
			),

	POLAR_LOOK_KEO(54,
			"^Polar PWR [0-9a-fA-F]{8}$"
			),;
	
	/**
	 * Cached once so fromName can iterate without cloning the array on each call.
	 */
	public static final ProductType[] VALUES = values();
	
	/**
	 * Keyed by code; filled only in the static block below.
	 */
	private static SparseArray<ProductType> codeLookup = new SparseArray<ProductType>();
	
	static {
		for (ProductType value : values()) {
			// indexOfKey is non-negative when the code is already present, so a duplicate stops
			// class initialization.
			if (codeLookup.indexOfKey(value.code) >= 0) {
				throw new AssertionError("Non unique code");
			}
			codeLookup.put(value.code, value);
		}
	}
	
	@Nullable
	public static ProductType fromCode(int code) {
		return codeLookup.get(code);
	}
	
	// -----------------------------------------------------------------------------
	
	private final int code; // unchanging assigned code
	
	@Nullable
	private final String[] regexes; 

	/**
	 * With no patterns passed, varargs gives an empty array, which fromName skips like null.
	 */
	ProductType(int code, @Nullable String... regexes) {
		this.code = code;
		this.regexes = regexes;
	}

	public int getCode() {
		return code;
	}
	
	public boolean isGeneric() {
		// Only these eight constants count as generic; GENERIC_FITNESS_EQUIPMENT and the INTERNAL
		// ones do not, so ConnectionParamsSet.getProductType stops replacing once it reaches them.
		switch (this) {
		case GENERIC_BIKE_CADENCE:
		case GENERIC_BIKE_POWER:
		case GENERIC_BIKE_SPEED:
		case GENERIC_BIKE_SPEED_CADENCE:
		case GENERIC_FOOTPOD:
		case GENERIC_HEARTRATE:
			
		case GENERIC_GEAR_SELECTION:
		case GENERIC_MUSCLE_OXYGEN:
			
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Returns the ProductType based on the device name.
	 * If a match is found, it will be for an enumerated product type value.

	 * @param name the device name
	 * @return the ProductType or null if no match was found
	 */
	@Nullable
	public static ProductType fromName(@Nullable String name) {
		if (name != null) {
			for (ProductType productType : VALUES) {
				if (productType.regexes == null || productType.regexes.length == 0) continue;
				for (String expression : productType.regexes) {
					// String.matches must match the whole name, so "^TICKR$" accepts only "TICKR",
					// and prefix matching needs a trailing ".*" as in "^Wahoo HRM.*". Declaration
					// order decides ties, e.g. "Wahoo BlueSC 1A2B" is WAHOO_BLUESC via its first
					// pattern.
					if (name.matches(expression)) {
						return productType;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Get the generic ProductType for the specified SensorType.
	 * 
	 * @param sensorType - the specific sensor we are interested in
	 * @return assigned product type
	 */
	@NonNull
	static ProductType fromSensorType(@NonNull HardwareConnectorTypes.SensorType sensorType) {
		// Sensor types whose product must be taken from the name throw AssertionError; BOLT only
		// logs and falls back to WAHOO_BOLT, and DISPLAY maps to WAHOO_RFLKT.
		switch (sensorType) {
		case BIKE_CADENCE:
		case BIKE_SPEED:
			throw new AssertionError("ProductType should come from name " + sensorType);
		case BIKE_POWER:
			return GENERIC_BIKE_POWER;
		case BIKE_SPEED_CADENCE:
			return GENERIC_BIKE_SPEED_CADENCE;
		case DISPLAY:
			return WAHOO_RFLKT;			
		case FOOTPOD:
			return GENERIC_FOOTPOD;
		case GPS:
		case BAROM:
		case TEMP:
		case ACCEL:
			throw new AssertionError("ProductType should come from name: " + sensorType);
		case HEARTRATE:
			return GENERIC_HEARTRATE;
		case FITNESS_EQUIP:
			return GENERIC_FITNESS_EQUIPMENT;
		case BOLT:
			log.es("ProductType should come from name " + sensorType);
			return ProductType.WAHOO_BOLT;
		case GEAR_SELECTION:
			return GENERIC_GEAR_SELECTION;
		case MUSCLE_OXYGEN:
			return GENERIC_MUSCLE_OXYGEN;
		case ANCS:
			return ANCS;
		default:
			throw new AssertionError(sensorType.name());
		}
	}

	public boolean isKickr() {
		// ConnectionParamsSet.getPreferredConnectionParams uses this to pick a BTLE KICKR alone,
		// and isWallPowered uses it too.
		return this == WAHOO_KICKR || this == WAHOO_KICKR_SNAP;
	}

	public boolean isTickr() {
		return this == WAHOO_TICKR
				|| this == WAHOO_TICKR_RUN
				|| this == WAHOO_TICKR_X;
	}

	public boolean isWallPowered() {
		return isKickr();
	}

	/**
	 * Initialized after the constants and the lookup table, so only code that runs after class
	 * initialization, such as fromSensorType, may use it.
	 */
	private static final Logger log = new Logger("ProductType");
	public boolean isRflkt() {
		return this == WAHOO_RFLKT || this == WAHOO_RFLKT_PLUS;
	}
}
