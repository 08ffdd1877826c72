/*
 * Runs the system logcat command as a child process that writes to a timestamped text file, and
 * watches that file from a Poller. A single static session holds the folder, prefix, size limit,
 * process and file, guarded by the class lock. start creates the session; stop destroys the
 * process and clears it. Each poll stops everything if the file has disappeared. If the file has
 * passed maxMb, the poll calls restart, which stops the session and starts a fresh one with the
 * same settings in a new file.
 */
package com.ralrevio.common.log;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.threading.Poller;

import java.io.File;
import java.io.IOException;

/**
 * Stream all logcat messages to a file in a background thread. Files are rolled over when 
 * maxMb is reached.
 *
 */
public class LogcatFileSaver {
    
    @NonNull
    private final static Logger log = new Logger("LogcatFileSaver"); 
    
    private static class LogcatSession {
        @NonNull
        final File folder;
        
        @NonNull
        final String logFilePrefix;
        
        final int maxMb;
        
        @NonNull
        final Process process;

        @NonNull
        final File file;

        public LogcatSession(@NonNull File folder, @NonNull String logFilePrefix, int maxMb,
                @NonNull Process process,
                @NonNull File file) {
            this.folder = folder;
            this.logFilePrefix = logFilePrefix;
            this.maxMb = maxMb;
            this.process = process;
            this.file = file;
        }

        @Override
        public String toString() {
            return "Data [folder=" + folder + ", logFilePrefix=" + logFilePrefix + ", maxMb="
                    + maxMb + ", file=" + file + "]";
        }
    }
    
    /**
     * Null whenever logging is stopped. Every read or write of it goes through the class lock.
     */
    private static LogcatSession session;
    
    @NonNull
    private static Poller poller = new Poller(60000, "LogcatFileSaver") {
        
        @Override
        protected void onPoll() {
            // This is the same class lock as start and stop, which are reentered from here through
            // stop and restart.
            synchronized (LogcatFileSaver.class) {
                if (session == null) {
                    log.e("onPoll unexpected poll while no data");
                    poller.stop();
                }
                else if (!session.file.isFile()) {
                    log.e("onPoll file gone, stopping", session.file);
                    LogcatFileSaver.stop();
                }
                else {
                    // Size is measured in units of 1,000,000 bytes. For example, maxMb 5 with a
                    // 5,200,000-byte file gives 5.2, which triggers a rollover.
                    double mb = session.file.length() / 1000000d;
                    if (mb > session.maxMb) {
                        log.i("onPoll maxFileSize reached, rollover log");
                        restart();
                    }
                    else {
                        log.i("onPoll", mb, "of", session.maxMb, "mb");
                    }
                }
            }
        }
    };
    
    /**
     * Restart logcat logging
     * @return true if logging was restarted
     */
    public static boolean restart() {
        boolean success = false;
        LogcatSession temp;
        
        synchronized (LogcatFileSaver.class) {
            // The settings are copied first because stop clears session before start needs them.
            temp = session;
        }

        if (temp == null) {
            log.e("restart cannot restart when stopped");
        }
        else {
            stop();
            success = start(temp.folder, temp.logFilePrefix, temp.maxMb);
        }
        
        return success;
    }
    
    /**
     * Start logging to a file at the logcat level.
     * 
     * @param folder - the folder to store files in
     * @param logFilePrefix - the prefix of the filenames
     * @param maxMb - maximum file size in MB before the log is rolled over
     * @return true if successfully started
     */
    public static boolean start(File folder, String logFilePrefix, int maxMb) {
        boolean success = false;
        
        if (folder == null)
            throw new IllegalArgumentException("folder is null");
            
        if (logFilePrefix == null)
            throw new IllegalArgumentException("logFilePrefix is null");
            
        // Zero passes this check and makes any non-empty file roll over on the next poll.
        if (maxMb < 0)
            throw new IllegalArgumentException("maxMb must be positive");
        
        if (!folder.isDirectory()) {
            log.e("start folder does not exists", folder);
        }
        else {
            synchronized (LogcatFileSaver.class) {
                
                if (session != null) {
                    log.e("start already running");
                }
                else {
                    // The filename is the prefix, the start time as yyyyMMdd.HHmmss, and .txt.
                    String dateTime = TimeInstant.now().format("yyyyMMdd.HHmmss");
                    String filename = logFilePrefix + "." + dateTime + ".txt";
                    File file = new File(folder, filename);

                    try {
                        // logcat -f writes to the file itself in threadtime format, so this
                        // process keeps only the handle needed to destroy it.
                        Process process = Runtime.getRuntime().exec(new String[] {
                                "logcat", "-v", "threadtime", "-f", file.getAbsolutePath() });
                        
                        if (process == null) {
                            log.e("start Runtime.getRuntime().exec() returned null");
                            return false;
                        }
                        
                        session = new LogcatSession(folder, logFilePrefix, maxMb, process, file);
                        // The poller is restarted only after session is set, so its first poll
                        // sees a running session.
                        poller.restart();
                        log.i("start", file);
                    } catch (IOException e) {
                        log.e("start IOException", e);
                        e.printStackTrace();
                        return false;
                    }

                    success = true;
                }
            }
        }
        
        return success;
    }
    
    public static void stop() {
        synchronized (LogcatFileSaver.class) {
            if (session != null) {
                // Destroying the process ends writing to the current file; the file itself is
                // kept.
                session.process.destroy();
                session = null;
                poller.stop();
                log.i("stop");
            }
            else {
                log.e("stop already stopped");
            }
        }
    }
}
