package com.ralrevio.common.display;

/**
 * The buttons of a display: the four corners, and the screen itself where it can be pressed.
 */
public enum DisplayButtonPosition {

	NORTH_EAST, NORTH_WEST, SOUTH_EAST, SOUTH_WEST, SCREEN
}
