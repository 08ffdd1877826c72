/*
 * Keeps a process-wide record of which optional features are switched on and answers whether
 * firmware checks and upgrades may run for a product type. A caller turns a feature on or off by
 * passing its key as a UUID string to enable or disable, which look it up among the Type constants
 * and update a shared static set. isEnabled treats a feature as on if its constant is flagged as
 * on by default or it is in that set. The two firmware queries use isEnabled to gate first on the
 * Android API level, then on the product type.
 */
package com.ralrevio.connector.util;

import android.os.Build;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

public class Features {

	/**
	 * Each constant is a feature key, identified by the two 64-bit halves of a UUID; the optional
	 * third argument turns it on regardless of the enabled set.
	 */
	public enum Type {
        ADMIN_CONFIRMED_CONNECTION(        -1103833908732997767L, -8710451073919780998L),
        CAPABILITY_ACTIVITY_CONTROL(       3761145933074091707L, -8189751482489104807L),
        CAPABILITY_ACTIVITY_DOWNLOAD(      -7305784984221300057L, -6277331563546454725L),
        CAPABILITY_RUN_CALIBRATION(        -7255573812032485650L, -4825717056596255343L),

	    /**
	     * Only these three constants pass true, so they are on even if enable is never called.
	     */
	    FIRMWARE_CHECK_BOISE(              -5200240040847194946L, -7589426694826824729L, true),
	    FIRMWARE_CHECK_ECHO(               -8700678627895980936L, -8298329280379210159L, true),
		FIRMWARE_CHECK_POST_SDK18(         -2893291087089415764L, -5417772219284120659L, true),
	    FIRMWARE_CHECK_PRE_SDK18(          -8337533708643775205L, -5718415662620916654L),
	    FIRMWARE_CHECK_STAGES(             5071738535393707105L, -7951345257460414717L),
	    FIRMWARE_UPGRADE_BOISE(            -4973781321757408785L, -5824280677894357784L),
	    FIRMWARE_UPGRADE_ECHO(             1515615806847141765L, -5075856844903900190L),
		FIRMWARE_UPGRADE_POST_SDK18(       2742998735735440036L, -7734123329851310238L),
        FIRMWARE_UPGRADE_PRE_SDK18(        -4170584839552348652L, -5897920285843409830L),
        FIRMWARE_UPGRADE_STAGES(           1712944628979876766L, -6696989852494188351L),

        ENABLE_SIM_STACK(                  -3094825951671466142L, -4847762715712822423L),
        BTLE_SINGLE_SCAN(                  -3771155207610676178L, -6664353600777604708L),
        DEVICE_BOLT(                       -7474668565058010365L, -5926788005308557597L),

        DISABLE_ANT_STACK(                 1053306212572349368L, -8975285064585178214L),
        DISABLE_BTLE_STACK(                8472666754823963687L, -5669685284814480703L),
        ENABLE_SHIMANO(                    1962994090029305295L, -5372170718078680724L),
        ;

        private final long msb;
        private final long lsb;
        private final boolean enabledByDefault;

        Type(long msb, long lsb) {
            this.msb = msb;
            this.lsb = lsb;
            this.enabledByDefault = false;
        }

        Type(long msb, long lsb, boolean enabledByDefault) {
            this.msb = msb;
            this.lsb = lsb;
            this.enabledByDefault = enabledByDefault;
        }

        private boolean isEnabledByDefault() {
            return enabledByDefault;
        }

        /**
         * Both halves must match; since UUID.fromString reads hex digits in either case, keys
         * differing only in letter case match the same constant.
         */
        private boolean matchesUuid(UUID uuid) {
            return ((uuid.getMostSignificantBits() == msb) && (uuid.getLeastSignificantBits() == lsb));
        }

        /**
         * values() builds a new array on each call, so caching it lets the lookups in enable and
         * disable reuse a single array.
         */
        public static final Type[] VALUES = values();
    }


    /**
     * Products whose firmware check and upgrade are allowed whenever they are enabled for the SDK.
     */
	private static final List<ProductType> FIRMWARE_PRODUCTS = Arrays.asList(
	        ProductType.WAHOO_BLUEHR,
            ProductType.WAHOO_BLUESC,
            ProductType.WAHOO_KICKR,
            ProductType.WAHOO_KICKR_SNAP,
            ProductType.WAHOO_RFLKT,
            ProductType.WAHOO_RFLKT_PLUS,
            ProductType.WAHOO_RPM,

            ProductType.WAHOO_TICKR,
            ProductType.WAHOO_TICKR_RUN,
            ProductType.WAHOO_RPM_SPEED,
            ProductType.WAHOO_TICKR_X,

            ProductType.GENERIC_FITNESS_EQUIPMENT,

            ProductType.WAHOO_BOLT_MINI
	);

    private static final Logger log = new Logger("Features");

    /**
     * Shared by every caller in the process, starts empty, and is changed by enable and disable
     * without any locking.
     */
    private static final EnumSet<Type> enabledTypes = EnumSet.noneOf(Type.class);

    /**
     * @param uuidString
     * @return true if the specified feature was successfully enabled
     */
	public static boolean enable(String uuidString) {
        try {
            // trim lets surrounding whitespace through; a null string or a malformed UUID throws
            // here and is turned into a false return by the catch below.
            final UUID uuid = UUID.fromString(uuidString.trim());
            for (Type type : Type.VALUES) {
                if (type.matchesUuid(uuid)) {
                    enabledTypes.add(type);
                    log.i("enable", type);
                    // The first matching constant wins and the loop stops.
                    return true;
                }
            }
            log.e("enable unrecognized key", uuidString);
            return false;
        } catch (Exception e) {
            log.e("enable", e.getMessage());
            e.printStackTrace();
            return false;
        }
	}

    /**
     * @param uuidString
     * @return true if the specified feature was successfully disabled
     */
    public static boolean disable(String uuidString) {
        try {
            final UUID uuid = UUID.fromString(uuidString.trim());
            for (Type type : Type.VALUES) {
                if (type.matchesUuid(uuid)) {
                    // Only the enabled set changes, so a constant that is on by default still
                    // reports enabled after this returns true.
                    enabledTypes.remove(type);
                    log.i("disable", type);
                    return true;
                }
            }
            log.e("enable unrecognized key", uuidString);
            return false;
        } catch (Exception e) {
            log.e("enable", e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isEnabled(Type type) {
        // The default flag is checked first, so enable and disable make no difference for the
        // three default constants.
        return type.isEnabledByDefault() || enabledTypes.contains(type);
    }

    public static boolean isFirmwareUpgradeEnabled(ProductType productType) {
        // The level must be strictly above 18 to use the post flag; API 18 itself falls to the pre
        // flag. Neither upgrade flag is on by default, so this returns false until enable has been
        // called with one of them.
        if (!(Build.VERSION.SDK_INT > 18
                ? isEnabled(Type.FIRMWARE_UPGRADE_POST_SDK18)
                : isEnabled(Type.FIRMWARE_UPGRADE_PRE_SDK18))) {
            log.i("isUpgradeEnabled upgrade not enabled for SDK", Build.VERSION.SDK_INT);
            return false;
        }

        // Once the SDK gate passes, every listed product type is allowed with no further flag.
        if (FIRMWARE_PRODUCTS.contains(productType)) {
            // all productTypes in FIRMWARE_PRODUCTS always enabled if SDK enabled
            log.i("isUpgradeEnabled upgrade enabled for productType", productType);
            return true;
        }

        // The remaining three product types each need their own feature flag on top of the SDK
        // gate; any other type ends at the false return below.
        if (productType == ProductType.MAGELLAN_ECHO && isEnabled(Type.FIRMWARE_UPGRADE_ECHO)) {
            // productType MAGELLAN_ECHO enabled if SDK enabled and FIRMWARE_UPGRADE_ECHO
            log.i("isUpgradeEnabled upgrade enabled for productType", productType);
            return true;
        }

        if (productType == ProductType.MAGELLAN_BOISE && isEnabled(Type.FIRMWARE_UPGRADE_BOISE)) {
            // productType MAGELLAN_BOISE enabled if SDK enabled and FIRMWARE_UPGRADE_BOISE
            log.i("isUpgradeEnabled upgrade enabled for productType", productType);
            return true;
        }

        if (productType == ProductType.STAGES_POWER && isEnabled(Type.FIRMWARE_UPGRADE_STAGES)) {
            // productType STAGES_POWER enabled if SDK enabled and FIRMWARE_UPGRADE_STAGES
            log.i("isUpgradeEnabled upgrade enabled for productType", productType);
            return true;
        }

        log.i("isUpgradeEnabled upgrade not enabled for productType", productType);
        return false;
    }

    public static boolean isFirmwareCheckEnabled(ProductType productType) {

        // On a device above API 18 this gate always passes, because the post-18 check flag is on
        // by default.
        if (!(Build.VERSION.SDK_INT > 18
                ? isEnabled(Type.FIRMWARE_CHECK_POST_SDK18)
                : isEnabled(Type.FIRMWARE_CHECK_PRE_SDK18))) {
            log.i("isCheckEnabled check not enabled for SDK", Build.VERSION.SDK_INT);
            return false;
        }

        if (FIRMWARE_PRODUCTS.contains(productType)) {
            // all productTypes in FIRMWARE_PRODUCTS always enabled if SDK enabled
            log.i("isCheckEnabled check enabled for productType", productType);
            return true;
        }

        if (productType == ProductType.MAGELLAN_ECHO && isEnabled(Type.FIRMWARE_CHECK_ECHO)) {
            // productType MAGELLAN_ECHO enabled if SDK enabled and FIRMWARE_CHECK_ECHO
            log.i("isCheckEnabled check enabled for productType", productType);
            return true;
        }

        // The check flag for this product type is on by default, so after the SDK gate passes this
        // returns true without any enable call.
        if (productType == ProductType.MAGELLAN_BOISE && isEnabled(Type.FIRMWARE_CHECK_BOISE)) {
            // productType MAGELLAN_BOISE enabled if SDK enabled and FIRMWARE_CHECK_BOISE
            log.i("isCheckEnabled check enabled for productType", productType);
            return true;
        }

        if (productType == ProductType.STAGES_POWER && isEnabled(Type.FIRMWARE_CHECK_STAGES)) {
            // productType STAGES_POWER enabled if SDK enabled and FIRMWARE_CHECK_STAGES
            log.i("isCheckEnabled check enabled for productType", productType);
            return true;
        }

        log.i("isCheckEnabled check not enabled for productType", productType);
        return false;
    }

}
