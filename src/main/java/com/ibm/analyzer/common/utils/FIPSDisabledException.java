package com.ibm.analyzer.common.utils;

/**
 * Thrown when FIPS mode is required but could not be enabled.
 */
public class FIPSDisabledException extends Exception {
	/**
	 * The value is fixed because the class adds no fields of its own to serialize.
	 */
	private static final long serialVersionUID = 1L;

	public FIPSDisabledException(String message) {
		super(message);
	}
}
