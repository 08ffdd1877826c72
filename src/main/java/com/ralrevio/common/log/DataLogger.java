/*
 * Keeps a process-wide registry of named loggers, each writing comma-joined rows into a
 * gzip-compressed file named name.csv.gz. register adds a logger and starts it at once if a folder
 * is already active. startAllLoggers records the folder and opens every registered logger there,
 * while stopAllLoggers flushes and closes them all and clears the folder. Each logger guards its
 * writer with its own lock, and write silently drops rows while the writer is null, so rows are
 * recorded only between start and stop.
 */
package com.ralrevio.common.log;

import android.support.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class DataLogger {
    
    private static final Logger log = new Logger("DataLogger");

    /**
     * The registry object is also the lock for both the folder and the map.
     */
    private static final LoggerRegistry registry = new LoggerRegistry();
    
    private static class LoggerRegistry {
        File folder;
        final Map<String, DataLogger> loggers = new HashMap<>();
    }
    
    public static void startAllLoggers(File folder) {
        synchronized (registry) {
            // Only the first start takes effect. A later call with another folder is logged and
            // ignored until stopAllLoggers clears the folder.
            if (registry.folder == null) {
                log.i("startAllLoggers", folder);
                registry.folder = folder;
                for (DataLogger logger : registry.loggers.values()) {
                    logger.startLogging(folder);
                }
            } else if (!folder.equals(registry.folder)) {
                log.e("startAllLoggers already started at a different folder", registry.folder);
            } else {
                log.i("startAllLoggers already started at", folder);
            }
        }
    }
    
    public static void stopAllLoggers() {
        log.i("stopAllLoggers");
        synchronized (registry) {
            for (DataLogger logger : registry.loggers.values()) {
                logger.stopLogging();
            }
            registry.folder = null;
        }
    }
    
    // *************************************************************************
    // Public - Static
    // *************************************************************************
    /**
     * Register a new data logger. Logging starts immediately if the loggers have already been started.
     * If the name already exists then it will be '-1', '-2' etc suffixed until a unique name is found.
     * 
     * @return DataLogger
     */
    @NonNull
    public static DataLogger register(String name, String... columns) {
        // Each retry appends to the already suffixed name, so with "gps" and "gps-1" taken the
        // loop tries "gps-1-2" next.
        DataLogger existing = registry.loggers.get(name);
        int i = 1;
        while (existing != null) {
            name += "-" + i;
            existing = registry.loggers.get(name);
            ++i;
        }

        DataLogger logger = new DataLogger(name, columns);
        log.i("register", name, "as", logger);
        
        synchronized (registry) {
            registry.loggers.put(name, logger);
            // Under the registry lock, a logger registered after startAllLoggers opens its file in
            // the current folder immediately.
            if (registry.folder != null) {
                logger.startLogging(registry.folder);
            }
            
            return logger;
        }
    }
    
    /**
     * Remove the DataLogger from the registry and stop logging
     *
     * @param logger - the DataLogger to stop logging
     */
    public static void unregister(DataLogger logger) {
        log.i("unregister", logger);
        // The writer is closed before the registry entry is removed. An entry missing from the map
        // is only logged.
        logger.stopLogging();
        synchronized (registry) {
            if (registry.loggers.remove(logger.name) == null) {
                log.e("unregister", logger, "not found");
            }
        }
    }
    
    /**
     * This mutable holder lets the final field serve as a per-logger lock while the writer inside
     * it is swapped between null and an open stream.
     */
    private static class WriterHolder {
        Writer writer;
    }

    private final WriterHolder state = new WriterHolder();
    
    private final String name;
    private final String[] columns;
    private final Logger logger;
    
    private DataLogger(String name, String[] columns) {
        this.name = name;
        this.columns = columns;
        this.logger = new Logger("DataLogger-" + this.name);
    }
    
    private void startLogging(File folder) {
        synchronized (state) {
            if (state.writer != null) {
                logger.i("startLogging already started");
                return;
            }

            logger.i("startLogging");

            // Opening replaces any existing file of the same name in the folder.
            final String filename = name + ".csv.gz";
            final File file = new File(folder, filename);
            
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(new BufferedOutputStream(fileOutputStream));
                state.writer = new OutputStreamWriter(gzipOutputStream);
                // The header goes through write, whose lock is reentrant here. The columns array
                // is passed as the varargs array itself, so an empty array logs an error and
                // leaves the file without a header.
                write(columns);
            } catch (FileNotFoundException e) {
                logger.e("startLogging FileNotFoundException", e);
                e.printStackTrace();
            } catch (IOException e) {
                logger.e("startLogging IOException", e);
                e.printStackTrace();
            }
        }
    }
    
    private void stopLogging() {
        synchronized (state) {
            if (state.writer == null) {
                logger.i("stopLogging already stopped");
                return;
            }
            
            logger.i("stopLogging");

            try {
                // Flush and close are tried separately so a failed flush still attempts the close.
                // The writer is cleared either way so startLogging can open a new file.
                state.writer.flush();
            } catch (IOException e) {
                logger.e("stopLogging IOException (flush)", e);
                e.printStackTrace();
            }
            
            try {
                state.writer.close();
            } catch (IOException e) {
                logger.e("stopLogging IOException (close)", e);
                e.printStackTrace();
            }
            
            state.writer = null;
        }
    }
    
    public void write(Object... values) {
        synchronized (state) {
            if (values.length == 0) {
                logger.e("write invalid empty values");
                return;
            }
            
            if (state.writer == null) {
                return;
            }
            
            StringBuilder sb = new StringBuilder();
            // Values are joined with commas and no trailing comma; StringBuilder prints null as
            // null. For example, write(1, 2.5, "a") gives 1,2.5,a and a newline. Nothing is
            // quoted.
            for (int i = 0; i < values.length - 1; i++) {
                sb.append(values[i]);
                sb.append(',');
            }
            sb.append(values[values.length - 1]);
            sb.append("\n");
            
            try {
                state.writer.write(sb.toString());
            } catch (IOException e) {
                logger.e("write IOException", e);
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public String toString() {
        return "DataLogger ["+ name + ", cols=" + Arrays.toString(columns) + "]";
    }

}
