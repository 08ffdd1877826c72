package com.ralrevio.connector.pages.shimano;

/**
 * Holds the current, min and max adjustment, each shifted by the same offset.
 */
public class ShimanoAdjustment {
	
	public static final int NO_ADJUSTMENT_FUNCTION_VALUE = 0xFF;
	
	private final boolean adjustable;
	private final int minAdjustment;
	private final int maxAdjustment;
	private final int currentAdjustment;
	
	/**
	 * @param rawOffset The value added to the raw value(s) to get actual number of adjustments.
	 */
	public ShimanoAdjustment(final int currentRawValue, final int minRawValue, final int maxRawValue, final int rawOffset) {
		// Only the current value decides adjustability. Min and max are not checked against 0xFF.
		adjustable = NO_ADJUSTMENT_FUNCTION_VALUE != currentRawValue;
		// Example: raw current 3, min 0, max 6 with offset -3 give 0, -3, 3. An unadjustable
		// current of 0xFF still gets the offset added.
		currentAdjustment = currentRawValue + rawOffset;
		minAdjustment = minRawValue + rawOffset;
		maxAdjustment = maxRawValue + rawOffset;
	}
	
	/**
	 * @return <b>True</b> if the current raw value is not NO_ADJUSTMENT_FUNCTION_VALUE.
	 */
	public boolean hasAdjustment() {
		return adjustable;
	}

	public int getCurrentAdjustment() {
		return currentAdjustment;
	}

	public int getMinAdjustment() {
		return minAdjustment;
	}

	public int getMaxAdjustment() {
		return maxAdjustment;
	}

	@Override
	public String toString() {
		return "ShimanoAdjustment [hasAdj=" + adjustable + ", curr=" + currentAdjustment + ", min=" + minAdjustment + ", max=" + maxAdjustment + "]";
	}
}
