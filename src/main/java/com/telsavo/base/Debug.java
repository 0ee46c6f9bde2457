package com.telsavo.base;

/**
 * Debug switches.
 */
public class Debug {
	/**
	 * When true, the renderer holds frames about 50 ms apart.
	 */
	public static final boolean DEBUG_PERFORMACE = false;
}
