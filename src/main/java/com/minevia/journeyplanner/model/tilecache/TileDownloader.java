package com.minevia.journeyplanner.model.tilecache;

import android.content.Context;
import android.graphics.Point;

import com.minevia.journeyplanner.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Manages the downloading of map tiles from a given remote service
 */
public class TileDownloader implements Runnable {

    /**
     * description of which type of map tile to download
     */
    String type;

    double north;
    double south;
    double east;
    double west;
    int    fromZoom;
    int    toZoom;

    /**
     * The reference to the calling actvity to make callbacks to
     */
    TileDownloadRequester requester;

    boolean cancelled;

    Thread thread;

    /**
     * Being downloading the given region of maptiles
     * @param n northern latitutde
     * @param s southern latitude
     * @param e eastern longitude
     * @param w western longitude
     * @param fromZoom bottom of zoom
     * @param toZoom top of zoom
     * @param type description of which set of tiles to use
     * @param requester requesting activity
     */
    public TileDownloader(double n, double s, double e, double w, int fromZoom, int toZoom, String type, TileDownloadRequester requester){
        // All fields are set before the thread starts, so run sees them.
        this.requester = requester;
        this.type = type;
        cancelled = false;
        this.north = n; this.south = s;
        this.east  = e; this.west  = w;
        this.fromZoom = fromZoom;
        this.toZoom   = toZoom;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Performs the actual tile downloading on demand
     */
    public void run(){
        int tileNumber = 0;
        int num_tiles = numberOfTiles(north, south, east, west, fromZoom, toZoom);
        // Zooms run from toZoom down to fromZoom. At each zoom the north-west corner gives the
        // smallest tile x and y and the south-east corner the largest, because tile y grows
        // southwards.
        for(int i = toZoom; i >= fromZoom; i--){
            Point nwT = Util.tileFrom(north, west, i);
            Point seT = Util.tileFrom(south, east, i);
            for(int x = nwT.x; x <= seT.x; x++) {
                for(int y = nwT.y; y <= seT.y; y++) {
                    // Cancellation is checked before each tile, so it stops between tiles and
                    // tileDownloadComplete is then never called.
                    if(cancelled) return;
                    String url = "";
                    String ext = "";
                    if(type.equals("Default")){
                        ext = "pbf";
                        url = "http://tile.thunderforest.com/thunderforest.outdoors-v1/" + i + "/" + x + "/" + y + ".vector.pbf?apikey=YOUR_THUNDERFOREST_API_KEY";
                    }
                    if(type.equals("OpenCycleMap")){
                        ext = "png";
                        url = "http://tile.thunderforest.com/cycle/" + i + "/" + x + "/" + y         + ".png?apikey=YOUR_THUNDERFOREST_API_KEY";
                    }else if(type.equals("OS")) {
                        ext = "png";
                        url = "http://a.os.openstreetmap.org/sv/" + i + "/" + x + "/" + y + ".png";
                    }
                    // This name must match the one getMapTile builds, e.g. "OS-12-2046-1362.png"
                    // for type OS, zoom 12, x 2046, y 1362.
                    String filename = type + "-" + i + "-" + x + "-" + y + "." + ext;
                    saveTileAt(url, filename);
                    tileNumber++;
                    // For example, tile 5 of 20 gives 25.0. num_tiles is zero only when no zoom
                    // level runs, and then this line is never reached.
                    double progress = ((float)tileNumber/(float)num_tiles)*100;
                    requester.tileDownloadProgressed(progress);
                }
            }
        }
        requester.tileDownloadComplete();
    }

    /**
     * Downloads the tile at url and saves as the given filename
     * @param url URL to fetch the tile
     * @param filename filename to save the tile as
     */
    private void saveTileAt(String url, String filename){
        // requester is cast here, so it must also be a Context or the download thread throws
        // ClassCastException.
        String saveLocation = ((Context)requester).getExternalFilesDir(null).getAbsolutePath() + "/MineViaMapTiles";
        File dir = new File(saveLocation);
        if(!dir.exists()) dir.mkdir();
        String filePath = saveLocation + "/" + filename;
        File file = new File(filePath);
        // Tiles already on disk are skipped, so downloading a region again fetches only the
        // missing ones.
        if(!file.exists()) {
            InputStream input = null; OutputStream output = null;
            try {
                URL connection = new URL(url);
                input = connection.openStream();
                output = new FileOutputStream(filePath);

                byte[] buffer = new byte[100 * 1024];
                int bytesRead = 0;
                while((bytesRead = input.read(buffer, 0, buffer.length)) >= 0){
                    output.write(buffer, 0, bytesRead);
                }
                output.flush(); output.close(); input.close();
            } catch (Exception e) {
                e.printStackTrace();
                try { if(output != null) output.close(); } catch (Exception ignored) {}
                try { if(input != null) input.close(); } catch (Exception ignored) {}
                file.delete();
            }
        }
    }

    /**
     * Returns the number of tiles which would be downloaded for the given region
     * @param n northern latitude
     * @param s southern latitude
     * @param e eastern longitude
     * @param w western longitude
     * @param fromZoom bottom of zoom
     * @param toZoom top of zoom
     * @return number of tiles to be downloaded.
     */
    public static int numberOfTiles(double n, double s, double e, double w, int fromZoom, int toZoom){
        int numTiles = 0;
        for(int i = toZoom; i >= fromZoom; i--){
            Point nwT = tileFrom(n, w, i);
            Point seT = tileFrom(s, e, i);
            // Tiles in the rectangle at this zoom, e.g. x 10..12 and y 5..6 give 3*2 = 6.
            numTiles += (seT.x-nwT.x+1)*(seT.y-nwT.y+1);
        }
        return numTiles;
    }


    /**
     * Returns the tile number containing the given lat/long with given zoom
     * @param lat latitude
     * @param lon longitude
     * @param zoom zoom of tile required
     * @return tile number given zoom, lat and lon
     */
    public static Point tileFrom(double lat, double lon, int zoom){
        // There are 2^zoom tiles per axis. Longitude -180..180 maps linearly to x 0..n.
        double n = Math.pow(2,zoom);
        double x = ((lon + 180)/360)*n;
        // Mercator projection: latitude 0 gives y = n/2, and y shrinks towards the north. The int
        // cast below picks the tile containing the point.
        double y = (1 - (Math.log(Math.tan(deg2rad(lat)) + sec(deg2rad(lat))) / Math.PI)) / 2 * n;
        return new Point((int) x, (int) y);
    }

    /**
     * Secant of an angle given in radians
     */
    public static double sec(double x){
        return 1/Math.cos(x);
    }

    /**
     * Converts degrees to radians
     */
    public static double deg2rad(double x){
        return Math.PI*x/180.0;
    }

    /**
     * Returns the File object from cache given the type, zoom, x and y
     * @param type type of map (OS,OpenCycleMap,Default)
     * @param zoom zoom of tile
     * @param x x-number of tile
     * @param y y-number of tile
     * @param context calling activity
     * @return file, or null if file not present
     */
    public static File getMapTile(String type, int zoom, int x, int y, Context context){
        String saveLocation = context.getExternalFilesDir(null).getAbsolutePath() + "/MineViaMapTiles";
        String ext = "";
        if(type.equals("Default")) ext = "pbf";
        else ext = "png";
        String filename = type + "-" + zoom + "-" + x + "-" + y + "." + ext;
        String filePath = saveLocation + "/" + filename;
        File file = new File(filePath);
        if(!file.exists()) return null;
        else return file;
    }
}
