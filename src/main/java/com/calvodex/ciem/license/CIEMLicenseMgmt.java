/*
 * Decides whether another cloud account may be added. It compares a licensed count from the CIEM
 * module properties with a COUNT of the UID column in CIEM_CLOUD_ACCOUNTS. Both lookups log
 * failures at INFO and swallow them.
 */
package com.calvodex.ciem.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ciem.util.DBUtils;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CIEMLicenseMgmt {
    private Logger logger = Logger.getLogger(CIEMLicenseMgmt.class.getName());
    public static CIEMLicenseMgmt inst = null;

    public static CIEMLicenseMgmt getInstance() {
        if (inst == null) {
            inst = new CIEMLicenseMgmt();
        }
        return inst;
    }

    public int getCIEMLicenseCount() {
        // Stays 5 when the Cloud Account property is absent, is not a number (parseInt throws and
        // the catch keeps it), or the lookup fails.
        int numberOfCloudAccount = 5;
        try {
            Properties prop = Wield.getInstance().getModuleProperties("CIEM");
            String numberOfAccount = prop.getProperty("Cloud Account");
            if (numberOfAccount != null) {
                numberOfCloudAccount = Integer.parseInt(numberOfAccount);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getCIEMLicenseCount" + ex);
        }
        return numberOfCloudAccount;
    }

    public int getCountFromDB(String tableName, String columnName) {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(Column.getColumn(tableName, columnName).count());
        // Stays 0 if the query throws, which makes the used count look empty.
        int count = 0;
        try {
            count = DBUtils.getCountWithSelectQuery(query);
        } catch (Exception exc) {
            logger.log(Level.INFO, "Exception in getCountFromDB" + exc);
        }
        return count;
    }

    public int getCloudAccountCount() {
        return getCountFromDB("CIEM_CLOUD_ACCOUNTS", "UID");
    }

    public boolean isNewAccountAllowed() {
        int total = getCIEMLicenseCount();
        int used = getCloudAccountCount();
        // Strictly greater: licensed 5 with 4 used gives true, and 5 with 5 used gives false.
        if(total > used){
        return true;
    	}
        return false;
    }

}
