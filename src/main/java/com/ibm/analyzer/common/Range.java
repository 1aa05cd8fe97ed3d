package com.ibm.analyzer.common;

/**
 * A span of text: its start offset and its length.
 */
public class Range {
	private final int start;
	private final int length;

	/**
	 * No check is made; a negative start or length is kept as given.
	 */
	public Range(int start, int length) {
		this.start = start;
		this.length = length;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}
}
