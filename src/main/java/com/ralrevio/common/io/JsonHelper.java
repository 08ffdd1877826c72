/*
 * Static utilities for moving org.json trees to and from files and streams, and for pulling typed
 * values out of them. Writing walks a JSONObject or JSONArray recursively into an Android
 * JsonWriter and deletes the file when anything fails. The gzip variant instead serializes the
 * whole tree with toString and compresses it as UTF-8. Reading gets the text from StreamHelper and
 * then parses an object, an array, or whichever the leading bracket indicates, returning null on
 * failure. The query family resolves colon-separated paths and narrows the result to one type,
 * sharing one date formatter that is locked while parsing.
 */
package com.ralrevio.common.io;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.JsonWriter;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject helper methods.
 */
public class JsonHelper {

    @NonNull
    private static final Logger logger = new Logger("JsonHelper");

    /**
     * SimpleDateFormat keeps mutable parse state, so this shared instance is used only inside a
     * block synchronized on it. Its Z field accepts offsets written like +0000 with no colon,
     * which is why queryISO8601Date removes the colon first.
     */
    @NonNull
    private final static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    //----------------------------------------------------------------------------------
    // Read
    //----------------------------------------------------------------------------------

    public static boolean bool(@NonNull JSONObject jsonObject, @NonNull String key,
            boolean defaultValue) {
        // opt gives null for a missing key, so defaultValue comes back untouched. A Boolean is
        // used as is, and an Integer counts as true only when positive: 1 gives true, while 0 and
        // -3 give false. Any other type, such as the string "true" or a Long, is logged and the
        // default kept.
        Object value = jsonObject.opt(key);
        if (value != null) {
            if (value instanceof Boolean) {
                defaultValue = (Boolean) value;
            } else if (value instanceof Integer) {
                defaultValue = (Integer) value > 0;
            } else {
                logger.es("Unexpected type for " + key + " "
                        + value.getClass().getSimpleName());
            }
        }

        return defaultValue;
    }

    //----------------------------------------------------------------------------------
    // Write
    //----------------------------------------------------------------------------------

    /**
     * Write a JSONArray to a file.
     */
    public static boolean writeToFile(@NonNull JSONArray jsonArray, @NonNull File file) {
        return writeToFileInternal(jsonArray, file);
    }

    /**
     * Write a JSONObject to a file.
     */
    public static boolean writeToFile(@NonNull JSONObject jsonObject, @NonNull File file) {
        return writeToFileInternal(jsonObject, file);
    }

    /**
     * The public overloads pass only the two accepted types, so the IllegalArgumentException
     * branch covers direct misuse. FileWriter creates or truncates the file before anything is
     * written, so a partial file is deleted on failure; true means both writing and closing
     * succeeded.
     */
    private static boolean writeToFileInternal(@NonNull Object jsonType, @NonNull File file) {

        JsonWriter writer = null;
        boolean ok = false;

        if ((jsonType instanceof JSONArray) || (jsonType instanceof JSONObject)) {
            try {
                writer = new JsonWriter(new BufferedWriter(new FileWriter(file)));
                // The root value gets a null key because only object members are named.
                writeValue(writer, null, jsonType);
                ok = true;
            } catch (IOException e) {
                logger.e("writeToFileInternal IOException", e);
                e.printStackTrace();
            } catch (JSONException e) {
                logger.e("writeToFileInternal JSONException", e);
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        // Closing flushes the BufferedWriter, so a failure here means the data may
                        // not all be on disk, and ok is reset.
                        writer.close();
                    } catch (IOException e) {
                        ok = false;
                        logger.e("writeToFileInternal (close)", e);
                        e.printStackTrace();
                    }
                }
            }
        } else {
            throw new IllegalArgumentException(jsonType.getClass().getSimpleName());
        }

        if (!ok) {
            // The delete outcome is only logged; the method returns false either way.
            boolean deleted = file.delete();
            logger.ie(deleted, "writeToFileInternal delete", ToString.ok(deleted));
        }

        return ok;
    }

    /**
     * Recursive: for an object member the key is written before its value, while array elements
     * and the root pass null. Each value is dispatched by runtime type to the matching JsonWriter
     * call.
     */
    private static void writeValue(@NonNull JsonWriter writer, @Nullable String key,
            @NonNull Object value) throws IOException, JSONException {
        if (key != null) {
            writer.name(key);
        }

        if (value instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) value;

            writer.beginObject();
            {
                Iterator<String> it = jsonObject.keys();
                if (it != null) {
                    while (it.hasNext()) {
                        key = it.next();
                        // JSONObject.NULL is a non-null object of none of the checked types, so it
                        // reaches the last branch and is written as a JSON null.
                        value = jsonObject.get(key);
                        if (value != null) {
                            writeValue(writer, key, value);
                        }
                    }
                }
            }
            writer.endObject();

        } else if (value instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) value;

            writer.beginArray();
            {
                for (int i = 0; i < jsonArray.length(); i++) {
                    value = jsonArray.get(i);
                    if (value != null) {
                        writeValue(writer, null, value);
                    }
                }
            }
            writer.endArray();
        } else if (value instanceof String) {
            writer.value((String) value);
        } else if (value instanceof Integer) {
            writer.value((Integer) value);
        } else if (value instanceof Number) {
            writer.value((Number) value);
        } else if (value instanceof Boolean) {
            writer.value(((Boolean) value).booleanValue());
        } else {
            // Unknown type
            writer.nullValue();
        }
    }

    /**
     * Unlike writeToFile, the whole tree becomes one string in memory before it is written, and a
     * non-JSON argument is logged and gives false instead of throwing.
     */
    public static boolean writeToGZipFile(@NonNull Object json, @NonNull File file) {
        boolean ok = false;
        if ((json instanceof JSONArray) || (json instanceof JSONObject)) {
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(file);
                // If the GZIPOutputStream or the writer cannot be built, the writer never exists,
                // so the outer finally closes the file stream by itself.
                Writer writer = new OutputStreamWriter(new GZIPOutputStream(fileOutputStream),
                        "UTF-8");
                try {
                    writer.write(json.toString());
                    ok = true;
                } finally {
                    // Closing the writer closes the GZIPOutputStream, which writes the gzip
                    // trailer; without it the file could not be decompressed. The outer close of
                    // the file stream is then a second close.
                    writer.close(); // ensure proper flushing
                }
            } catch (UnsupportedEncodingException e) {
                logger.e("writeToFile UnsupportedEncodingException", e.getMessage());
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                logger.e("writeToFile FileNotFoundException", e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                // Reset because this IOException may come from the inner close after ok was
                // already set.
                ok = false;
                logger.e("writeToFile IOException", e.getMessage());
                e.printStackTrace();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        logger.e("writeToFile failed to close output", e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        } else {
            logger.e("writeToFile not a JSONArry or JSONObject");
        }
        return ok;
    }

    //----------------------------------------------------------------------------------
    // readFromStream
    //----------------------------------------------------------------------------------

    /**
     * Parse the JSONObject from a file.
     */
    @Nullable
    public static JSONObject fromFile(@NonNull File file) {
        JSONObject jsonObject = null;
        try {
            // A missing file is logged and gives null; otherwise true is passed so that fromStream
            // is asked to close the stream.
            jsonObject = fromStream(new FileInputStream(file), true);
        } catch (FileNotFoundException e) {
            logger.e("fromStream FileNotFoundException", e.getMessage());
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Parse the JSONObject from an input stream and optionally close the stream.
     */
    @Nullable
    public static JSONObject fromStream(@Nullable InputStream inputStream, boolean and_close) {
        JSONObject jsonObject = null;
        // A null text from StreamHelper is logged and ends in null with no parse attempt.
        String fromStream = StreamHelper.fromStream(inputStream, and_close);
        if (fromStream == null) {
            logger.e("fromStream StreamHelper.fromStream() return null");
        } else {
            try {
                // Text whose top level is an array throws JSONException here and yields null;
                // jsonFromStream accepts either kind.
                jsonObject = new JSONObject(fromStream);
            } catch (JSONException e) {
                logger.e("fromStream JSONException", e.getMessage());
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Parse the JSONArray from an input stream and optionally close the stream.
     */
    @Nullable
    public static JSONArray arrayFromStream(@Nullable InputStream inputStream, boolean and_close) {
        JSONArray jsonArray = null;
        String fromStream = StreamHelper.fromStream(inputStream, and_close);
        if (fromStream == null) {
            logger.e("fromStream StreamHelper.fromStream() return null");
        } else {
            try {
                // Object text fails here in the same way; both failures are logged and return
                // null.
                jsonArray = new JSONArray(fromStream);
            } catch (JSONException e) {
                logger.e("fromStream JSONException", e.getMessage());
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    //----------------------------------------------------------------------------------
    // helpers
    //----------------------------------------------------------------------------------

    @Nullable
    public static Object jsonFromStream(@Nullable InputStream inputStream, boolean and_close) {
        Object parsedObject = null;
        String fromStream = StreamHelper.fromStream(inputStream, and_close);
        if (fromStream == null) {
            logger.e("fromStream StreamHelper.fromStream() return null");
        } else {
            try {
                // Text that starts with '[', after any white space and over any number of lines, is
                // taken as an array. Anything else is parsed as a JSONObject.
                if (fromStream.matches("(?s)\\s*\\[.*")) {
                    parsedObject = new JSONArray(fromStream);
                } else {
                    // Anything not starting with '[' comes here, so a bare value like 42 or
                    // malformed text throws, and the method returns null.
                    parsedObject = new JSONObject(fromStream);
                }
            } catch (JSONException e) {
                logger.e("fromStream JSONException", e.getMessage());
                e.printStackTrace();
            }
        }
        return parsedObject;
    }

    //----------------------------------------------------------------------------------
    // helpers
    //----------------------------------------------------------------------------------

    /**
     * @return a JSONObject from a json String
     */
    @Nullable
    public static JSONObject newJSONObject(@NonNull String json) {
        JSONObject jsonObject = null;
        try {
            // Unlike the stream parsers, invalid input is swallowed without any log.
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            // Invalid JSON, return null
        }
        return jsonObject;
    }

    //----------------------------------------------------------------------------------
    // k:j:i strings
    //----------------------------------------------------------------------------------

    @Nullable
    public static Object query(@NonNull JSONObject j, @NonNull String q) {
        // Failures on this path are logged.
        return query(j, q, false);
    }

    /**
     * q is a colon-separated path, where each token is a key in a JSONObject or a decimal index in
     * a JSONArray. For example, "a:1:b" on {"a":[0,{"b":"x"}]} gives "x". Once a scalar is reached
     * the remaining tokens are ignored, so "a:b" on {"a":5} gives 5. A path of only colons splits
     * to no tokens and returns j itself. An empty-string result becomes null. A missing key, bad
     * index or non-numeric token gives null, and is logged unless quietly is set.
     */
    @Nullable
    public static Object query(@NonNull JSONObject j, @NonNull String q, boolean quietly) {
        Object o = null;
        try {
            // split drops trailing empty tokens but keeps leading ones, so "a:" reads as "a",
            // while ":a" first looks up the key "".
            String[] toks = q.split(":");
            o = j;
            for (String tok : toks) {
                // A scalar reached before the last token matches neither branch, so the remaining
                // tokens pass over it unchanged.
                if (o instanceof JSONObject) {
                    JSONObject n = (JSONObject) o;
                    // get throws JSONException for a missing key rather than returning null.
                    o = n.get(tok);
                } else if (o instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) o;
                    // parseInt throws NumberFormatException for a token like "x", and get throws
                    // JSONException for an index outside the array, such as 5 on a two-element
                    // array; both end in the catch below.
                    int index = Integer.parseInt(tok);
                    o = jsonArray.get(index);
                }
            }
            if (o != null) {
                if (o instanceof String) {
                    String s = o.toString();
                    if (s.isEmpty()) {
                        o = null;
                    }
                }
            }
        } catch (Exception e) {
            if (!quietly) {
                logger.e("query", q, "FAILED", e);
            }
            o = null;
        }
        return o;
    }

    @Nullable
    public static Integer queryInt(@NonNull JSONObject j, @NonNull String q) {
        return queryInt(j, q, false);
    }

    /**
     * Goes through the logging overload, so a missing path is logged before the default is
     * returned. Any non-Integer result, such as 2.5 or the string "7", also yields defsult.
     */
    public static int queryInt(@NonNull JSONObject j, @NonNull String q, int defsult) {
        Integer x = queryInt(j, q);
        return (x != null) ? x : defsult;
    }

    @Nullable
    public static Integer queryInt(@NonNull JSONObject j, @NonNull String q, boolean quietly) {
        Integer x = null;
        Object o = query(j, q, quietly);
        // Only an Integer qualifies; other numbers such as a Long or Double give null.
        if (o != null && o instanceof Integer) {
            x = (Integer) o;
        }
        return x;
    }

    @Nullable
    public static Boolean queryBool(@NonNull JSONObject j, @NonNull String q) {
        // There is no quiet form, so failures here are always logged. Only a real Boolean counts:
        // unlike bool, the value 1 gives null here.
        Boolean x = null;
        Object o = query(j, q);
        if (o instanceof Boolean) {
            x = (Boolean) o;
        }
        return x;
    }

    @Nullable
    public static Double queryDouble(@NonNull JSONObject j, @NonNull String q) {
        return queryDouble(j, q, false);
    }

    public static double queryDouble(@NonNull JSONObject j, @NonNull String q, double defsult) {
        Double x = queryDouble(j, q);
        return (x != null) ? x : defsult;
    }

    @Nullable
    public static Double queryDouble(@NonNull JSONObject j, @NonNull String q, boolean quietly) {
        Double x = null;
        Object o = query(j, q, quietly);
        // A Double or an Integer is accepted, the Integer widened so that 3 becomes 3.0; a Long or
        // a String gives null.
        if (o != null && o instanceof Double) {
            x = (Double) o;
        } else if (o != null && o instanceof Integer) {
            x = ((Integer) o).doubleValue();
        }
        return x;
    }

    @NonNull
    public static String queryString(@NonNull JSONObject j, @NonNull String q,
            @NonNull String defsult) {
        // An empty string at the path counts as missing, because query turns it into null, so
        // defsult is returned.
        String x = queryString(j, q);
        return (x != null) ? x : defsult;
    }

    @Nullable
    public static String queryString(@NonNull JSONObject j, @NonNull String q) {
        return queryString(j, q, false);
    }

    @Nullable
    public static String queryString(@NonNull JSONObject j, @NonNull String q, boolean quietly) {
        String x = null;
        Object o = query(j, q, quietly);
        if (o != null && o instanceof String) {
            x = (String) o;
        }
        return x;
    }

    @Nullable
    public static Date queryISO8601Date(@NonNull JSONObject j, @NonNull String q) {
        return queryISO8601Date(j, q, false);
    }

    @Nullable
    public static Date queryISO8601Date(@NonNull JSONObject j, @NonNull String q, boolean quietly) {

        // Expects text in the form yyyy-MM-ddTHH:mm:ss followed by Z or a +hh:mm offset; a value
        // that is not a String returns null.
        Date date = null;
        Object o = query(j, q, quietly);

        if (o != null && o instanceof String) {
            try {
                String input = (String) o;
                // Replacing Z gives every accepted input the same layout: the 19-character
                // date-time, then a sign at index 19 and the offset colon at index 22, so a
                // trailing +05:30 becomes +0530 after the next line.
                String s = input.replace("Z", "+00:00");
                assert s != null;
                // Drop the colon from the zone offset
                s = s.substring(0, 22) + s.substring(23);

                // Held only for the parse, since the shared formatter is not thread-safe.
                synchronized (dateFormat) {
                    date = dateFormat.parse(s);
                }
            } catch (Exception e) {
                // Any failure, such as a string shorter than 23 characters making substring throw
                // or a parse error, is printed here and returns null; nothing goes through logger,
                // even when quietly is false.
                e.printStackTrace();
            }
        }

        return date;
    }
}
