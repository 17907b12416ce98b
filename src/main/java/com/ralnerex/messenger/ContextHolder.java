/*
 * Creates a single UiToolkit when the class initializes and returns it.
 */
package com.ralnerex.messenger;

final class ContextHolder {
	private static UiToolkit toolkit;

	static {
		ContextHolder.toolkit = new UiToolkit();
	}

	static UiToolkit getToolkit() {
		return ContextHolder.toolkit;
	}
}
