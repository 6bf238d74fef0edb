/*
 * Contract the configured implementation class must satisfy: passwords map string to string, and
 * streams are encrypted into an in-memory stream or decrypted into a byte array.
 */
package com.calvodex.ciem.crypto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public interface CIEMEncryptDecrypt {    
    public String encryptPassword(String password) throws Exception;
    public String decryptPassword(String encryptedPassword) throws Exception;
    public ByteArrayInputStream encryptInputStream(InputStream inStream) throws Exception;        
    public byte[] decryptInputStream(InputStream inStream) throws Exception;    
}
