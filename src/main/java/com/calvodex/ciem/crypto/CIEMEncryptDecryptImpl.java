/*
 * Implements the contract by delegating each call to the static access object in PMPCIEMConnector.
 * The field is read on every call, so a replacement assigned there takes effect immediately. With
 * the default anonymous instance, every method here returns null.
 */
package com.calvodex.ciem.crypto;

import com.calvodex.ciem.pmp.PMPCIEMConnector;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class CIEMEncryptDecryptImpl implements CIEMEncryptDecrypt {
    @Override
    public String encryptPassword(String password) throws Exception {
        return PMPCIEMConnector.pmpciemaccess.encryptPassword(password);
    }

    @Override
    public String decryptPassword(String encryptedPassword) throws Exception {
        return PMPCIEMConnector.pmpciemaccess.decryptPassword(encryptedPassword);
    }

    @Override
    public ByteArrayInputStream encryptInputStream(InputStream inStream) throws Exception {
        return PMPCIEMConnector.pmpciemaccess.encryptInputStream(inStream);
    }

    @Override
    public byte[] decryptInputStream(InputStream inStream) throws Exception {
        return PMPCIEMConnector.pmpciemaccess.decryptInputStream(inStream);   
    }
}
