/*
 * Turns the platform's Wi-Fi broadcasts into typed callbacks for subclasses to override, each of
 * which does nothing by default. populateFilter registers seven WifiManager actions and the final
 * onReceive dispatches those same seven, reading the intent extras and calling one or more hooks
 * per broadcast; any other action is ignored. Two fields, the last supplicant state and the last
 * connection state, carry memory between broadcasts. Their hooks therefore fire only on a change
 * and always receive a previous value. The nested enums map raw platform codes and NetworkInfo
 * states to the values handed to the hooks.
 */
package com.ralrevio.common.intents;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.util.List;

public class WifiIntentListener extends GlobalIntentListener {

    private static final Logger logger = new Logger("WifiIntentListener");

    //-------------------------------------------------------------------------
    // Supplicant
    //-------------------------------------------------------------------------

    private SupplicantState supplicantState;

    /**
     * Called only when the new supplicant state differs from the one stored from the previous
     * broadcast; on the first broadcast prevSupplicantState is UNINITIALIZED rather than null.
     */
    protected void onSupplicantStateChanged(SupplicantState supplicantState,
            SupplicantState prevSupplicantState, boolean error) {
    }

    /**
     * Receives the supplicant-connected extra, or false when the broadcast lacks it, and fires for
     * every such broadcast without comparing it to earlier ones.
     */
    protected void onSupplicantConnectionChanged(boolean connected) {
    }

    //-------------------------------------------------------------------------
    // Scan Results
    //-------------------------------------------------------------------------

    protected void onScanResultsAvailable(List<ScanResult> scanResults) {
    }

    //-------------------------------------------------------------------------
    // RSSI
    //-------------------------------------------------------------------------

    protected void onRssiChanged(int newRssi) {
    }

    //-------------------------------------------------------------------------
    // WifiNetworkInfo
    //-------------------------------------------------------------------------

    /**
     * Network is not connected (DISCONNECTED/CONNECTING/DISCONNECTING/SUSPENDED/UNKNOWN)
     */
    protected void onNetworkNotConnected(NetworkInfo networkInfo) {
    }

    /**
     * Wifi network is connected (state == CONNECTED)
     */
    protected void onNetworkConnected(NetworkInfo networkInfo, String bssid, WifiInfo info) {
    }

    /**
     * Fired with no arguments for each network-ids broadcast; nothing is read from the intent.
     */
    protected void onNetworkIdsChanged() {
    }

    //-------------------------------------------------------------------------
    // WifiConnectionState
    //-------------------------------------------------------------------------

    private WifiConnectionState connectionState = null;

    /**
     * Fired after onNetworkConnected or onNetworkNotConnected for the same broadcast, and only
     * when the mapped state changes. The first call passes UNKNOWN as prev, so a first broadcast
     * that maps to UNKNOWN still arrives as UNKNOWN to UNKNOWN. Because SUSPENDED maps to
     * DISCONNECTED, a DISCONNECTED broadcast followed by a SUSPENDED one fires
     * onNetworkNotConnected twice but this hook once.
     */
    protected void onWifiConnectionStateChanged(WifiConnectionState connected, WifiConnectionState prev) {
    }

    //-------------------------------------------------------------------------
    // WifiState
    //-------------------------------------------------------------------------

    protected void onWifiStateChanged(WifiState wifiState, WifiState prevWifiState) {
    }

    //-------------------------------------------------------------------------
    // GlobalIntentListener
    //-------------------------------------------------------------------------

    @Override
    protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
        if (action.equals(WifiManager.NETWORK_IDS_CHANGED_ACTION)) {
            onNetworkIdsChanged();
        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            State state = networkInfo.getState();
            // Only CONNECTED reaches onNetworkConnected; every other state, including SUSPENDED
            // and UNKNOWN, goes to onNetworkNotConnected.
            switch (state) {
                case CONNECTED:
                    // The BSSID and WifiInfo come from separate extras and are passed as null when
                    // the broadcast lacks them.
                    onNetworkConnected(networkInfo, intent.getStringExtra(WifiManager.EXTRA_BSSID),
                            (WifiInfo) intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO));
                    break;

                default:
                    onNetworkNotConnected(networkInfo);
                    break;
            }

            WifiConnectionState newConnectionState = WifiConnectionState.fromNetworkInfoState(state);
            // True on the first broadcast, when nothing is stored yet, or when the mapped state
            // differs from the stored one; repeats of the same state are suppressed.
            if ((connectionState == null) || connectionState != newConnectionState) {
                if (connectionState == null) {
                    connectionState = WifiConnectionState.UNKNOWN;
                }
                // The hook must see the old value, so it runs before the field is overwritten;
                // swapping these two lines would pass the new state as prev.
                onWifiConnectionStateChanged(newConnectionState, connectionState);
                connectionState = newConnectionState;
            }
        } else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
            // A missing RSSI extra reads as 0, which is still passed to the hook.
            int newRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
            onRssiChanged(newRssi);
        } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            // Scan results are not carried in the intent but fetched from the WifiManager service;
            // the hook is skipped when there is no context, the service lookup gives null, or
            // getScanResults gives null.
            WifiManager wifiManager = null;
            Context ctx = getContext();
            if (ctx != null) {
                wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            }
            if (wifiManager != null) {
                List<ScanResult> scanResults = wifiManager.getScanResults();
                if (scanResults != null) {
                    onScanResultsAvailable(scanResults);
                }
            }
        } else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
            boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
            onSupplicantConnectionChanged(connected);
        } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
            SupplicantState newSupplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            // A missing error extra reads as -1, which is not ERROR_AUTHENTICATING, so error is
            // false.
            boolean error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING;
            // Same change detection as the connection state: the first broadcast reports
            // UNINITIALIZED as the previous state.
            if ((supplicantState == null) || supplicantState != newSupplicantState) {
                if (supplicantState == null) {
                    supplicantState = SupplicantState.UNINITIALIZED;
                }
                onSupplicantStateChanged(newSupplicantState, supplicantState, error);
                supplicantState = newSupplicantState;
            }
        } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // Both current and previous states come from the intent, not a stored field, so this
            // hook fires on every broadcast even if nothing changed. An unrecognised or missing
            // code is logged and replaced with UNKNOWN, so the hook never gets null.
            int stateCode = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            WifiState wifiState = WifiState.fromCode(stateCode);
            if (wifiState == null) {
                logger.e("onReceive WIFI_STATE_CHANGED_ACTION invalid stateCode", stateCode);
                wifiState = WifiState.UNKNOWN;
            }

            int prevStateCode = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1);
            WifiState prevWifiState = WifiState.fromCode(prevStateCode);
            if (prevWifiState == null) {
                logger.e("onReceive WIFI_STATE_CHANGED_ACTION invalid prevStateCode", prevStateCode);
                prevWifiState = WifiState.UNKNOWN;
            }

            onWifiStateChanged(wifiState, prevWifiState);
        }
    }

    /**
     * Registers exactly the actions onReceive handles; a new branch there without its action here
     * would never be reached.
     */
    @Override
    protected final void populateFilter(@NonNull IntentFilter intentFilter) {
        intentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    }

    //---------------------------------------------------------------------
    // WifiState
    //---------------------------------------------------------------------

    /**
     * Wifi state codes from android.net.wifi.WifiManager.
     */
    public enum WifiState {

        /**
         * Each constant keeps its WifiManager state code so fromCode can map an EXTRA_WIFI_STATE
         * value back to a constant.
         */
        DISABLED(WifiManager.WIFI_STATE_DISABLED),
        DISABLING(WifiManager.WIFI_STATE_DISABLING),
        ENABLED(WifiManager.WIFI_STATE_ENABLED),
        ENABLING(WifiManager.WIFI_STATE_ENABLING),
        UNKNOWN(WifiManager.WIFI_STATE_UNKNOWN);

        /**
         * Cached once because values() builds a new array on each call, and fromCode walks it on
         * every Wi-Fi state broadcast.
         */
        public static final WifiState[] VALUES = values();

        private final byte code;

        WifiState(int code) {
            // Narrowed to a byte; fromCode widens it back to int for the comparison.
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Linear search that returns null when nothing matches, for example for the -1 default
         * onReceive uses for an absent extra.
         */
        @Nullable
        public static WifiState fromCode(int code) {
            for (WifiState val : VALUES) {
                if (val.code == code) {
                    return val;
                }
            }
            return null;
        }

        public boolean enabled() {
            return this == ENABLED;
        }
    }

    //---------------------------------------------------------------------
    // WifiConnectionState
    //---------------------------------------------------------------------

    public enum WifiConnectionState {

        DISCONNECTED(0), // SUSPENDED is also converted to DISCONNECTED
        CONNECTING(1), CONNECTED(2), DISCONNECTING(3), UNKNOWN(4);

        public static final WifiConnectionState[] VALUES = values();

        private final byte code;

        WifiConnectionState(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Uses this enum's own numbering from 0 to 4, not platform constants; any other code, such
         * as 5 or -1, returns null.
         */
        public static WifiConnectionState fromCode(int code) {
            for (WifiConnectionState val : VALUES) {
                if (val.code == code) {
                    return val;
                }
            }
            return null;
        }

        public boolean connected() {
            return this == CONNECTED;
        }

        public boolean disconnected() {
            return this == DISCONNECTED;
        }

        /**
         * Maps each NetworkInfo.State one to one except SUSPENDED, which becomes DISCONNECTED. A
         * state with no case here reaches AssertionError, which would propagate out of onReceive.
         */
        @NonNull
        public static WifiConnectionState fromNetworkInfoState(State state) {
            WifiConnectionState result;
            switch (state) {
                case CONNECTED:
                    result = CONNECTED;
                    break;
                case CONNECTING:
                    result = CONNECTING;
                    break;
                case DISCONNECTED:
                    result = DISCONNECTED;
                    break;
                case DISCONNECTING:
                    result = DISCONNECTING;
                    break;
                case SUSPENDED:
                    result = DISCONNECTED;
                    break;
                case UNKNOWN:
                    result = UNKNOWN;
                    break;
                default:
                    throw new AssertionError();
            }
            return result;
        }
    }
}
