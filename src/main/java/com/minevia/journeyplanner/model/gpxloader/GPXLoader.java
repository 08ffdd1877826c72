/*
 * Parses GPX XML, either from a file path or from a string, on a background thread, and passes the
 * resulting journeys to the activity through setGPXJourneys. Each trk and each rte becomes a
 * journey with a name taken from the file name, a thinned point list and a total distance in km.
 * All wpt elements together form one "Waypoints" journey with no distance. The three-argument
 * constructor only sets the shared fields. The other two constructors also set gpx_file or
 * gpx_content and then call go, and run reads from the file when gpx_file is set. Any error is
 * printed, and setGPXJourneys is then not called.
 */
package com.minevia.journeyplanner.model.gpxloader;

import com.minevia.journeyplanner.model.database.Database;
import com.minevia.journeyplanner.view.MineVia;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GPXLoader implements Runnable
{
    String gpx_file_name;

    Database db;
    MineVia activity;

    Thread thread;

    /**
     * Set to true by the constructor, but nothing shown here reads it.
     */
    boolean running = false;

    File gpx_file;

    String gpx_content;

    /**
     * Parsing starts before this constructor returns. setGPXJourneys is later called on the worker
     * thread, not on the caller's thread.
     */
    public GPXLoader(Database _db, String _gpx_file, MineVia _activity)
    {
        this(_db, _activity);

        gpx_file = new File(_gpx_file);
        gpx_file_name = gpx_file.getName();

        go();
    }

    public GPXLoader(Database _db, String _gpx_content, String _gpx_file_name, MineVia _activity)
    {
        this(_db, _activity);

        gpx_content = _gpx_content;
        gpx_file_name = _gpx_file_name;

        go();
    }

    /**
     * Starts nothing and leaves both input fields unset; the other constructors chain here first.
     */
    public GPXLoader(Database _db, MineVia _activity)
    {
        activity = _activity;

        db = _db;

        running = true;
    }

    /**
     * Each call starts another thread on this same object and replaces the stored thread
     * reference.
     */
    public void go()
    {
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run()
    {
        try
        {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            //Do not resolve external entities; some parsers do not support these features
            try
            {
                // Parsers that reject these features throw, the catch ignores it, and the load
                // continues with only entity expansion turned off.
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch(ParserConfigurationException e)
            {
            }
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc;
            FileInputStream fileInputStream = null;

            // The string constructor leaves gpx_file null, so this branch runs only for file
            // input.
            if(gpx_file != null)
            {
                fileInputStream = new FileInputStream(gpx_file);
                try
                {
                    doc = docBuilder.parse(fileInputStream);
                }
                finally
                {
                    fileInputStream.close();
                }
            }
            else
            {
                InputSource is = new InputSource(new StringReader(gpx_content));
                doc = docBuilder.parse(is);
            }

            Element root = doc.getDocumentElement();

            JSONArray gpx_journeys = new JSONArray();

            NodeList trks = root.getElementsByTagName("trk");

            for(int t = 0; t < trks.getLength(); t++)
            {
                Element trk = (Element) trks.item(t);

                // getElementsByTagName searches at any depth, so the points of every trkseg in
                // this track are merged in document order.
                NodeList trkpts = trk.getElementsByTagName("trkpt");

                //Determine the distance between trkpts and choose which ones to keep in order to maintain a minimum distance between trkpts
                JSONObject last_location = new JSONObject();
                // A latitude of -999 is outside the valid -90..90 range, so it marks that no
                // previous point exists yet. The first point is therefore always kept through the
                // else branch.
                last_location.put("lat", -999.0);
                last_location.put("lng", -999.0);

                double distance_between_locations = 0.0;
                double total_distance =  0.0;
                double required_distance_between_locations = 500.0; //m

                JSONArray locations = new JSONArray();

                for(int j = 0; j < trkpts.getLength(); j++)
                {
                    Node trkpt = trkpts.item(j);

                    NamedNodeMap trkpt_attributes = trkpt.getAttributes();

                    JSONObject location = new JSONObject();
                    // A point missing lat or lon, or with a non-numeric value, throws here and
                    // aborts the whole load, so no journeys are delivered.
                    location.put("lat", Double.parseDouble(trkpt_attributes.getNamedItem("lat").getTextContent()));
                    location.put("lng", Double.parseDouble(trkpt_attributes.getNamedItem("lon").getTextContent()));

                    if(last_location.getDouble("lat") != -999.0)
                    {
                        double distance = calculateDistance(last_location, location);

                        // Two identical points can push the cosine slightly above 1, so acos
                        // returns NaN; such a step then adds nothing to either total.
                        if(!Double.isNaN(distance))
                        {
                            // The running sum is path length since the last kept point, not
                            // straight-line distance from it. Example: points at 0, 300, 600, 900
                            // and 1200 m along a line keep 0, 600 and 1200, because the sum
                            // reaches 600 at 600 m and again at 1200 m. The total is 1.2 km.
                            distance_between_locations += distance;
                            total_distance += (distance / 1000.0);
                        }

                        // The final point is always kept, so the track keeps its real end.
                        if(distance_between_locations > required_distance_between_locations || j == trkpts.getLength() - 1)
                        {
                            distance_between_locations = 0.0;

                            locations.put(location);
                        }
                    }
                    else
                    {
                        locations.put(location);
                    }

                    last_location = location;
                }

                // The extension is removed only when the dot is not the first character, so
                // "ride.gpx" gives "ride" while ".gpx" stays whole.
                int period = gpx_file_name.lastIndexOf('.');

                String name;
                if(period > 0)
                {
                    name = gpx_file_name.substring(0, period);
                }
                else
                {
                    name = gpx_file_name;
                }

                // Tracks are numbered only when the file has more than one. Routes are numbered
                // separately, so a file with one trk and one rte names both just "ride".
                if(trks.getLength() > 1)
                {
                    name += " track " + (t + 1);
                }

                JSONObject gpx_journey = new JSONObject();
                gpx_journey.put("name", name);
                gpx_journey.put("locations", locations);
                gpx_journey.put("distance", total_distance);

                gpx_journeys.put(gpx_journey);
            }

            NodeList routes = root.getElementsByTagName("rte");

            for(int t = 0; t < routes.getLength(); t++)
            {
                Element route = (Element) routes.item(t);

                NodeList rtepoints = route.getElementsByTagName("rtept");

                //Determine the distance between rtepts and choose which ones to keep in order to maintain a minimum distance between rtepts
                JSONArray locations = new JSONArray();

                JSONObject last_location = new JSONObject();
                last_location.put("lat", -999.0);
                last_location.put("lng", -999.0);

                double distance_between_locations = 0.0;
                double total_distance = 0.0;
                double required_distance_between_locations = 500.0; //m

                for(int j = 0; j < rtepoints.getLength(); j++)
                {
                    Node rtept = rtepoints.item(j);

                    NamedNodeMap trkpt_attributes = rtept.getAttributes();

                    JSONObject location = new JSONObject();
                    location.put("lat", Double.parseDouble(trkpt_attributes.getNamedItem("lat").getTextContent()));
                    location.put("lng", Double.parseDouble(trkpt_attributes.getNamedItem("lon").getTextContent()));

                    if(last_location.getDouble("lat") != -999.0)
                    {
                        double distance = calculateDistance(last_location, location);

                        if(!Double.isNaN(distance))
                        {
                            distance_between_locations += distance;
                            total_distance += (distance / 1000.0);
                        }

                        // As with tracks, the last route point is kept even when less than 500 m
                        // of path has built up since the previous kept point.
                        if(distance_between_locations > required_distance_between_locations || j == rtepoints.getLength() - 1)
                        {
                            distance_between_locations = 0.0;

                            locations.put(location);
                        }
                    }
                    else
                    {
                        locations.put(location);
                    }

                    last_location = location;
                }

                int period = gpx_file_name.lastIndexOf('.');

                String name;
                if(period > 0)
                {
                    name = gpx_file_name.substring(0, period);
                }
                else
                {
                    name = gpx_file_name;
                }

                if(routes.getLength() > 1)
                {
                    name += " route " + (t + 1);
                }

                JSONObject gpx_journey = new JSONObject();
                gpx_journey.put("name", name);
                gpx_journey.put("locations", locations);
                gpx_journey.put("distance", total_distance);

                gpx_journeys.put(gpx_journey);
            }

            // Waypoints are neither thinned nor summed into a distance, so this journey has no
            // "distance" key.
            JSONArray locations = new JSONArray();

            NodeList waypoints = root.getElementsByTagName("wpt");

            for(int w = 0; w < waypoints.getLength(); w++)
            {
                Node waypoint = waypoints.item(w);

                NamedNodeMap waypoint_attributes = waypoint.getAttributes();

                JSONObject location = new JSONObject();
                location.put("lat", Double.parseDouble(waypoint_attributes.getNamedItem("lat").getTextContent()));
                location.put("lng", Double.parseDouble(waypoint_attributes.getNamedItem("lon").getTextContent()));

                locations.put(location);
            }

            if(locations.length() > 0)
            {
                JSONObject gpx_journey = new JSONObject();
                gpx_journey.put("name", "Waypoints");
                gpx_journey.put("locations", locations);

                gpx_journeys.put(gpx_journey);
            }

            if(fileInputStream != null)
            {
                fileInputStream.close();
            }

            // Called even when no trk, rte or wpt was found, in which case the array is empty.
            activity.setGPXJourneys(gpx_journeys);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uses the spherical law of cosines. The central angle in degrees is multiplied by 60 nautical
     * miles per degree and 1852 m per nautical mile. Example: two equator points 1° of longitude
     * apart give acos(cos 1°) = 1°, which is 60 × 1852 = 111120 m. A missing lat or lng key makes
     * it return 0.
     */
    public double calculateDistance(JSONObject lastLocation, JSONObject location)
    {
        double d = 0;

        try
        {
            double lat1 = lastLocation.getDouble("lat");
            double lng1 = lastLocation.getDouble("lng");
            double lat2 = location.getDouble("lat");
            double lng2 = location.getDouble("lng");

            double theta = lng1 - lng2;
            double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
            dist = Math.acos(dist);
            dist = rad2deg(dist);
            //nautical miles to metres
            dist = dist * 60 * 1852.0;

            d = dist;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return d;
    }

    public double deg2rad(double deg)
    {
        return deg * Math.PI / 180.0;
    }

    public double rad2deg(double rad)
    {
        return rad * 180.0 / Math.PI;
    }

}
