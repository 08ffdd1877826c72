/*
 * Maintains an exponential moving average: the first value seeds it, then each add moves the
 * current value toward the new one by the given fraction.
 */
package com.ralrevio.common.avg;

/**
 * Exponential moving average 
 */
public class Exp {
	
	private final double factor;
	
	private double current = Double.MAX_VALUE;
	
	private int count = 0;
	
	public Exp(double newValueRatio) {
		factor = newValueRatio;
	}
	
	public double add(double value) {
		double current = (this.current != Double.MAX_VALUE) ? this.current : value;
		// With factor 0.25, current 8 and value 12: 8 - 2 + 3 = 9.
		this.current = (current) - (factor * current) + (factor * value);
		count++;
		return this.current;
	}
	
	public int getCount() {
		return count;
	}
	
	public static Exp createStd() {
		return new Exp(0.25);
	}

	public double get() {
		return current;
	}

	public boolean has() {
		return count > 0;
	}

}
