/*
 * Declares the display as getters for its state plus send calls, each matched by a Listener
 * callback, such as sendGetBacklightPercent with onBacklightPercentReceived. loadConfig starts a
 * load whose progress, completion or failure arrive through onLoadProgressChanged, onLoadComplete
 * and onLoadFailed, while isLoading and getLoadProgressPercent can be polled meanwhile. The
 * element setters act on the loaded configuration by update key.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.display.DisplayButtonPosition;
import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDateFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayDayOfWeek;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayTimeFormat;
import com.ralrevio.connector.packets.dcp.response.DCPR_DateDisplayOptionsPacket.DisplayWatchFaceStyle;

import java.util.Calendar;

/**
 * RFLKT display capability: loads a display configuration, updates the values and visibility of
 * its elements, and controls pages, colours, backlight, date and sounds. The send calls only report
 * whether the request was written; answers arrive through Listener.
 */
public interface Rflkt extends Capability {

    /**
     * Sent with a DisplayButtonPosition to onButtonPressed to tell single, double and long presses
     * apart.
     */
    enum ButtonPressType {
        SINGLE,
        DOUBLE,
        LONG,
    }

    /**
     * Returned by loadConfig for its immediate outcome and passed to onLoadFailed for a load that
     * fails later; getLastLoadConfigResult returns one as well.
     */
    enum LoadConfigResult {
        SUCCESS,
        BUSY,
        LOAD_ALREADY_IN_PROGRESS,
        CONFIG_ERROR,
        CONNECTION_ERROR,
        DEVICE_ERROR,
        TIMEOUT,
        ;

        /**
         * True only for SUCCESS; any other constant means the load did not succeed.
         */
        public boolean success() {
            return this == SUCCESS;
        }
    }

    interface Listener {

        void onAutoPageScrollRecieved();

        void onBacklightPercentReceived(int backlightPercent);

        void onButtonPressed(DisplayButtonPosition position, ButtonPressType buttonPressType);

        void onColorInvertedReceived(boolean inverted);

        void onConfigVersionsReceived(int[] versions);

        void onDateReceived(Calendar date);

        /**
         * Delivers the four options in the same order that sendSetDisplayOptions takes them.
         */
        void onDisplayOptionsReceived(DisplayDateFormat dateFormat, DisplayTimeFormat timeFormat,
                                      DisplayDayOfWeek startDayOfWeek, DisplayWatchFaceStyle watchFaceStyle);

        void onLoadComplete();

        void onLoadFailed(LoadConfigResult result);

        void onLoadProgressChanged(int progressPercent);

        void onNotificationDisplayReceived(boolean enabled);

        void onPageIndexReceived(int pageIndex);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    // ---------------------------------------------------------------------------------------------
    // Configuration

    /**
     * Loads a configuration onto the display; null deletes the display's configuration.
     */
    LoadConfigResult loadConfig(DisplayConfiguration displayConfiguration);

    DisplayConfiguration getDisplayConfiguration();

    LoadConfigResult getLastLoadConfigResult();

    boolean isLoading();

    /**
     * @return the load progress, or -1 when no load is running
     */
    int getLoadProgressPercent();

    int[] getConfigVersions();

    // ---------------------------------------------------------------------------------------------
    // Element values (the configuration must be loaded first)

    /**
     * @return true if an element with this update key was found
     */
    boolean setValue(String updateKey, String value);

    /**
     * Finds its element by the same update key as setValue, so it also needs the configuration
     * loaded first.
     */
    boolean setVisisble(String updateKey, boolean visible);

    /**
     * Addresses a page by index instead of by update key.
     */
    boolean setPageHiddenProperty(int pageIndex, boolean hidden);

    // ---------------------------------------------------------------------------------------------
    // Pages

    DisplayPage getPage();

    int getPageIndex();

    boolean sendGetPageIndex();

    boolean sendSetPageIndex(int pageIndex);

    boolean sendSetPageIndex(int pageIndex, int timeoutSeconds);

    boolean sendShowNextPage();

    boolean sendShowPreviousPage();

    int getAutoPageScrollDelay();

    /**
     * The delay is in milliseconds, unlike the seconds of the sendSetPageIndex timeout, so convert
     * when moving a value between them.
     */
    boolean sendSetAutoPageScrollDelay(int delayMs);

    // ---------------------------------------------------------------------------------------------
    // Display settings

    boolean isColorInverted();

    boolean sendGetColorInverted();

    boolean sendSetColorInverted(boolean inverted);

    int getBacklightPercent();

    boolean sendGetBacklightPercent();

    boolean sendSetBacklightPercent(int backlightPercent);

    boolean sendGetNotificationDisplay();

    boolean sendSetNotificationDisplay(boolean enable);

    /**
     * Takes the same DisplayButtonPosition that onButtonPressed reports.
     */
    boolean isButtonPressed(DisplayButtonPosition buttonPosition);

    boolean sendPlaySound(String soundKey);

    // ---------------------------------------------------------------------------------------------
    // Date and time

    @Deprecated
    Calendar getDate();

    /**
     * getDate is deprecated; the answer to this request arrives through onDateReceived.
     */
    boolean sendGetDate();

    boolean sendSetDate(Calendar date);

    DisplayDateFormat getDateFormat();

    DisplayTimeFormat getTimeFormat();

    DisplayDayOfWeek getStartDayOfWeek();

    DisplayWatchFaceStyle getWatchfaceStyle();

    boolean sendGetDisplayOptions();

    /**
     * All four options go in one request, so changing one still needs the other three, for example
     * from the getters above.
     */
    boolean sendSetDisplayOptions(DisplayDateFormat dateFormat, DisplayTimeFormat timeFormat,
                                  DisplayDayOfWeek startDayOfWeek, DisplayWatchFaceStyle watchFaceStyle);
}
