/*
 * Public static access point that starts as an instance using only the interface defaults and can
 * be replaced by assignment.
 */
package com.calvodex.ciem.pmp;

public class PMPCIEMConnector {

    public static PMPCIEMAccessInterface pmpciemaccess =  new PMPCIEMAccessInterface(){};
  
}
