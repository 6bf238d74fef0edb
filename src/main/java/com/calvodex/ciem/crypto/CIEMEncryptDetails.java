/*
 * Both methods build and return a new, empty table on every call. Callers therefore get no column
 * names and can change the result without affecting later calls.
 */
package com.calvodex.ciem.crypto;

import java.util.Hashtable;

public class CIEMEncryptDetails {
    
    public static Hashtable<String,String> listSCHARColumns() throws Exception{
    	Hashtable<String,String> encryptedColumns = new Hashtable<String,String>();
    	return encryptedColumns;
    }
    
    public static Hashtable<String,String> listSBLOBColumns() throws Exception{
    	Hashtable<String,String> encryptedColumns = new Hashtable<String,String>();
    	return encryptedColumns;
    }
}
