package com.telsavo.base;

/**
 * Compatibility switches for games that need them.
 */
public class Compatible {
	/**
	 * When true, B and C also hold UP and held keys repeat at the long delay.
	 */
	public static final boolean JUMP = false;
}
