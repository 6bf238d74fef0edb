/*
 * Interface with no methods, implemented anonymously by PAMCIEMConnector.
 */
package com.calvodex.ciem.pam;

public interface PAMCIEMAccessInterface {
}
