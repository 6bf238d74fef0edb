/*
 * Converts the host product's positional proxy list into a JSON object keyed by the names
 * AWSProxySetup reads. A null list yields an empty object, which AWSProxySetup treats as no proxy.
 */
package com.calvodex.ciem.proxy;

import com.calvodex.ciem.pmp.PMPCIEMConnector;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProxyVariables {
    static boolean isProxyConfigured = false;
    
    public static JSONObject getProxySetting() throws Exception {
        JSONObject proxySettings = new JSONObject();
        ArrayList proxyDetailsList = PMPCIEMConnector.pmpciemaccess.getProductProxyDetails();
        if(proxyDetailsList != null) {
            // Needs at least five entries, and entries 0 to 3 must be non-null because toString is
            // called on each; only the password at index 4 is checked for null.
            String proxyDirectConn = proxyDetailsList.get(0).toString();
            if ("true".equals(proxyDirectConn)) {
                proxySettings.put("DIRECT_CONNECT", true);
            }
            
            proxySettings.put("SERVER_NAME", proxyDetailsList.get(1).toString());
            proxySettings.put("PORT", proxyDetailsList.get(2).toString());
            proxySettings.put("USER_NAME", proxyDetailsList.get(3).toString());
            if(proxyDetailsList.get(4) != null) {
                proxySettings.put("PASSWORD", proxyDetailsList.get(4).toString());
            }
        }
        return proxySettings;
    }
}
