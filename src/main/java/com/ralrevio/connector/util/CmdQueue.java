package com.ralrevio.connector.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Encapsulates a thread for CMD queueing.
 */
public final class CmdQueue {

    /**
     * The result of a send operation.
     */
    public static enum CmdSendResult {
        /**
         * Command was successfully sent and a response is expected.
         */
        SENT_OK,
        /**
         * Attempt to send the command failed.
         */
        SEND_FAIL,
        /**
         * Attempt to send the command failed but there is no need to retry.
         */
        SEND_FAIL_DONE,
        /**
         * Command was successfully sent and no need to wait for a response.
         */
        SENT_OK_DONE,
    }

    /**
     * A subclass of Cmd encapsulates a CMD request and response.
     */
    public static abstract class Cmd {
        /**
         * Measured from just before sendReq, so the time spent sending counts toward this limit.
         */
        private final int rspTimeoutMs;
        private final int maxAttempts;
        @NonNull
        private final Object clientId;
        @NonNull
        private final Object cmdId;
        @Nullable
        private final Object uniqueId;

        /**
         * Counts every send whatever its result, and is never reset.
         */
        private int attempts;
        /**
         * Null means no response yet. The worker polls this until it is set or the timeout passes.
         */
        private Boolean rspOk;
        @Nullable
        private Object rspObject;

        @NonNull
        public Object getCmdId() {
            return cmdId;
        }

        /**
         * Subclass should use this ctor.
         * 
         * @param cmdId
         *            Identifies the thing being commanded, or the whole command
         * @param rspTimeoutMs
         *            The amount of time the device has to reply to the command
         * @param maxAttempts
         *            The maximum number of attempts to send this CMD
         */
        protected Cmd(@NonNull Object clientId, @NonNull Object cmdId, @Nullable Object uniqueId, int rspTimeoutMs, int maxAttempts) {
            this.clientId = clientId;
            this.cmdId = cmdId;
            this.rspTimeoutMs = rspTimeoutMs;
            this.maxAttempts = maxAttempts;
            this.uniqueId = uniqueId;
        }

        /**
         * Two instances are considered equal if they have the same
         * reference.
         */
        @Override
        public final boolean equals(Object o) {
            // Identity equality lets List.remove take out exactly this instance and not a similar
            // command; use matches() for similarity.
            return super.equals(o);
        }

        /**
         * Uses the identity hash code, consistent with equals.
         */
        @Override
        public final int hashCode() {
            return super.hashCode();
        }

        /**
         * Two instances are considered similar if they have the same
         * references or the same clientId, cmdId and uniqueId.
         */
        public boolean matches(@Nullable Cmd other) {
            if (other == null)
                return false;

            if (this.equals(other))
                return true;

            // A null uniqueId matches only another null uniqueId.
            return this.clientId.equals(other.clientId) && this.cmdId.equals(other.cmdId)
                    && ((uniqueId != null) ? uniqueId.equals(other.uniqueId) : other.uniqueId == null);
        }

        /**
         * Should send the CMD request and return the send result.
         */
        @NonNull
        public abstract CmdSendResult sendReq();

        public synchronized int incAttempts() {
            attempts++;
            return attempts;
        }

        /**
         * Clears the response so the next attempt waits afresh. attempts is kept, so the count
         * builds up across retries.
         */
        private void reset() {
            rspOk = null;
            rspObject = null;
        }

        @Override
        public String toString() {
            return cmdId.toString();
        }

        /**
         * Called when an associated CMD response (of ok) is received.
         */
        protected void onCmdRspOk(@Nullable Object responseObject) {

        }

        /**
         * Called when the command fails.
         */
        protected void onCmdFail() {

        }

        @Nullable
        private synchronized Boolean getRspOk() {
            return rspOk;
        }

        /**
         * Called from onCmdRsp on the caller's thread and read by the worker through getRspOk.
         * Both are synchronized on this Cmd.
         */
        private synchronized void setResponse(boolean rspOk, @Nullable Object rspObject) {
            this.rspOk = rspOk;
            this.rspObject = rspObject;
        }

    }

    /**
     * All fields are guarded by synchronizing on this object.
     */
    private static class QueueState {

        @Nullable
        Cmd current = null; // the 1 in flight CMD

        @NonNull
        final List<Cmd> highPriority = new ArrayList<>();

        @NonNull
        final List<Cmd> lowPriority = new ArrayList<>();

        @NonNull
        final Set<Object> sentClientIds = new HashSet<>(); // to prevent sending
                                                           // consecutive
                                                           // commands to the
                                                           // same client

        boolean stopped = false;

    }

    @NonNull
    private final Logger logger;

    @NonNull
    private final QueueState queues = new QueueState();

    @NonNull
    private final Thread worker = new Thread() {
        @Override
        public void run() {
            while (!isStopped()) {
                // get the next CMD to send
                Cmd cmd = nextCmd();
                if (cmd == null) {
                    // Sleeps up to 1 s. add(), onCmdRsp() and stop() interrupt the worker to wake
                    // it early.
                    sleepBriefly("nothing to do");
                    continue;
                } else {
                    logger.v("==== Sending", cmd);
                }

                final long start = TimePeriod.upTimeMs();

                // now send the CMD
                CmdSendResult result = cmd.sendReq();

                // Incremented after every send, so maxAttempts of 1, or of 0 or less, allows
                // exactly one try.
                int attempts = cmd.incAttempts();
                final boolean exhaustedAttempts = attempts >= cmd.maxAttempts;

                switch (result) {
                    case SENT_OK:
                        logger.v("SENT_OK attempts=" + attempts);

                        // the command was sent but we are still waiting for a
                        // response (ok?)

                        while (cmd.getRspOk() == null && !TimePeriod.upTimeHasElapsed(start, cmd.rspTimeoutMs)) {
                            // Polls at 1 s steps. onCmdRsp interrupts the sleep, so a response is
                            // seen without waiting out the full step.
                            sleepBriefly("WAIT_RSP");
                        }

                        String why = TimePeriod.upTimeElapsedMs(start) + "ms";

                        Boolean rspOk = cmd.getRspOk();

                        if (rspOk != null && rspOk) {
                            logger.d("SENT_OK RSP_OK", why);
                            // Runs outside the queue lock. If the command was already cleared from
                            // its list, the removals below do nothing.
                            cmd.onCmdRspOk(cmd.rspObject);
                            synchronized (queues) {
                                // this command is good, remove it
                                queues.highPriority.remove(cmd);
                                queues.lowPriority.remove(cmd);
                            }
                        } else {
                            if (rspOk != null) {
                                logger.w("SENT_OK RSP_FAIL", why,
                                        exhaustedAttempts ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
                            } else {
                                logger.w("SENT_OK TIMEOUT", why,
                                        exhaustedAttempts ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");
                            }
                            // this command was rejected, skip this client
                            // for a while
                            synchronized (queues) {
                                // The client goes into the skip set, so nextCmd prefers commands
                                // for other clients. This same command is retried only once the
                                // set has been cleared.
                                queues.sentClientIds.add(cmd.clientId);
                                if (exhaustedAttempts) {
                                    // the attempts were exhausted! trigger the
                                    // command failed callback
                                    cmd.onCmdFail();
                                    queues.highPriority.remove(cmd);
                                    queues.lowPriority.remove(cmd);
                                } else {
                                    cmd.reset();
                                }
                            }
                        }
                        break;
                    case SENT_OK_DONE:
                        logger.d("SENT_OK_DONE");
                        synchronized (queues) {
                            // this command is good, remove it
                            queues.highPriority.remove(cmd);
                            queues.lowPriority.remove(cmd);
                        }
                        break;
                    case SEND_FAIL:

                        // the command failed to send, pick one of the other
                        // queued CMDs to try

                        logger.w("SEND_FAIL", exhaustedAttempts ? "NO_MORE_ATTEMPTS" : "TRY_AGAIN");

                        synchronized (queues) {
                            // An exhausted SEND_FAIL drops the command without calling onCmdFail.
                            queues.sentClientIds.add(cmd.clientId);
                            if (exhaustedAttempts) {
                                queues.highPriority.remove(cmd);
                                queues.lowPriority.remove(cmd);
                            }
                        }
                        break;
                    case SEND_FAIL_DONE:
                        logger.w("SEND_FAIL_DONE");
                        // the command failed to send and will never succeed
                        synchronized (queues) {
                            // SEND_FAIL_DONE removes the command after one try and does not call
                            // onCmdFail.
                            queues.sentClientIds.add(cmd.clientId);
                            // this command is done (fail), remove it
                            queues.highPriority.remove(cmd);
                            queues.lowPriority.remove(cmd);
                        }
                        break;
                    default:
                        // continue
                        break;
                }
            }
        }

        private void sleepBriefly(String why) {
            try {
                // interrupted() clears the flag. A wake-up that arrives while the worker is busy
                // therefore skips the next sleep instead of being lost.
                if (!interrupted()) {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                // woken up early, carry on
            }
        }

    };

    public CmdQueue(@NonNull String logTag) {
        logger = new Logger("CmdQueue-" + logTag);
    }

    /**
     * Returns the command last picked by nextCmd. It stays set after that command finishes, until
     * the worker picks again.
     */
    @Nullable
    public Cmd getCmd() {
        synchronized (queues) {
            return queues.current;
        }
    }

    /**
     * Picks from the high priority list first, then the low one, skipping clients in
     * sentClientIds. If every queued command is skipped, the set is cleared and the method
     * recurses. The lists are non-empty and the set is now empty, so the second pass always picks
     * one. Example: with only clients A and B queued and both in the set, the set clears and the
     * first high-priority command is taken.
     */
    @Nullable
    private Cmd nextCmd() {
        synchronized (queues) {
            if (queues.highPriority.isEmpty() && queues.lowPriority.isEmpty()) {
                queues.current = null;
            } else {
                for (Cmd cmd : queues.highPriority) {
                    if (queues.sentClientIds.contains(cmd.clientId))
                        continue;
                    queues.current = cmd;
                    return queues.current;
                }
                for (Cmd cmd : queues.lowPriority) {
                    if (queues.sentClientIds.contains(cmd.clientId))
                        continue;
                    queues.current = cmd;
                    return queues.current;
                }
                queues.sentClientIds.clear(); // reset
                // Safe to re-enter because synchronized locks are reentrant.
                queues.current = nextCmd(); // recurse
            }
        }
        return queues.current;
    }

    private boolean isStopped() {
        synchronized (queues) {
            return queues.stopped;
        }
    }

    /**
     * When uniqueId is set, a queued command matching on client, cmdId and uniqueId is replaced at
     * its own position, keeping its place in line. Without a uniqueId the command is always
     * appended, so duplicates can queue. Only the chosen list is searched. If the replaced command
     * is in flight, the worker finishes the old instance, and the new one stays queued because
     * removal is by identity.
     */
    public void add(boolean highPriority, @NonNull Cmd cmd) {
        synchronized (queues) {
            List<Cmd> queue = highPriority ? queues.highPriority : queues.lowPriority;
            // scan to see if an equal CMD is already in the queue
            int duplicateCmd = -1;

            if (cmd.uniqueId != null) {
                // search through existing CMDs to find one with a matching
                // unique id and replace it in place
                for (int index = 0; index < queue.size(); index++) {
                    Cmd existingCmd = queue.get(index);
                    assert (existingCmd != null);

                    if (existingCmd.matches(cmd)) {
                        duplicateCmd = index;
                        queue.remove(duplicateCmd);
                        break;
                    }
                }
            }

            if (duplicateCmd >= 0) {
                queue.add(duplicateCmd, cmd);
            } else {
                queue.add(cmd);
            }
        }
        // Called outside the lock to wake a sleeping worker.
        worker.interrupt(); // wakeup the worker thread
    }

    /**
     * Removes the client's queued commands from both lists and returns how many were removed. An
     * in-flight command keeps running, and its response is still accepted, since current is left
     * unchanged.
     */
    public int clearClient(Object clientId) {
        int count = 0;
        synchronized (queues) {
            Iterator<Cmd> itr;
            itr = queues.highPriority.iterator();
            while (itr.hasNext()) {
                Cmd cmd = itr.next();
                assert (cmd != null);
                if (cmd.clientId.equals(clientId)) {
                    itr.remove();
                    count++;
                }
            }
            itr = queues.lowPriority.iterator();
            while (itr.hasNext()) {
                Cmd cmd = itr.next();
                assert (cmd != null);
                if (cmd.clientId.equals(clientId)) {
                    itr.remove();
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Empties the high priority list.
     */
    public void clearP1() {
        synchronized (queues) {
            logger.i("clearP1", queues.highPriority.size());
            queues.highPriority.clear();
        }
    }

    /**
     * Empties the low priority list.
     */
    public void clearP2() {
        synchronized (queues) {
            logger.i("clearP2", queues.lowPriority.size());
            queues.lowPriority.clear();
        }
    }

    @Nullable
    public Cmd onCmdRsp(@NonNull Object clientId, @NonNull Object cmdId, boolean rspOk) {
        return onCmdRsp(clientId, cmdId, rspOk, null);
    }

    @Nullable
    public Cmd onCmdRsp(@NonNull Object clientId, @NonNull Object cmdId, boolean rspOk, @Nullable Object rspObject) {
        Cmd cmd = null;
        synchronized (queues) {
            if (queues.current != null && queues.current.clientId.equals(clientId) && queues.current.cmdId.equals(cmdId)) {
                logger.v("confirmCmd", cmdId, rspOk);
                queues.current.setResponse(rspOk, rspObject);
                cmd = queues.current;
            } else {
                logger.e("confirmCmd unexpected", cmdId, "expecting", queues.current);
            }
        }
        worker.interrupt();
        return cmd;
    }

    /**
     * Thread.start throws if called twice, so a queue can be started only once and cannot be
     * restarted after stop().
     */
    public void start() {
        logger.i("start");
        worker.start();
    }

    /**
     * Drops all queued commands without calling onCmdFail. The worker exits at its next loop check
     * after finishing the step it is in.
     */
    public void stop() {
        logger.i("stop");
        synchronized (queues) {
            queues.stopped = true;
            queues.highPriority.clear();
            queues.lowPriority.clear();
        }
        worker.interrupt();
    }

}
