package com.landadex.subtitleparser.utils;

/**
 * A point in time of a subtitle
 *
 */
public class Time {

	/** Time in milliseconds */
	public int	mseconds;

	/**
	 * An int of milliseconds reaches about 596 hours.
	 */
	public Time(int mseconds) {
		this.mseconds = mseconds;
	}
}
