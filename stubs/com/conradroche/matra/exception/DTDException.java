/*
 * Stand-in for the exception of the Matra DTD parser, which no registry serves. It holds only the
 * constructor that this project calls; the DTDs themselves are parsed by com.wutka:dtdparser.
 */
package com.conradroche.matra.exception;

/**
 * Thrown when a DTD cannot be read or parsed.
 */
public class DTDException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what went wrong, naming the DTD file.
	 */
	public DTDException(String message) {
		super(message);
	}
}
