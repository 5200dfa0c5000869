package com.landadex.subtitleparser.utils;

/**
 * Thrown when a file is not of the format its parser reads
 *
 */
public class FatalParsingException extends Exception {

	/**
	 * Exception is Serializable; the fixed serialVersionUID keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	public FatalParsingException(String message) {
		super(message);
	}
}
