/*
 * Two string constants, each equal to its own name.
 */
package com.calvodex.ciem.constant;

public class CIEMCONSTANT {

	public static final String MESSAGE = "MESSAGE";
	public static final String IS_SUCCESS = "IS_SUCCESS";

}
