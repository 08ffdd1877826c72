/*
 * Connects an Rflkt display and keeps its pages filled with journey data. Binding to the hardware
 * connector service registers this object as its listener; once discovery is enabled, any
 * discovered device that reports the Rflkt capability is connected, discovery is switched off and
 * a poller starts. The poller asks the device for connection confirmation, and once it is accepted
 * it loads the display layout from an app asset, attaches the button listener, records the pairing
 * in preferences and notifies the owner. After that, updateData and updateRouteData store maps
 * that updateDisplay writes to whichever page the device last reported showing, resending only
 * values that changed.
 */
package com.minevia.journeyplanner.model.wahoo_manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Build;

import com.minevia.journeyplanner.services.HardwareConnectorService;
import com.minevia.journeyplanner.services.HardwareConnectorServiceConnection;
import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.capabilities.Rflkt;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

/**
 * The owner passed to the constructor must also be an Activity, because preferences, assets and
 * service binding all cast it.
 */
public class WahooManager implements HardwareConnectorService.Listener {

    /**
     * Set only in onDeviceDiscovered; both capability getters return null while it is null or
     * disconnected.
     */
    SensorConnection mSensorConnection;

    /**
     * Only the page-index and button callbacks act; the other callbacks ignore their events.
     */
    private final Rflkt.Listener mRflktListener = new Rflkt.Listener() {

        @Override
        public void onConfigVersionsReceived(int[] ints) {

        }

        @Override
        public void onLoadProgressChanged(int i) {

        }

        @Override
        public void onLoadComplete() {

        }

        @Override
        public void onLoadFailed(Rflkt.LoadConfigResult loadConfigResult) {

        }

        @Override
        public void onDateReceived(Calendar calendar) {

        }

        @Override
        public void onDisplayOptionsReceived(DCPR_DateDisplayOptionsPacket.DisplayDateFormat displayDateFormat, DCPR_DateDisplayOptionsPacket.DisplayTimeFormat displayTimeFormat,
                                             DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek displayDayOfWeek, DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle displayWatchFaceStyle) {

        }

        @Override
        public void onNotificationDisplayReceived(boolean b) {

        }

        @Override
        public void onColorInvertedReceived(boolean b) {

        }

        @Override
        public void onAutoPageScrollRecieved() {

        }

        @Override
        public void onPageIndexReceived(int i) {
            // This is the page the device says it is showing, which can lag behind requested_page;
            // updateDisplay writes only to this page.
            displayed_page = i;
        }

        @Override
        public void onBacklightPercentReceived(int i) {

        }

        @Override
        public void onButtonPressed(DisplayButtonPosition position, Rflkt.ButtonPressType buttonPressType) {
            // Looked up on each press, so nothing is sent if the connection has dropped since the
            // listener was added.
            Rflkt rflkt = getRflktCapability();

            if (rflkt != null) {
                // Any button other than the two top ones changes page; the two top ones toggle
                // colour inversion.
                if (position != DisplayButtonPosition.NORTH_EAST && position != DisplayButtonPosition.NORTH_WEST) {
                    // Outside routing the lower buttons do nothing. While routing, pages cycle 1,
                    // 2, 1: from 2 the increment gives 3, which is reset to 1.
                    if (routing) {
                        requested_page++;

                        if (requested_page == 3) {
                            requested_page = 1;
                        }

                        // displayed_page changes only when the device answers through
                        // onPageIndexReceived.
                        rflkt.sendSetPageIndex(requested_page);
                    }
                } else {
                    // Flips whatever inversion state the device currently reports.
                    rflkt.sendSetColorInverted(!rflkt.isColorInverted());
                }
            }
        }

    };

    /**
     * Binding happens in the constructor; listener registration waits until the service is
     * actually connected.
     */
    private final HardwareConnectorServiceConnection mServiceConnection = new HardwareConnectorServiceConnection() {
        @Override
        protected void onHardwareConnectorServiceConnected(HardwareConnectorService service) {
            service.addListener(WahooManager.this);
        }
    };

    /**
     * Started after a device is connected and stopped once the handshake is accepted, or by
     * destroy and disconnectRFLKT.
     */
    private final Poller mDisplayPoller = new Poller(1000) {

        @Override
        protected void onPoll() {
            ConfirmConnection confirmConnection = getConfirmConnectionCapability();
            Rflkt rflkt = getRflktCapability();

            // Until the sensor is connected and both capabilities exist, the poll returns and
            // polling continues.
            if (confirmConnection == null || rflkt == null) {
                return;
            }

            ConfirmConnection.State confirmationState = confirmConnection.getState();

            // Every poll that still sees READY sends the request again, using the phone's
            // Bluetooth name and the persisted app UUID.
            if (confirmationState == ConfirmConnection.State.READY) {
                confirmConnection.requestConfirmation(
                        ConfirmConnection.Role.MASTER,
                        getLocalBluetoothName(),
                        getPersistentAppUuid(),
                        "RideApp");

            } else if (confirmationState == ConfirmConnection.State.ACCEPTED) {
                // Accepted: build the display configuration from the JSON asset and hand it to the
                // device.
                try {
                    StringBuilder json = new StringBuilder();

                    // readLine drops line terminators, so the lines are concatenated without
                    // breaks. An IOException is printed and parsing goes on with whatever text was
                    // read.
                    BufferedReader background_reader = null;
                    try {
                        background_reader = new BufferedReader(new InputStreamReader(((Activity) activity).getAssets().open("minevia_rflkt.json"), "UTF-8"));

                        String temp_str;

                        while ((temp_str = background_reader.readLine()) != null) {
                            json.append(temp_str);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (background_reader != null) {
                            try {
                                background_reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Exceptions from parsing, loading or preferences are caught below.
                    // mDisplayPoller.stop() still runs after the catch, so a failed load ends
                    // polling too.
                    DisplayConfiguration config = DisplayConfiguration.fromJson(json.toString());

                    rflkt.loadConfig(config);
                    // The button and page callbacks are attached only after the layout has been
                    // loaded.
                    rflkt.addListener(mRflktListener);

                    // RFLKT_ADDED is read back by rflktAdded and set false by disconnectRFLKT.
                    SharedPreferences shared_preferences = ((Activity) activity).getPreferences(Activity.MODE_PRIVATE);

                    SharedPreferences.Editor editor = shared_preferences.edit();
                    editor.putBoolean("RFLKT_ADDED", true);
                    editor.commit();

                    activity.rflktConnected();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Stopping here keeps the configuration from being loaded again on later polls.
                mDisplayPoller.stop();
            }
        }
    };

    /**
     * Changed only by setRouting while a device is connected; it gates page cycling on button
     * presses.
     */
    boolean routing = false;

    /**
     * 0 when not routing, 1 or 2 while routing. displayed_page stays -1 until the device first
     * reports a page, so nothing is drawn before then.
     */
    int requested_page = 0;
    int displayed_page = -1;

    /**
     * data holds the keys distance-to-turn, next-road and current-turn; route_data holds distance
     * and route_type.
     */
    HashMap<String, String> data;
    HashMap<String, String> route_data;

    /**
     * These hold the last value sent for each field, so updateDisplay skips sends that would
     * repeat it; clearing them forces the next value out.
     */
    String last_distance = "";
    String last_route_type = "";
    String last_distance_to_turn = "";
    String last_next_road = "";
    String last_current_turn = "";

    WahooManagerListener activity;

    /**
     * Binding starts here, so the listener is registered asynchronously; a listener that is not an
     * Activity fails the cast.
     */
    public WahooManager(WahooManagerListener activity) {
        this.activity = activity;
        mServiceConnection.bind((Activity) activity);
    }

    @Override
    public void onDeviceDiscovered(ConnectionParams connectionParams) {
        // Each discovered device is checked; every one that reports Rflkt is connected and
        // replaces mSensorConnection.
        Collection<Capability.CapabilityType> capabilities = connectionParams.getCapabilities((Activity) activity);

        for (Capability.CapabilityType capability_type : capabilities) {
            if (capability_type == Capability.CapabilityType.Rflkt) {
                mSensorConnection =
                        mServiceConnection.getHardwareConnectorService().connectSensor(connectionParams);
                // Discovery is switched off as soon as an Rflkt device is found, and the handshake
                // poller starts.
                mServiceConnection.getHardwareConnectorService().enableDiscovery(false);

                mDisplayPoller.start();
            }
        }
    }

    @Override
    public void onSensorConnectionStateChanged(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionState sensorConnectionState) {

    }

    @Override
    public void onDiscoveredDeviceLost(ConnectionParams connectionParams) {

    }

    @Override
    public void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams) {

    }

    @Override
    public void onNewCapabilityDetected(SensorConnection sensorConnection, Capability.CapabilityType capabilityType) {

    }

    @Override
    public void onConnectorStateChanged(HardwareConnectorTypes.NetworkType networkType, HardwareConnectorEnums.HardwareConnectorState hardwareConnectorState) {

    }

    /**
     * Returns null unless a connected sensor exists; otherwise it returns the sensor's current
     * Rflkt capability, cast.
     */
    private Rflkt getRflktCapability() {
        return (mSensorConnection == null || !mSensorConnection.isConnected())
                ? null
                : (Rflkt) mSensorConnection.getCurrentCapability(Capability.CapabilityType.Rflkt);
    }

    /**
     * The same UUID is returned on every call until disconnectRFLKT removes RFLKT_UUID. A stored
     * string that UUID.fromString rejects is printed, then replaced by a fresh random UUID that
     * overwrites it.
     */
    private UUID getPersistentAppUuid() {
        UUID uuid = null;

        SharedPreferences shared_preferences = ((Activity) activity).getPreferences(Activity.MODE_PRIVATE);

        String existing_uuid = shared_preferences.getString("RFLKT_UUID", null);

        if (existing_uuid != null) {
            try {
                uuid = UUID.fromString(existing_uuid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (uuid == null) {
            uuid = UUID.randomUUID();

            SharedPreferences.Editor editor = shared_preferences.edit();
            editor.putString("RFLKT_UUID", uuid.toString());
            editor.commit();
        }

        return uuid;
    }

    /**
     * Any exception, such as a null adapter or name, is printed and leaves the name null. A null
     * or blank-after-trim name falls back to Build.MODEL, so the result is never null.
     */
    private static String getLocalBluetoothName() {
        String local_bluetooth_name = null;

        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            local_bluetooth_name = bluetoothAdapter.getName().trim();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (local_bluetooth_name == null || local_bluetooth_name.isEmpty()) {
            local_bluetooth_name = Build.MODEL;
        }

        return local_bluetooth_name;
    }

    /**
     * Same connected-sensor guard as getRflktCapability, for the ConfirmConnection capability.
     */
    private ConfirmConnection getConfirmConnectionCapability() {
        if (mSensorConnection == null || !mSensorConnection.isConnected())
            return null;

        Capability capability = mSensorConnection.getCurrentCapability(Capability.CapabilityType.ConfirmConnection);
        return (ConfirmConnection) capability;
    }

    /**
     * The service may not be connected yet, so the listener is removed only when one is available;
     * the poller is stopped before unbinding.
     */
    public void destroy() {
        HardwareConnectorService hardwareConnectorService = mServiceConnection.getHardwareConnectorService();

        if (hardwareConnectorService != null) {
            hardwareConnectorService.removeListener(this);
        }

        mDisplayPoller.stop();
        mServiceConnection.unbind();
    }

    /**
     * The service must already be connected, since its getter result is used without a null check;
     * matches arrive through onDeviceDiscovered.
     */
    public void connectRFLKT() {
        mServiceConnection.getHardwareConnectorService().enableDiscovery(true);
    }

    /**
     * Tears down every sensor connection the service holds, not only mSensorConnection, and
     * detaches the button listener from those exposing Rflkt.
     */
    public void disconnectRFLKT() {
        mServiceConnection.getHardwareConnectorService().enableDiscovery(false);
        mDisplayPoller.stop();

        if (mServiceConnection != null) {
            Collection<SensorConnection> sensor_conntections = mServiceConnection.getHardwareConnectorService().getSensorConnections();

            for (SensorConnection sensor_connection : sensor_conntections) {
                Capability capability = sensor_connection.getCurrentCapability(Capability.CapabilityType.Rflkt);

                if (capability != null) {
                    ((Rflkt) capability).removeListener(mRflktListener);
                }

                sensor_connection.disconnect();
            }
        }

        // Removing RFLKT_UUID makes getPersistentAppUuid generate a new identity for the next
        // pairing.
        SharedPreferences shared_preferences = ((Activity) activity).getPreferences(Activity.MODE_PRIVATE);

        SharedPreferences.Editor editor = shared_preferences.edit();
        editor.remove("RFLKT_UUID");
        editor.putBoolean("RFLKT_ADDED", false);
        editor.commit();
    }

    /**
     * Defaults to false when nothing has been stored.
     */
    public boolean rflktAdded() {
        SharedPreferences shared_preferences = ((Activity) activity).getPreferences(Activity.MODE_PRIVATE);
        return shared_preferences.getBoolean("RFLKT_ADDED", false);
    }

    /**
     * Clears the directions fields and arrows, then requests page 1 for routing or page 0
     * otherwise. With no device connected, neither the routing flag nor the page changes, though
     * the caches below are still cleared when routing is false.
     */
    public void setRouting(boolean routing) {
        Rflkt rflkt = getRflktCapability();

        if (rflkt != null) {
            rflkt.setValue("Directions.distance-to-turn", "");
            rflkt.setValue("Directions.current-turn", "");

            rflkt.setVisisble("Directions.left", false);
            rflkt.setVisisble("Directions.right", false);
            rflkt.setVisisble("Directions.forward", false);
            rflkt.setVisisble("Directions.reverse", false);
            rflkt.setVisisble("Directions.start", false);
            rflkt.setVisisble("Directions.finish", false);
            rflkt.setVisisble("Directions.circle", false);

            rflkt.setValue("Directions.next-road-1", "");
            rflkt.setValue("Directions.next-road-2", "");
            rflkt.setValue("Directions.next-road-3", "");

            this.routing = routing;

            if (routing) {
                requested_page = 1;
            } else {
                requested_page = 0;
            }

            rflkt.sendSetPageIndex(requested_page);
        }

        if (!routing) {
            last_distance = "";
            last_route_type = "";
            last_distance_to_turn = "";
            last_next_road = "";
            last_current_turn = "";
        }
    }

    /**
     * Replaces the directions map and redraws at once; the map is kept by reference.
     */
    public void updateData(HashMap<String, String> data) {
        this.data = data;
        updateDisplay();
    }

    /**
     * Same as updateData, for the route-summary map.
     */
    public void updateRouteData(HashMap<String, String> route_data) {
        this.route_data = route_data;
        updateDisplay();
    }

    /**
     * Does nothing without a connected device. Otherwise it shows "Off route", hides all arrows
     * and drops data, so page 1 stays untouched until updateData supplies a new map.
     */
    public void setOffRoute() {
        Rflkt rflkt = getRflktCapability();

        if (rflkt != null) {
            rflkt.setValue("Directions.current-turn", "Off route");
            rflkt.setValue("Directions.distance-to-turn", "");

            rflkt.setVisisble("Directions.left", false);
            rflkt.setVisisble("Directions.right", false);
            rflkt.setVisisble("Directions.forward", false);
            rflkt.setVisisble("Directions.reverse", false);
            rflkt.setVisisble("Directions.start", false);
            rflkt.setVisisble("Directions.finish", false);
            rflkt.setVisisble("Directions.circle", false);

            rflkt.setValue("Directions.next-road-1", "");
            rflkt.setValue("Directions.next-road-2", "");
            rflkt.setValue("Directions.next-road-3", "");

            data = null;

            // Reset so that the next turn, road and distance are resent even if they equal the
            // values shown before going off route.
            last_distance_to_turn = "";
            last_next_road = "";
            last_current_turn = "";
        }
    }

    /**
     * Page 2 shows route_data and page 1 shows data. Nothing is written while displayed_page is
     * any other value, including the initial -1.
     */
    public void updateDisplay() {
        Rflkt rflkt = getRflktCapability();

        if (rflkt != null) {

            if (route_data != null && displayed_page == 2) {
                String distance = route_data.get("distance");

                if (!last_distance.equals(distance)) {
                    last_distance = distance;
                    rflkt.setValue("Route.distance", distance);
                }

                String route_type = route_data.get("route_type");

                if (!last_route_type.equals(route_type)) {
                    last_route_type = route_type;
                    // Capitalises the first character, e.g. "quiet" becomes "Quiet"; route_type
                    // must be non-empty.
                    rflkt.setValue("Route.type", route_type.substring(0, 1).toUpperCase() + route_type.substring(1));
                }
            }

            if (data != null && displayed_page == 1) {
                String distance_to_turn = data.get("distance-to-turn");
                // A missing distance is shown as blank rather than skipped.
                if (distance_to_turn == null) {
                    distance_to_turn = "";
                }

                if (!last_distance_to_turn.equals(distance_to_turn)) {
                    last_distance_to_turn = distance_to_turn;
                    rflkt.setValue("Directions.distance-to-turn", distance_to_turn);
                }

                String next_road = data.get("next-road");

                // When next-road is absent, the cache becomes "" and no road lines are written.
                if (!last_next_road.equals(next_road)) {
                    last_next_road = next_road != null ? next_road : "";

                    if (next_road != null) {
                        // Line breaks are removed so that splitting on spaces yields the words
                        // that get wrapped.
                        next_road = next_road.replace("\n", "");
                        next_road = next_road.replace("\r", "");

                        // Wrap the road name over at most three display lines by pixel width and character count
                        int pixels_remaining = 120;

                        String[] words = next_road.split(" ");

                        String string_line = words[0];
                        pixels_remaining -= getPixelWidth(string_line);

                        int pixels_used_for_line;

                        // This is the extra charge for the space joining a word to the current
                        // line.
                        int word_size_in_pixels = 3;

                        int character_count = string_line.length();

                        int line = 1;

                        for (int i = 1; i < words.length; i++) {
                            String word = words[i];

                            pixels_used_for_line = getPixelWidth(word);

                            // A line breaks when the pixels run out or the joined text would reach
                            // 14 characters; either test alone forces a break.
                            if (pixels_remaining - pixels_used_for_line - word_size_in_pixels <= 0 || (word.length() + character_count) >= 14) {
                                rflkt.setValue("Directions.next-road-" + line, string_line);

                                pixels_remaining = 120;

                                line++;

                                string_line = word;

                                pixels_used_for_line = getPixelWidth(word);
                                pixels_remaining -= pixels_used_for_line;

                                character_count = word.length();

                                // After three lines are sent, the word that overflowed and every
                                // later word are dropped.
                                if (line == 4) {
                                    break;
                                }
                            } else {
                                string_line += " " + word;
                                pixels_remaining -= pixels_used_for_line + word_size_in_pixels;

                                character_count += word.length() + 1;
                            }
                        }

                        // Sends the pending line unless three lines have already been written.
                        if (!string_line.equals("") && line != 4) {
                            rflkt.setValue("Directions.next-road-" + line, string_line);
                        }

                        // Blanks the lines below the last one written, so a shorter road name
                        // leaves no stale text.
                        for (int i = line + 1; i < 4; i++) {
                            rflkt.setValue("Directions.next-road-" + i, "");
                        }
                    }
                }

                String current_turn = data.get("current-turn");

                if (!last_current_turn.equals(current_turn)) {
                    last_current_turn = current_turn != null ? current_turn : "";

                    if (current_turn != null) {
                        // Shown with the first character capitalised, e.g. "turn left" becomes
                        // "Turn left".
                        rflkt.setValue("Directions.current-turn", data.get("current-turn").substring(0, 1).toUpperCase() + data.get("current-turn").substring(1));

                        // Any value not matched below, including roundabout-style or unknown text,
                        // shows the circle icon.
                        String arrow = "circle";

                        if (current_turn.equals("start")) {
                            arrow = "start";
                        }

                        if (current_turn.equals("turn left")) {
                            arrow = "left";
                        }

                        if (current_turn.equals("bear left")) {
                            arrow = "left";
                        }

                        if (current_turn.equals("sharp left")) {
                            arrow = "left";
                        }

                        if (current_turn.equals("straight on")) {
                            arrow = "forward";
                        }

                        if (current_turn.equals("turn right")) {
                            arrow = "right";
                        }

                        if (current_turn.equals("bear right")) {
                            arrow = "right";
                        }

                        if (current_turn.equals("sharp right")) {
                            arrow = "right";
                        }

                        if (current_turn.equals("double-back")) {
                            arrow = "reverse";
                        }

                        if (current_turn.equals("end")) {
                            arrow = "finish";
                        }

                        // Exactly one of the seven arrow elements ends up visible.
                        rflkt.setVisisble("Directions.left", arrow.equals("left"));
                        rflkt.setVisisble("Directions.right", arrow.equals("right"));
                        rflkt.setVisisble("Directions.forward", arrow.equals("forward"));
                        rflkt.setVisisble("Directions.reverse", arrow.equals("reverse"));
                        rflkt.setVisisble("Directions.start", arrow.equals("start"));
                        rflkt.setVisisble("Directions.finish", arrow.equals("finish"));
                        rflkt.setVisisble("Directions.circle", arrow.equals("circle"));

                    }
                }

            }
        }
    }

    // Approximate pixel widths of characters in the display font
    HashMap<String, Integer> letter_sizes = new HashMap<>();

    {
        // Filled during construction, so the table is ready before any call to getPixelWidth;
        // these are base widths, and getPixelWidth adds 2 per character.
        letter_sizes.put("a", 6);
        letter_sizes.put("b", 6);
        letter_sizes.put("c", 6);
        letter_sizes.put("d", 7);
        letter_sizes.put("e", 6);
        letter_sizes.put("f", 4);
        letter_sizes.put("g", 6);
        letter_sizes.put("h", 5);
        letter_sizes.put("i", 1);
        letter_sizes.put("j", 2);
        letter_sizes.put("k", 6);
        letter_sizes.put("l", 1);
        letter_sizes.put("m", 9);
        letter_sizes.put("n", 5);
        letter_sizes.put("o", 6);
        letter_sizes.put("p", 6);
        letter_sizes.put("q", 7);
        letter_sizes.put("r", 3);
        letter_sizes.put("s", 6);
        letter_sizes.put("t", 3);
        letter_sizes.put("u", 5);
        letter_sizes.put("v", 6);
        letter_sizes.put("w", 10);
        letter_sizes.put("x", 7);
        letter_sizes.put("y", 6);
        letter_sizes.put("z", 6);

        letter_sizes.put("A", 9);
        letter_sizes.put("B", 7);
        letter_sizes.put("C", 8);
        letter_sizes.put("D", 7);
        letter_sizes.put("E", 6);
        letter_sizes.put("F", 6);
        letter_sizes.put("G", 8);
        letter_sizes.put("H", 7);
        letter_sizes.put("I", 1);
        letter_sizes.put("J", 6);
        letter_sizes.put("K", 7);
        letter_sizes.put("L", 6);
        letter_sizes.put("M", 9);
        letter_sizes.put("N", 7);
        letter_sizes.put("O", 8);
        letter_sizes.put("P", 6);
        letter_sizes.put("Q", 8);
        letter_sizes.put("R", 7);
        letter_sizes.put("S", 7);
        letter_sizes.put("T", 7);
        letter_sizes.put("U", 7);
        letter_sizes.put("V", 8);
        letter_sizes.put("W", 12);
        letter_sizes.put("X", 8);
        letter_sizes.put("Y", 9);
        letter_sizes.put("Z", 8);

        letter_sizes.put(",", 1);
        letter_sizes.put(".", 1);
        letter_sizes.put("-", 3);
        letter_sizes.put(" ", 3);
    }

    /**
     * Sums each character's table width plus 2; a character missing from the table, such as a
     * digit or accented letter, costs 12. Example: "Rd" = (7+2) + (7+2) = 18.
     */
    public int getPixelWidth(String word) {
        int word_size = 0;

        for (int i = 0; i < word.length(); i++) {
            // The lookup works one UTF-16 unit at a time, so a character made of two units costs
            // 12 twice.
            String character = "" + word.charAt(i);

            Integer char_size = letter_sizes.get(character);

            if (char_size == null) {
                word_size += 12;
            } else {
                word_size += (int) char_size + 2;
            }
        }

        return word_size;
    }
}
