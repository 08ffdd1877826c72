package com.minevia.journeyplanner.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.minevia.journeyplanner.MineViaApp;
import com.minevia.journeyplanner.R;
import com.minevia.journeyplanner.model.tilecache.TileDownloader;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.IntFunction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class MineViaTest {
    /**
     * Three track points 0.01 degrees of latitude apart on one longitude, which the GPX test's
     * distance check depends on.
     */
    static final String GPX = "<?xml version=\"1.0\"?><gpx><trk><trkseg>"
            + "<trkpt lat=\"51.5\" lon=\"-0.12\"/><trkpt lat=\"51.51\" lon=\"-0.12\"/><trkpt lat=\"51.52\" lon=\"-0.12\"/>"
            + "</trkseg></trk></gpx>";

    ActivityController<MineVia> controller;
    MineVia activity;
    XWalkView web;
    /**
     * Stays null unless a test calls startRemote, which is how stop() knows whether there is a
     * server to shut.
     */
    NanoHTTPD remote;

    @Before
    public void start() {
        controller = MineViaHost.start();
        activity = controller.get();
        web = activity.findViewById(R.id.web_view);
    }

    @After
    public void stop() throws Exception {
        // The activity is torn down first, so its server port is released before the next test
        // starts another.
        MineViaHost.stop(controller);
        if (remote != null) {
            remote.stop();
            // The tile test points HTTP at the remote as a proxy, and these system properties
            // persist in the JVM after the remote stops.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** A remote server on this machine: it answers /reply, /ride.gpx and any map tile. */
    int startRemote() throws Exception {
        // Port 0 lets the system pick a free port, which getListeningPort reports once start has
        // run.
        remote = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                String uri = session.getUri();
                if (uri.endsWith("/reply")) {
                    return newFixedLengthResponse("{\"route\": 42}");
                } else if (uri.endsWith("/ride.gpx")) {
                    return newFixedLengthResponse(GPX);
                } else if (uri.contains("thunderforest.com/cycle/")) {
                    // The tile test sets this server as the HTTP proxy, so tile requests for that
                    // host land here; the body includes the URI so each tile's content differs.
                    return newFixedLengthResponse(Response.Status.OK, "image/png", "tile-" + uri);
                }
                // Anything else gets 404, which is how the API test's /gone request turns into
                // apiFailed.
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
            }
        };
        remote.start();
        return remote.getListeningPort();
    }

    static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:40004" + path).openConnection();
        // HttpURLConnection's getInputStream throws for error statuses, so 400 and above is read
        // from the error stream instead.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            // The result is "status type body", for example "200 text/html <!DOCTYPE html>…";
            // tests use split(" ", 3)[2] to get the body alone.
            return c.getResponseCode() + " " + c.getContentType() + " " + out.toString("UTF-8");
        }
    }

    static String enc(String value) throws Exception {
        // Spaces become '+' and brackets are escaped, for example "turn left" becomes "turn+left"
        // and "results[0][name]" becomes "results%5B0%5D%5Bname%5D".
        return URLEncoder.encode(value, "UTF-8");
    }

    boolean pageWasCalledWith(String call) {
        // Calls are recorded with a "javascript:" prefix and must match exactly, arguments
        // included.
        return MineViaHost.runUntil(() -> web.getJavascriptCalls().contains("javascript:" + call), 5000);
    }

    boolean pageCallStartsWith(String prefix) {
        // For calls whose arguments are long or vary, only the start is matched.
        return MineViaHost.runUntil(() -> web.getJavascriptCalls().stream().anyMatch(c -> c.startsWith("javascript:" + prefix)), 5000);
    }

    void ready() {
        // The page's ready signal; the GPX test shows journeys are held back until it arrives.
        web.openLink("bhapp://ready");
    }

    @Test
    public void startLoadsTheDashboardFromItsServerAndTheSplashGoes() throws Exception {
        assertTrue(MineViaHost.runUntil(() -> web.getPage() != null, 5000));
        assertTrue(web.getPage().contains("bhapp://ready"));
        assertTrue(MineViaHost.runUntil(() -> activity.findViewById(R.id.splash).getVisibility() == View.GONE, 6000));

        // Destroyed, as on a rotation, the activity frees its port for the one that replaces it.
        controller.pause().stop().destroy();
        // After destroy nothing listens on the port, so the connection is refused.
        assertThrows(ConnectException.class, () -> get("/dashboard.html"));
        // Replaces controller and activity, so the @After stop() tears down the new activity
        // rather than the destroyed one.
        start();
        assertTrue(get("/dashboard.html").startsWith("200 text/html"));
    }

    @Test
    public void staticFilesComeWithTheirMimeTypeAndHtmlViewsAreTracked() throws Exception {
        assertTrue(get("/dashboard.html").startsWith("200 text/html <!DOCTYPE html>"));
        // The first hit sent to the tracker carries the served HTML path as its "&cd" field.
        assertEquals("/dashboard.html", ((MineViaApp) activity.getApplication()).getTracker().getSentHits().get(0).get("&cd"));
        assertTrue(get("/missing.css").startsWith("404"));
    }

    @Test
    public void preferencesAreSavedAndReadBack() throws Exception {
        get("/update-user-preferences?units=km&map_style=OS&home_lat=51.5&home_lng=-0.12");
        // Only units, map style and home are set here, so route_type and rflkt_added show their
        // defaults and work_lat is absent.
        JSONObject prefs = new JSONObject(get("/retrieve-user-preferences").split(" ", 3)[2]).getJSONObject("user_preferences");
        assertEquals("km", prefs.getString("units"));
        assertEquals("OS", prefs.getString("map_style"));
        assertEquals(51.5, prefs.getDouble("home_lat"), 1e-4);
        assertEquals("Balanced", prefs.getString("route_type"));
        assertFalse(prefs.has("work_lat"));
        assertEquals("0", prefs.getString("rflkt_added"));
    }

    @Test
    public void sqlRunsStatementsReturnsInsertIdsAndTypedColumns() throws Exception {
        get("/sql?sql=" + enc("CREATE TABLE places (id INTEGER PRIMARY KEY, name TEXT, lat DOUBLE)"));
        // The insert reply holds the new row id, 1 for the first row of a fresh table.
        assertTrue(get("/sql?sql=" + enc("INSERT INTO places (name, lat) VALUES ('Leith Walk', 51.5)")).endsWith("\"id\":1 }"));
        // Each results[n][name] and results[n][type] pair gives a column and its type, so id, name
        // and lat come back as an int, a string and a double.
        String reply = get("/sql?sql=" + enc("SELECT id, name, lat FROM places")
                + "&" + enc("results[0][name]") + "=id&" + enc("results[0][type]") + "=integer"
                + "&" + enc("results[1][name]") + "=name&" + enc("results[1][type]") + "=text"
                + "&" + enc("results[2][name]") + "=lat&" + enc("results[2][type]") + "=double");
        JSONObject row = new JSONObject(reply.split(" ", 3)[2]).getJSONArray("result").getJSONObject(0);
        assertEquals(1, row.getInt("id"));
        assertEquals("Leith Walk", row.getString("name"));
        assertEquals(51.5, row.getDouble("lat"), 0);
    }

    void open(Uri uri) {
        // A VIEW intent as another app would send; pausing and resuming makes the activity go
        // through onResume with it set.
        activity.setIntent(new Intent(Intent.ACTION_VIEW, uri));
        controller.pause().resume();
    }

    @Test
    public void gpxRoutesFromContentFileAndHttpReachThePageAsJourneys() throws Exception {
        Uri content = Uri.parse("content://mail.attachments/1/commute.gpx");
        // Opening the content URI yields the GPX bytes, as a mail attachment would.
        shadowOf(activity.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(GPX.getBytes("UTF-8")));
        open(content);
        // Before the page is ready the journeys wait; they go to it once it is.
        MineViaHost.runUntil(() -> false, 300);
        // The link opened before ready() has not yet produced an import, since the looper ran for
        // about 300 ms without it.
        assertFalse(web.getJavascriptCalls().stream().anyMatch(c -> c.contains("importGpx")));
        ready();
        // The journey name is the file name without ".gpx", for the content, file and HTTP sources
        // alike.
        assertTrue(pageCallStartsWith("importGpx([{\"name\":\"commute\""));

        File file = new File(activity.getCacheDir(), "loop.gpx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(GPX.getBytes("UTF-8"));
        }
        open(Uri.fromFile(file));
        assertTrue(pageCallStartsWith("importGpx([{\"name\":\"loop\""));

        open(Uri.parse("http://127.0.0.1:" + startRemote() + "/ride.gpx"));
        assertTrue(pageCallStartsWith("importGpx([{\"name\":\"ride\",\"locations\":[{\"lat\":51.5,\"lng\":-0.12},{\"lat\":51.51"));
        // The first recorded call that mentions "ride"; its argument is the JSON array between the
        // first '(' and the final ')'.
        String call = web.getJavascriptCalls().stream().filter(c -> c.contains("\"ride\"")).findFirst().get();
        // Two legs of 0.01 degrees of latitude, 1111.2 m each.
        assertEquals(2.2224, new JSONArray(call.substring(call.indexOf('(') + 1, call.length() - 1)).getJSONObject(0).getDouble("distance"), 1e-3);
    }

    /** Gives the compass 21 readings of a phone lying flat, the i-th with magnetic field magnetic(i). */
    void feedCompass(IntFunction<float[]> magnetic) throws InterruptedException {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Each round sends gravity straight down the z axis, a phone lying flat, then one magnetic
        // reading, 35 ms apart.
        for (int i = 0; i < 21; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0f, 0f, 9.81f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(magnetic.apply(i)).build());
            Thread.sleep(35);
        }
    }

    @Test
    public void locationCachedLocationErrorsAndBearingReachThePage() throws Exception {
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled("gps", true);
        shadowOf(locations).setProviderEnabled("network", false);
        ready();
        Location here = new Location("gps");
        here.setLatitude(51.5);
        here.setLongitude(-0.25);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        // One gps fix reaches the page as latitude, longitude and a third value, here 0.0.
        assertTrue(pageWasCalledWith("updateLocation(51.5, -0.25, 0.0)"));

        // Without a last known location the cached one is given to the page.
        shadowOf(locations).setLastKnownLocation("gps", null);
        // The resume pass is what makes the app look up the location again.
        controller.pause().resume();
        assertTrue(pageWasCalledWith("updateLocation(51.5, -0.25)"));

        // While the page shows, switching providers on or off reaches it at once.
        Location cell = new Location("network");
        cell.setLatitude(51.6);
        cell.setLongitude(-0.3);
        shadowOf(locations).setProviderEnabled("gps", false);
        shadowOf(locations).setProviderEnabled("network", true);
        shadowOf(locations).setLastKnownLocation("network", cell);
        // The broadcast is what makes the app notice the provider change.
        activity.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertTrue(pageWasCalledWith("updateLocation(51.6, -0.3)"));
        shadowOf(locations).setProviderEnabled("network", false);
        activity.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // With both providers off, the page is told of an error instead of a location.
        assertTrue(pageWasCalledWith("locationError()"));

        // The magnetic field points along +y: the phone faces north.
        feedCompass(i -> new float[] {0f, 20f, -40f});
        // With x zero and y positive, the bearing is 0 degrees.
        assertTrue(pageCallStartsWith("updateBearing(0.0"));
        // Facing south, readings swing between about +177 and -177 degrees; their average is south.
        feedCompass(i -> new float[] {i % 2 == 0 ? 1f : -1f, -20f, -40f});
        // Flushes page calls the last readings queued before the last bearing is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The reduce keeps the newest updateBearing call.
        String lastBearing = web.getJavascriptCalls().stream().filter(c -> c.startsWith("javascript:updateBearing("))
                .reduce((first, second) -> second).get();
        // The average of readings near +177 and -177 may come out as +180 or -180, so the absolute
        // value is checked within 1 degree.
        assertEquals(180, Math.abs(Double.parseDouble(lastBearing.substring(lastBearing.indexOf('(') + 1, lastBearing.length() - 1))), 1);
    }

    @Test
    public void mapTilesAreServedFromTheCacheDownloadedSizedAndCleared() throws Exception {
        File tile = TileDownloader.getMapTile("OS", 1, 0, 0, activity);
        // Nothing is cached yet, so the lookup gives null.
        assertNull(tile);
        File dir = new File(activity.getExternalFilesDir(null), "MineViaMapTiles");
        dir.mkdirs();
        // Cached tiles are named style-zoom-x-y.png, so this file answers
        // /map-tiles/OS/12/2046/1362.png.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "OS-12-2046-1362.png"))) {
            out.write("cached".getBytes("UTF-8"));
        }
        assertEquals("200 image/png cached", get("/map-tiles/OS/12/2046/1362.png"));

        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(startRemote()));
        // The same latitude twice and the same longitude twice, a box around one point.
        web.openLink("bhapp://tile-download/51.5/51.5/-0.12/-0.12");
        // Progress 50.0 then 100.0 means two tiles were fetched: one cached file plus two
        // downloads gives the 3 files checked below.
        assertTrue(pageWasCalledWith("tileDownloadProgress(50.0)"));
        assertTrue(pageWasCalledWith("tileDownloadProgress(100.0)"));
        assertTrue(pageWasCalledWith("tileDownloadComplete()"));
        assertEquals(3, dir.listFiles().length);

        get("/retrieve-user-preferences");
        // Fetching preferences also sends the page the cache size, which is not zero now that
        // tiles are stored.
        assertTrue(pageCallStartsWith("setCacheSize("));
        assertFalse(web.getJavascriptCalls().contains("javascript:setCacheSize(0.0)"));

        web.openLink("bhapp://delete-map-tiles");
        // Deletion is polled because it finishes after openLink returns.
        assertTrue(MineViaHost.runUntil(() -> dir.listFiles().length == 0, 5000));
    }

    @Test
    public void alertsAreSpokenAndVibrated() throws Exception {
        assertTrue(get("/notify?alert=" + enc("Turn left") + "&direction=left").endsWith("{ \"success\": 1 }"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Robolectric does not start the engine itself; the text is only spoken after this init,
        // so the app held it until the engine was ready.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is ready
        assertEquals("Turn left", shadowOf(tts).getLastSpokenText());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The alert's vibration lasts 1000 ms.
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
    }

    /**
     * A share target with the given label and package, whose activity name is the package plus
     * ".Share".
     */
    static ResolveInfo sharer(String label, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    @Test
    public void routesAndTheAppAreSharedTheAppRatedAndTheBackKeyGoesToThePage() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, sharer("Mail", "com.example.mail"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, sharer("Facebook", "com.facebook.katana"));

        get("/share-this-route?journey_id=7&name=Home&distance=16093&duration=3600&route_type=balanced");
        // The share request is answered before the dialog shows, so the test waits for it.
        assertTrue(MineViaHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Two targets are registered but one is listed, and the click below opens the mail one, so
        // the Facebook entry is left out.
        assertEquals(1, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(0);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.mail", shared.getComponent().getPackageName());
        String body = shared.getStringExtra(Intent.EXTRA_TEXT);
        // 16093 m over 1609.3 m per mile gives 10.0 miles, 3600 s gives 01:00, and "balanced"
        // becomes "Balanced".
        assertTrue(body, body.startsWith("Route: Home\nType: Balanced\nDistance: 10.0 miles\nTrip time @ 20kph: 01:00\n"));

        // Without the reset, getLatestAlertDialog would still return the route dialog.
        ShadowAlertDialog.reset();
        web.openLink("bhapp://share-this-app");
        // The returned boolean is not checked; a missing dialog shows up as a failure on the next
        // line.
        MineViaHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Download the MineVia app http://play.google.com/store/apps/details?id=com.minevia.journeyplanner",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        web.openLink("bhapp://rate-this-app");
        assertEquals(Uri.parse("market://details?id=com.minevia.journeyplanner"), shadowOf(activity).getNextStartedActivity().getData());

        // The back key is consumed, returning true, and handed to the page as back();.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(pageWasCalledWith("back();"));
    }

    @Test
    public void apiRepliesAndFailuresAreHandedToThePage() throws Exception {
        String remoteUrl = "http://127.0.0.1:" + startRemote();
        get("/api?type=route&url=" + enc(remoteUrl + "/reply"));
        // The reply body reaches the page as an escaped string inside JSON.parse, followed by the
        // request's type.
        assertTrue(pageWasCalledWith("apiReturned(JSON.parse(\"{\\\"route\\\": 42}\"), \"route\")"));
        get("/api?type=" + enc("rider's route") + "&url=" + enc(remoteUrl + "/gone"));
        // The 404 for /gone comes back as apiFailed with the type exactly as given, apostrophe
        // included.
        assertTrue(pageWasCalledWith("apiFailed(\"rider's route\")"));
    }

    @Test
    public void satNavKeepsTheScreenOnUntilItStops() {
        web.openLink("bhapp://start-satnav/12.5mi/balanced");
        // Checked straight after openLink without running the looper, so the flag is set during
        // the link handling itself.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        web.openLink("bhapp://stop-satnav");
        // Stopping satnav clears the keep-screen-on flag again.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
