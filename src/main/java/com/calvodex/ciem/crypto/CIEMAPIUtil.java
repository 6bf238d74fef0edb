/*
 * Static shortcuts that fetch the CIEMAPI singleton and pass each call to its loaded
 * implementation. The first call therefore triggers loading, and any loading exception surfaces
 * here.
 */
package com.calvodex.ciem.crypto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class CIEMAPIUtil {

    public static String encryptPassword(String password) throws Exception {
        return CIEMAPI.getInstance().getCIEMED().encryptPassword(password);
    }

    public static String decryptPassword(String encryptedPassword) throws Exception {
        return CIEMAPI.getInstance().getCIEMED().decryptPassword(encryptedPassword);
    }

    public static ByteArrayInputStream encryptInputStream(InputStream inStream) throws Exception {
        return CIEMAPI.getInstance().getCIEMED().encryptInputStream(inStream);
    }

    public static byte[] decryptInputStream(InputStream inStream) throws Exception {
        return CIEMAPI.getInstance().getCIEMED().decryptInputStream(inStream);
    }

}
