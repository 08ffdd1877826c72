/*
 * Runs a two-state machine in which public calls and timer ticks become events handed to whichever
 * state object is current. doSomething1, doSomething2 and the poller all go through dispatchEvent,
 * which locks stateHolder so only one event is handled at a time. Each state's handleEvent picks a
 * reaction and may call setState, which swaps the current state, renames the log prefix and starts
 * or stops the poller. The poller runs only while the current state reports isPolling, so poll
 * events are only expected in ActiveState.
 */
package com.ralrevio.common.util;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;

public class StateMachineTemplate {
    
    @NonNull
    private static final Logger logger = new Logger("StateMachineTemplate"); 
    
    /**
     * event1 comes from doSomething1, event2 from doSomething2 and poll from each poller tick.
     */
    private enum Event {
        event1,
        event2,
        poll,
    }
    
    @NonNull
    private final StateHolder stateHolder = new StateHolder();
    
    /**
     * Each tick turns the poller's count into a poll event; the cast in ActiveState needs that
     * count to arrive as a Long.
     */
    private final Poller poller = new Poller(1000, "StateMachineTemplate") {
        @Override
        protected void onPoll() {
            dispatchEvent(Event.poll, poller.getPollCountSec());
        }
    };
    
    /**
     * Sample API function.
     * 
     * @param arg0
     * @param arg1
     * @return
     */
    public boolean doSomething1(@NonNull String arg0, long arg1) {
        logger.i("doSomething1", arg0, arg1);
        // The long arg1 is boxed to Long by the varargs call, which is the type ActiveState casts
        // it back to.
        return dispatchEvent(Event.event1, arg0, arg1);
    }
    
    /**
     * Sample API function.
     * 
     * @return
     */
    public boolean doSomething2() {
        logger.i("doSomething2");
        return dispatchEvent(Event.event2);
    }
    
    /**
     * The stateHolder lock puts API calls and poll ticks in one order, so no state ever sees two
     * events at once.
     */
    private boolean dispatchEvent(@NonNull Event event, @NonNull Object... args) {
        synchronized (stateHolder) {
            return stateHolder.state.handleEvent(event, args);
        }
    }
    
    /**
     * Runs inside handleEvent while dispatchEvent already holds the stateHolder monitor; Java
     * monitors are reentrant, so the nested lock does not deadlock.
     */
    private boolean setState(@NonNull State state) {
        synchronized (stateHolder) {
        
            logger.i("setState", stateHolder.state, "to", state);
            stateHolder.state = state;
            
            logger.setPrefix(state.toString());
    
            // Moving from IdleState to ActiveState starts the poller, and moving back stops it.
            if (state.isPolling()) {
                poller.restart();
            } else {
                poller.stop();
            }
            
            return true;
        }
    }
    
    /**
     * The holder is both the lock and the owner of the current state, so the lock object stays the
     * same while the state reference is replaced.
     */
    private class StateHolder {
        
        @NonNull
        State state = new IdleState();
        
    }
    
    /** Accessed from within a synchronized block */
    private abstract class State { 
        
        abstract boolean isPolling();
        
        abstract boolean handleEvent(@NonNull Event event, @NonNull Object... args);
        
        @NonNull
        @Override
        public abstract String toString();
        
        /**
         * Returns true: the event is accepted as a deliberate no-op, and the caller sees success.
         */
        boolean ignoreEvent(@NonNull Event event) {
            logger.i("handleEvent ignore", event);
            return true;
        }
        
        /**
         * Returns false so the public caller learns the event did not fit the current state.
         */
        boolean unexpectedEvent(@NonNull Event event) {
            logger.i("handleEvent unexpected", event);
            return false;
        }
        
    };
    
    private class IdleState extends State { // State1
        
        @Override
        @NonNull
        public String toString() {
            return "State1";
        }

        @Override
        boolean isPolling() {
            return false;
        }
        
        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            
            boolean success = false;
            
            switch (event) {
            case event1: 
                success = setState(new ActiveState());
                break;
            case event2: 
                success = ignoreEvent(event);
                break;
            case poll: 
                success = unexpectedEvent(event);
                break;
            default: 
                // Not reachable while all three events have cases; it fires only if an Event is
                // added without a matching case.
                Logger.assert_("Unhandled event " + event + "in state" + this);
                break;
            }
            
            return success;
        }
    }
    
    private class ActiveState extends State { // State2
        
        @Override
        @NonNull
        public String toString() {
            return "State2";
        }

        @Override
        boolean isPolling() {
            return true;
        }
        
        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            
            boolean success = false;
            
            switch (event) {
            case event1: {
                    // These casts rely on doSomething1 passing a String and then a long; any other
                    // types would throw ClassCastException.
                    String arg0 = (String) args[0];
                    Long arg1 = (Long) args[1];
                    assert arg0 != null;
                    assert arg1 != null;
                    logger.e("handleEvent", event, arg0, arg1);
                    success = setState(new IdleState());
                }
                break;
            case event2: 
                success = unexpectedEvent(event);
                break;
            case poll: {
                    Long pollCountSec = (Long) args[0];
                    assert pollCountSec != null;
                    // For example, a count of 10 logs "still" because 10 % 5 is 0, a count of 12
                    // logs nothing, and 31 returns to IdleState, which stops the poller.
                    if (pollCountSec > 30) {
                        setState(new IdleState());
                    } else if (pollCountSec % 5 == 0) {
                        logger.i("handleEvent", event, "still", this);
                    }
                    success = true;
                }
                break;
            default: 
                Logger.assert_("Unhandled event " + event + "in state" + this);
                break;
            }
            
            return success;
        }
    }

}
