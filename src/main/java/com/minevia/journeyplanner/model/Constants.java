/*
 * Shared names and values for the app: the database file name, a port number, a dashboard path,
 * settings keys with their default values, a request code, and a broadcast name with its parameter
 * key. Only the first two fields are final compile-time constants. Every other field is a plain
 * static that any code may reassign at run time.
 */
package com.minevia.journeyplanner.model;

public class Constants
{
    /**
     * Database uses this both as the asset name to copy from and as the file name inside its
     * Database folder.
     */
    public final static String DB_NAME = "bh.sqlite";
    public final static int WEBSERVER_PORT = 40004;
    public static String URL_DASHBOARD = "/dashboard.html";
    public static String SETTINGS_LAST_LAT = "last_lat";
    public static String SETTINGS_LAST_LNG = "last_lng";
    public static String SETTINGS_HOME_LAT = "home_lat";
    public static String SETTINGS_HOME_LNG= "home_lng";
    public static String SETTINGS_WORK_LAT = "work_lat";
    public static String SETTINGS_WORK_LNG = "work_lng";
    public static float NOWHERE = 999;
    public static String SETTINGS_MAP_STYLE = "map_style";
    public static String SETTINGS_UNITS = "units";
    /**
     * Each SETTINGS_DEFAULT_ value pairs with the key just above it; on/off settings keep their
     * defaults as the strings "1" and "0".
     */
    public static String SETTINGS_DEFAULT_UNITS = "mi";
    public static String SETTINGS_DEFAULT_MAP_STYLE = "OpenCycleMap";
    public static String SETTINGS_ROUTE_TYPE = "route_type";
    public static String SETTINGS_DEFAULT_ROUTE_TYPE = "Balanced";
    public static String SETTINGS_AUDIBLE_ALERTS = "audible_alerts";
    public static String SETTINGS_DEFAULT_AUDIBLE_ALERTS = "1";
    public static String SETTINGS_SCREEN_AUTO_LOCK = "screen_auto_lock";
    public static String SETTINGS_DEFAULT_SCREEN_AUTO_LOCK = "0";
    public static String SETTINGS_VIBRATION_ALERTS = "vibration_alerts";
    public static String SETTINGS_DEFAULT_VIBRATION_ALERTS = "1";
    public static String SETTINGS_VERSION = "version";
    public static String SETTINGS_TILE_CACHE_SIZE = "tile_cache_size";
    public static String SETTINGS_RFLKT_ADDED = "rflkt_added";
    public static int VOICE_REQUEST_CODE = 100;
    public static String NOTIFICATION_GPS_PROVIDERS_CHANGED = "com.minevia.notifications.gps_providers_changed";
    public static String NOTIFICATION_PARAM_GPS_AVAILABLE = "__gps_available";
};
