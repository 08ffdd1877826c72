package com.ralrevio.common.avg;

/**
 * Rolling average over a fixed number of samples.
 */
public class RollAvg {

	private final int size;
	
	private final double[] window;

	private double sum = 0.0;

    private int index = 0;
	
	/**
	 * size must be positive. Zero makes add() index past the array and avg() divide by zero.
	 */
	public RollAvg(int size) {
		this.size = size;
		this.window = new double[size];

		for (int i = 0; i < size; ++i) {
			window[i] = 0.0;
		}
	}

	public RollAvg add(double newValue) {
		// The window starts as zeros and avg() always divides by size, so early averages are
		// pulled toward 0. For example, with size 4 and one sample of 8, the average is 2.
		sum -= window[index]; // Decrement sum by oldest value in the (circular) array

		window[index] = newValue;
		// Overwrite oldest value, which is no longer of interest,
		// i.e. index is read-location and write-location of the array.

		sum += newValue; // Add recent value

		index++;
		if (index == size) {
			index = 0; // wrap around
		}

		return this;
	}

	public double avg() {
		return sum / size;
	}
	
}
