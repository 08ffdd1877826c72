package com.ralrevio.connector.util;

/**
 * Used to ensure that responses to actions can be discarded.  Also keeps track of the last value that was known to be requested and accepted.
 * <p>
 * It is useful when dealing with multiple clients that issue commands.  Such commands should:<br> 
 * <p>
 * 1. fail to be issued if there is a pending a confirmation,
 * OR<br> 
 * <p>
 * 2. fail to propagate their results if they aren't the most recent.<br> 
 *
**/

public class PendingValue<T> {
	/**
	 * All methods lock the instance. Null in either field means no value, so a null can never be
	 * held as a confirmed value.
	 */
	private T confirmedValue;
	private T pendingValue;
	
	/**
	 * tells the manager that the last requested value has been accepted.
	 */
	public synchronized void confirm() {
		// With nothing pending, this clears the confirmed value and isConfirmed becomes false.
		confirmedValue = pendingValue;
		pendingValue = null;
	}
	
	/**
	 * tells the manager that the last requested value has been accepted, but the accepted value isn't the same as the value that was pending.
	 * 
	 * @param value
	 */
	public synchronized void confirm(T value) {
		confirmedValue = value;
		pendingValue = null;
	}

	/**
	 * gets the value that is known to be acceptable
	 * 
	 * @return
	 */
	public synchronized T getConfirmed() {
		return confirmedValue;
	}
	
	/**
	 * whether a value is known to be acceptable
	 * 
	 * @return
	 */
	public synchronized boolean isConfirmed() {
		return confirmedValue != null;
	}
	
	/**
	 * tells the manager that a new value is pending.
	 * 
	 * @param value
	 */
	public synchronized void pending(T value) {
		// Replaces any earlier pending value; only the latest one is promoted by confirm().
		pendingValue = value;
	}
}
