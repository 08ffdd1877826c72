package com.minevia.journeyplanner.util;

import android.content.Context;
import android.graphics.Point;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * Miscellaneous utils
 */
public class Util {

    /**
     * Transforms a String so that the first letter of each space-separated word is uppercase
     * @param givenString The string to be transformed
     * @return The transformed string
     */
    public static String toTitleCase(String givenString) {
        // Every space-separated word must be non-empty. Leading, trailing or doubled spaces, or an
        // empty input, make charAt(0) throw StringIndexOutOfBoundsException.
        String[] arr = givenString.split(" ");
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < arr.length; i++) {
            sb.append(Character.toUpperCase(arr[i].charAt(0)))
                    .append(arr[i].substring(1)).append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * Gets the content of a file in assets
     * @param context Context of the Activity
     * @param filename File name relative to assets folder
     * @return Content of the file as string, or null if it could not be read
     */
    public static String getFileContent(Context context, String filename) {
        String result = null;

        // Any exception while opening or reading is swallowed, so null means the whole read
        // failed and no partial content is returned.
        // Decodes with the platform default charset.
        try (InputStream input_stream = context.getAssets().open(filename);
             InputStreamReader input_stream_reader = new InputStreamReader(input_stream)) {

            char[] buf = new char[2048];
            StringBuilder sb = new StringBuilder();
            for (; ; ) {
                int n = input_stream_reader.read(buf);
                if (n < 0) {
                    break;
                }
                sb.append(buf, 0, n);
            }

            result = sb.toString();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Generates a random string of a given length with characters in the ASCII range 32-127
     * @param length Length of the string to be generated
     * @return Randomly generated string
     */
    public static String generateRandomString(int length) {
        Random generator = new Random();
        StringBuilder randomStringBuilder = new StringBuilder();

        for (int i = 0; i < length; i++) {
            // nextInt(96) yields 0..95, so characters span 32..127 inclusive, and 127 is the DEL
            // control character.
            char tempChar = (char) (generator.nextInt(96) + 32);
            randomStringBuilder.append(tempChar);
        }

        return randomStringBuilder.toString();
    }

    /**
     * Lowercase hex, two characters per byte, high nibble first. For example, 0xAB becomes "ab".
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();

        for (byte b : data) {
            // The byte is sign-extended to int before the shift, so the mask is required. For
            // example, (byte)0xAB is -85, and without the mask the shift keeps the extended high
            // bits, while with it the result is 0xA.
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;

            // high nibble first, then low nibble
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }

        return buf.toString();
    }

    public static String sha1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // ISO-8859-1 yields exactly one byte per char, so text.length() equals the byte count.
        // Chars outside Latin-1 are encoded as '?'.
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    public static int numberOfTiles(double north, double south, double east, double west, int fromZoom) {
        Point nw_t, se_t;
        int numTiles = 0;
        // Counts every zoom level from 16 down to fromZoom inclusive. If fromZoom is above 16, the
        // result is 0.
        for (int i = 16; i >= fromZoom; i--) {
            nw_t = tileFrom(north, west, i);
            se_t = tileFrom(south, east, i);

            // The north-west corner gives the smaller tile indices, so both spans are inclusive.
            // For example, x 10..11 and y 20..22 give 2 * 3 = 6 tiles.
            numTiles = numTiles + ((se_t.x - nw_t.x + 1) * (se_t.y - nw_t.y + 1));
        }

        return numTiles;
    }

    public static Point tileFrom(double latitude, double longitude, int zoom) {
        double n = Math.pow(2, zoom);
        double x = (180 + longitude) / 360 * n;
        // ln(tan + sec) is the Mercator projection of the latitude.
        double mercator = Math.log(Math.tan(deg2rad(latitude)) + sec(deg2rad(latitude)));
        // Maps the projected value so the north edge is 0 and the south edge is n. For example,
        // lat 0, lon 0, zoom 1 gives n = 2, x = 1, y = 1.
        double y = n * ((1 - (mercator / Math.PI)) / 2);
        // The int cast truncates toward zero. Longitude 180 gives x = n, one past the last tile.
        return new Point((int) x, (int) y);
    }

    public static double sec(double a) {
        return (1 / Math.cos(a));
    }

    public static double deg2rad(double deg) {
        return (Math.PI * deg / 180.0);
    }

    public static double rad2deg(double rad) {
        return (180.0 * rad / Math.PI);
    }
}
