/*
 * Buffers formatted log lines in memory and writes them in batches to timestamped CSV files on a
 * background thread, capping file size and file count. addEntry filters by level and queues a
 * quoted line. Once more than 2000 lines are waiting, or when saveLogFile is called, the whole
 * list is handed to a SaveThread and replaced with an empty one. The thread appends the batch to
 * the file named from the current time, halving that file first if it is over the size limit. It
 * then purges old files, clears the running-thread slot and posts the listener back through the
 * Handler, so only one save runs at a time.
 */
package com.ralrevio.common.log;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class LogFileSaver {
    
    /**
     * Timestamp format 19:57:23:074
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());

    public interface SaveLogFileListener {
        void onSaveLogFileComplete(File file);
    }
    
    /**
     * Holds the level, the pending lines and the running save thread, all read and written under
     * this object's lock.
     */
    private static class SaverState {
        int logLevel;
        List<String> entries = new ArrayList<>();
        SaveThread thread;
    }
    
    /**
     * The no-argument constructor binds to the Looper of the thread that constructs this saver, so
     * listener callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    
    @NonNull
    private final SaverState state = new SaverState();
    
    private final String prefix;
    
    private final SimpleDateFormat filenameFormat;
    
    private final int maxFilesToKeep;
    
    private final float maxFileSizeMb; // 看上去这里的MB指的是1000*1000...
    
    private final File folder;

    LogFileSaver(int logLevel, File folder, String prefix, String filenameTimeFormat, int maxFilesToKeep, float maxFileSizeMb) {
        this.state.logLevel = logLevel;
        this.folder = folder;
        this.prefix = prefix;
        this.filenameFormat = new SimpleDateFormat(filenameTimeFormat, Locale.US);
        this.maxFilesToKeep = maxFilesToKeep;
        this.maxFileSizeMb = maxFileSizeMb;
        
        // Old and future-dated files are trimmed as soon as a saver is created.
        purgeOldFiles();
    }
    
    public int getLogLevel() {
        synchronized (state) {
            return state.logLevel;
        }
    }
    
    public synchronized void setLogLevel(int logLevel) {
        Log.i("LogFileSaver", "setLogLevel " + logLevel);
        synchronized (state) {
            state.logLevel = logLevel;
        }
    }
    
    // *************************************************************************
    // Public
    // *************************************************************************
    
    void addEntry(int level, String tag, String message) {
        synchronized (state) {
            if (level >= state.logLevel) {
                // The check runs before the new line is added, so with 2001 lines pending, those
                // 2001 are handed off and the new line starts the fresh list. If a save is already
                // running, the request is skipped and the list keeps growing until a call after it
                // finishes.
                if (state.entries.size() > 2000) { // 当state中的entries超过2000条时，就进行log文件的保存
                    saveLogFile(null);
                }
                StringBuilder sb = new StringBuilder();
                // Each line has four quoted fields: time as HH:mm:ss:SSS, numeric level, tag and
                // message, e.g. "19:57:23:074","4","Main","started". Tag and message are inserted
                // as given.
                sb.append("\"").append(timestampFormat.format(new Date(System.currentTimeMillis()))).append("\",");
                sb.append("\"").append(level).append("\",");
                sb.append("\"").append(tag).append("\",");
                sb.append("\"").append(message).append("\"");
                sb.append("\n");
                state.entries.add(sb.toString());
            }
        }
    }
    
    @NonNull
    File[] listFiles() {
        return listLogFiles(folder, prefix);
    }
    
    void purgeOldFiles() {
        purgeOldLogFiles(folder, prefix, maxFilesToKeep);
    }

    /**
     * Saves pending log entries to a new csv log file. If a previous save is 
     * already in progress then this request is ignored
     */
    void saveLogFile(@Nullable SaveLogFileListener listener) {
        synchronized (state) {
            // The pending list goes to the thread and a fresh one is swapped in under the lock, so
            // the thread owns its batch alone. A call made while a save runs is dropped, including
            // its listener.
            if (state.thread == null) {
                state.thread = new SaveThread(state.entries, listener);
                state.entries = new ArrayList<>();
                state.thread.start();
            } else {
                Log.w("LogFileSaver", "saveLogFile cannot run, thread already running");
            }
        }
    }
    
    private File createLogFile() {
        // With a coarse filename format, several batches share one file and are appended to it.
        String timestamp = TimeInstant.now().format(filenameFormat);
        String filename = prefix + "." + timestamp + ".csv";
        return new File(folder, filename);
    }
    
    // *************************************************************************
    // listLogFiles
    // *************************************************************************
    
    static @NonNull File[] listLogFiles(final File folder, final String prefix) {
        // Matching is by name only. Sorting by name gives chronological order when the timestamp
        // format sorts that way. A folder that cannot be listed gives an empty array.
        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(prefix) && filename.endsWith(".csv");
            }});
        
        if (files != null) {
            Arrays.sort(files);
        } else {
            files = new File[0];
        }
        
        return files;
    }
    
    // *************************************************************************
    // purgeOldLogFiles
    // *************************************************************************
    
    static void purgeOldLogFiles(File folder, String prefix, int maxFilesToKeep) {
        final long now = System.currentTimeMillis();
        
        for (File file : listLogFiles(folder, prefix)) {
            // Files modified later than the current time are deleted first, before the count.
            if (file.lastModified() > now) {
                if (file.delete()) {
                    Log.w("LogFileSaver", "purgeOldLogFiles FUTURE delete OK " + file);
                } else {
                    Log.e("LogFileSaver", "purgeOldLogFiles FUTURE delete FAILED " + file);
                }
            }
        }
        
        final File[] files = listLogFiles(folder, prefix);
        
        final int numFiles = files.length;
        
        // The first names in sorted order are deleted. For example, 12 files with maxFilesToKeep
        // 10 deletes the first 2; with no more files than the limit, nothing is deleted.
        final int numToDelete = Math.max(numFiles - maxFilesToKeep, 0);
        
        Log.i("LogFileSaver", "purgeOldLogFiles deleting " + numToDelete + " of " + numFiles + " files");
        
        for (int i = 0; i < numToDelete; i++) {
            File file = files[i];
            if (file.delete()) {
                Log.i("LogFileSaver", "purgeOldLogFiles delete OK " + file);
            } else {
                Log.e("LogFileSaver", "purgeOldLogFiles delete FAILED " + file);
            }
        }
    }
    
    // *************************************************************************
    // SaveThread
    // *************************************************************************

    private class SaveThread extends Thread {
        
        private final List<String> pending;

        private final SaveLogFileListener listener;
        
        public SaveThread(List<String> pending, SaveLogFileListener listener) {
            this.pending = pending;
            this.listener = listener;
        }
        
        @Override
        public void run() {
            // 写入文件的流程
            FileWriter fileWriter = null;
            
            long start = TimePeriod.upTimeMs();
            final File file = createLogFile();
            
            try {
                // length() is a long divided by whole numbers, so the size is truncated to whole
                // units of 1,000,000 bytes before becoming a float, e.g. 2,999,999 bytes counts as
                // 2. A file that does not exist yet has length 0.
                float fileSize = (file.length() / 1000 / 1000); // MB为1000*1000
                if (fileSize > maxFileSizeMb) { // 文件大小超过maxFileSizeMb时就进行halveFile
                    Log.i("LogFileSaver", "saveLogFile file size max reached " + fileSize + "mb, halving " + file);
                    halveFile(file);
                    fileSize = (file.length() / 1000 / 1000);
                }
                
                Log.i("LogFileSaver", "saveLogFile writing " + pending.size() + " entries to " + file + " " + fileSize + "KB");
                // The file is opened for append so batches sharing a filename accumulate. The
                // close in finally covers the path where writing throws.
                fileWriter = new FileWriter(file, true); // append=true
                
                for (String line : pending) {
                    fileWriter.write(line);
                }
                
                fileWriter.close();
            } catch (IOException e) {
                Log.e("LogFileSaver", "saveLogFile (write) " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e) {
                        Log.e("LogFileSaver", "saveLogFile (close) " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            
            Log.i("LogFileSaver", "saveLogFile took " + TimePeriod.upTimeElapsedMs(start) + "ms");
            
            // Purging runs before the thread slot is cleared, so no second save can start until it
            // finishes.
            purgeOldFiles();

            synchronized (state) {
                state.thread = null;
            }
            
            // The listener receives the file even if writing failed, and it runs on the Handler's
            // thread.
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSaveLogFileComplete(file);
                    }
                });
            }
        }
        
        private void halveFile(File file) {
            BufferedReader br = null;
            PrintWriter pw = null;

            // The drop count is the byte length divided by 200, e.g. 3,000,000 bytes gives 15,000.
            // Lines are kept only once linesRead exceeds that count, so 15,001 lines are dropped
            // and the rest copied to a .tmp file.
            final long numLinesToDrop = (file.length() / 100) / 2;
            
            int linesRead = 0;
            int linesWritten = 0;
            
            File tmpFile = new File(file.getAbsolutePath() + ".tmp");
            
            try {
                br = new BufferedReader(new FileReader(file));
                pw = new PrintWriter(new FileWriter(tmpFile));
                String line;
                while ((line = br.readLine()) != null) {
                    if (linesRead > numLinesToDrop) {
                        pw.println(line);
                        linesWritten++;
                    }
                    ++linesRead;
                }
                
                Log.i("LogFileSaver", "half deleted first " + numLinesToDrop + " lines, " + linesWritten + " lines remain");
            } catch (Exception e) {
                Log.e("LogFileSaver", "half " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (pw != null) {
                    pw.close();
                }
            }
            
            // The original is replaced only if both files exist, so a copy that never created the
            // .tmp file leaves the original untouched.
            if (file.exists() && tmpFile.exists()) {
                if (!file.delete()) {
                    Log.e("LogFileSaver", "delete FAILED" + file);
                }
                if (!tmpFile.renameTo(file)) {
                    Log.e("LogFileSaver", "renameTo FAILED" + file + " " + tmpFile);
                }
            }
        }
    }
}
