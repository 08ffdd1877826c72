/*
 * Holds one process-wide CmdQueue behind static methods synchronized on the class, so all callers
 * share a single command queue. start creates and starts the queue, and stop stops it and drops
 * the reference. Until start is called, and between stop and the next start, every call logs an
 * error and does nothing; clearClient returns 0 and onCmdRsp returns null in that state. Commands
 * are added with a priority flag, and responses are passed back to the queue through onCmdRsp.
 */
package com.ralrevio.connector.conn.devices.btle;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.CmdQueue;

public class BTLECmdQueue {

    private static final Logger logger = new Logger("BTLECmdQueue");

    /**
     * Null when not started; only start and stop assign it, both under the class lock.
     */
    private static CmdQueue queue;

    //******************************************************************
    // EXISTENCE
    //******************************************************************

    public synchronized static void start() {
        // A second start while the queue is running logs an error and keeps the existing queue
        // instead of replacing it.
        if (queue == null) {
            logger.i("start");
            queue = new CmdQueue("BTLECmdQueue");
            queue.start();
        } else {
            logger.e("start already started");
        }
    }

    public synchronized static void stop() {
        if (queue != null) {
            logger.i("stop");
            queue.stop();
            // Clearing the field lets a later start create a fresh queue.
            queue = null;
        } else {
            logger.e("stop already stopped");
        }
    }

    //******************************************************************
    // COMMAND QUEUE MAIN INTERFACE
    //******************************************************************

    public synchronized static void add(boolean isP1, CmdQueue.Cmd cmd) {
        if (queue == null) {
            logger.e("add queue not started");
        } else {
            // isP1 is passed straight to CmdQueue.add; addP1 passes true and addP2 passes false.
            queue.add(isP1, cmd);
        }
    }

    public synchronized static void addP1(CmdQueue.Cmd cmd) {
        add(true, cmd);
    }

    public synchronized static void addP2(CmdQueue.Cmd cmd) {
        add(false, cmd);
    }

    public synchronized static int clearClient(Object clientId) {
        if (queue == null) {
            logger.e("clearClient queue not started");
            return 0;
        } else {
            return queue.clearClient(clientId);
        }
    }

    public synchronized static void clearP1() {
        if (queue == null) {
            logger.e("clearP1 queue not started");
        } else {
            queue.clearP1();
        }
    }

    public synchronized static void clearP2() {
        if (queue == null) {
            logger.e("clearP2 queue not started");
        } else {
            queue.clearP2();
        }
    }

    //******************************************************************
    // PROCESS CMD RSPS
    //******************************************************************

    public synchronized static CmdQueue.Cmd onCmdRsp(Object tag, Object optId, boolean rspOk, Object o) {
        if (queue == null) {
            logger.e("onCmdRsp not started", tag);
            return null;
        } else {
            // Returns whatever CmdQueue.onCmdRsp gives back for this tag and optional id.
            return queue.onCmdRsp(tag, optId, rspOk, o);
        }
    }

    public static CmdQueue.Cmd onCmdRsp(Object tag, Object optId, boolean rspOk) {
        // Not synchronized itself, but the four-argument overload it calls takes the class lock;
        // it passes null as the extra object.
        return onCmdRsp(tag, optId, rspOk, null);
    }

}
