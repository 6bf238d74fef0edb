/*
 * Holds a public, reassignable static instance of the empty access interface.
 */
package com.calvodex.ciem.pam;

public class PAMCIEMConnector {

	public static PAMCIEMAccessInterface pamciemaccess = new PAMCIEMAccessInterface() {
	};

}
