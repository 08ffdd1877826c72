/*
 * Records the outcome of a discovery request for each network type and maps each outcome to a
 * one-byte code. Results are fixed at construction, and any network without a stored code reads
 * back as FAILED.
 */
package com.ralrevio.connector.listeners.discovery;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;

import java.util.HashMap;
import java.util.Map;

public class DiscoveryResult {

    /**
     * Filled only by the constructors and never changed afterwards.
     */
    @NonNull
    private final Map<NetworkType, DiscoveryResultCode> resultsByNetwork = new HashMap<>();

    public DiscoveryResult() {
    }

    /**
     * A null argument is stored as a null value, which getResult still reports as FAILED.
     */
    public DiscoveryResult(DiscoveryResultCode btleResult, DiscoveryResultCode antResult) {
        resultsByNetwork.put(NetworkType.BTLE, btleResult);
        resultsByNetwork.put(NetworkType.ANT, antResult);
    }

    public DiscoveryResult(@NonNull Map<NetworkType, DiscoveryResultCode> resultsByNetwork) {
        // Copies the entries, so later changes to the caller's map do not affect this result.
        this.resultsByNetwork.putAll(resultsByNetwork);
    }

    @NonNull
    public DiscoveryResultCode getResult(@NonNull NetworkType networkType) {
        DiscoveryResultCode discoveryResultCode = resultsByNetwork.get(networkType);
        return discoveryResultCode == null ? DiscoveryResultCode.FAILED : discoveryResultCode;
    }

    @Override
    public String toString() {
        return "DiscoveryResult [" + resultsByNetwork + "]";
    }

    public enum DiscoveryResultCode {
        SUCCESS(0x0), HARDWARE_NOT_SUPPORTED(0x1), DISCOVERY_ALREADY_IN_PROGRESS(0x2), HARDWARE_NOT_ENABLED(0x3),
        FAILED(0x4), INSUFFICIENT_PERMISSIONS(0x5), LOCATION_SERVICES_DISABLED(0x6);

        /**
         * Cached because values() builds a new array on every call.
         */
        public static final DiscoveryResultCode[] VALUES = values();

        private final byte code;

        private DiscoveryResultCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public boolean success() {
            // An ongoing discovery also counts as success, since discovery is running.
            return this == SUCCESS || this == DISCOVERY_ALREADY_IN_PROGRESS;
        }

        @Nullable
        public static DiscoveryResultCode fromCode(int code) {
            for (DiscoveryResultCode v : VALUES) {
                // The byte is widened to int, so fromCode(4) returns FAILED, while fromCode(7)
                // matches nothing and returns null.
                if (v.code == code)
                    return v;
            }
            return null;
        }

    }
}
