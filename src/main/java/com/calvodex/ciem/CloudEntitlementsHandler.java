/*
 * Tests whether the AWS console can be reached over the connector's HTTPS connection and whether
 * the connector allows access. It also records the configured database type as flags.
 */
package com.calvodex.ciem;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ciem.client.ClientUtil;
import com.calvodex.ciem.pmp.PMPCIEMConnector;

import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CloudEntitlementsHandler {

    private static Logger log = Logger.getLogger(CloudEntitlementsHandler.class.getName());
    /**
     * Read once at class load. Both flags stay false for any DBName other than MSSQL or PGSQL,
     * which are compared case-insensitively.
     */
    private static String dbType = PersistenceInitializer.getConfigurationValue("DBName");
    public static boolean isMSSQL = "MSSQL".equalsIgnoreCase(dbType);
    public static boolean isPGSQL = "PGSQL".equalsIgnoreCase(dbType);

    public static boolean isInternetAccessible() throws Exception {
        try {
            URL consoleUrl = new URL("https://aws.amazon.com/console");
            // Defaults to 5000 ms. A connection.timeout such as 8000 replaces it only if it passes
            // the digits check.
            int connTimeOut = 5000;
            String cTimeout = System.getProperty("connection.timeout");
            if(cTimeout!=null && ClientUtil.validateInput("[0-9]+", cTimeout)) {
                connTimeOut = Integer.parseInt(cTimeout);
            }
            URLConnection connection = PMPCIEMConnector.pmpciemaccess.getHTTPSURLConnection(consoleUrl);
            connection.setConnectTimeout(connTimeOut);
            connection.setDoInput(true);
            // Opening and closing the input stream forces the request to be made. Any failure is
            // logged and reported as false rather than thrown.
            connection.getInputStream().close();
            return true;
        } catch (Exception e) {
            log.log(Level.INFO, e.getMessage(), e);
            return false;
        }
    }
    
    public static boolean isAccessAllowed() throws Exception {
        return PMPCIEMConnector.pmpciemaccess.isAccessAllowed();
    }
}
