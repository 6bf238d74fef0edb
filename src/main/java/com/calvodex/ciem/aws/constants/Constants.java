/*
 * Holds one shared constant, a client execution timeout of 100000.
 */
package com.calvodex.ciem.aws.constants;

public class Constants {

	public static final int CLIENT_EXECUTION_TIMEOUT = 100000;
}
