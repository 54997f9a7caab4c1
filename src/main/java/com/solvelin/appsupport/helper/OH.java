/*
 * Holds a static equality check that calls a.equals(b) only when a is not null.
 */
package com.solvelin.appsupport.helper;

public class OH {

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
