/*
 * Builds an AWS SDK client configuration from the proxy settings that ProxyVariables returns. Both
 * methods set host, port and, when a user name key exists, credentials; the second also sets a
 * client execution timeout. Each returns null when there is no server name or direct connect is
 * set, so callers must handle null.
 */
package com.calvodex.ciem.proxy;

import com.amazonaws.ClientConfiguration;
import com.calvodex.ciem.aws.constants.Constants;

import org.json.JSONObject;

public class AWSProxySetup {
    /**
     * Returns null, not a plain configuration, when no proxy server is set or the product connects
     * directly.
     */
    public ClientConfiguration awsProxySettings() throws Exception {
        JSONObject proxySettings = ProxyVariables.getProxySetting();
        ClientConfiguration proxyForAWS = new ClientConfiguration();
        if (proxySettings != null && proxySettings.has("SERVER_NAME") && !proxySettings.optBoolean("DIRECT_CONNECT")) {
            proxyForAWS.setProxyHost(proxySettings.optString("SERVER_NAME"));
            // optString yields an empty string for a missing PORT, so Integer.valueOf throws
            // NumberFormatException on a missing or non-numeric port.
            proxyForAWS.setProxyPort(Integer.valueOf(proxySettings.optString("PORT")));
           
            // optString with a null default returns null only when the key is absent, so an empty
            // user name still sets credentials.
            if (proxySettings.optString("USER_NAME", null) != null) {
                proxyForAWS.setProxyUsername(proxySettings.optString("USER_NAME"));
                // A missing PASSWORD key becomes an empty string here.
                proxyForAWS.setProxyPassword(proxySettings.optString("PASSWORD"));
            }
            return proxyForAWS;
        }
        return null;
    }
    
    // Timeout in milliseconds; values up to CLIENT_EXECUTION_TIMEOUT fall back to it
    public ClientConfiguration awsProxyWithTimeOutSettings(int timeOut) throws Exception {
        JSONObject proxySettings = ProxyVariables.getProxySetting();
        ClientConfiguration proxyForAWS = new ClientConfiguration();
        if (proxySettings != null && proxySettings.has("SERVER_NAME") && !proxySettings.optBoolean("DIRECT_CONNECT")) {
            proxyForAWS.setProxyHost(proxySettings.optString("SERVER_NAME"));
            proxyForAWS.setProxyPort(Integer.valueOf(proxySettings.optString("PORT")));
           
            if (proxySettings.optString("USER_NAME", null) != null) {
                proxyForAWS.setProxyUsername(proxySettings.optString("USER_NAME"));
                proxyForAWS.setProxyPassword(proxySettings.optString("PASSWORD"));
            }
            // Only a strictly larger value overrides the constant: passing exactly
            // CLIENT_EXECUTION_TIMEOUT, or anything smaller, uses the constant.
            if(Constants.CLIENT_EXECUTION_TIMEOUT < timeOut) {
            proxyForAWS.withClientExecutionTimeout(timeOut);
            } else {
            proxyForAWS.withClientExecutionTimeout(Constants.CLIENT_EXECUTION_TIMEOUT);
            }
            return proxyForAWS;
        }
        return null;
    }
}
