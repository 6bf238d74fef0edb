package com.calvodex.ciem.aws.general;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the risk analysis of every synced user, group and role of an account.
 */
public class AWSEntityAnalyser {

    private static Logger logger = Logger.getLogger(AWSEntityAnalyser.class.getName());
    Long userId;
    Long awsAuthUid;

    public AWSEntityAnalyser(Long userId, Long awsAuthUid) {
        this.userId = userId;
        this.awsAuthUid = awsAuthUid;
    }

    public void analyseAllEntity() throws Exception {
        analyse(AWSDBUtils.getAllUser(awsAuthUid), "CIEM_AWS_IAM_USER", "USER", "USERNAME");
        analyse(AWSDBUtils.getAllGroup(awsAuthUid), "CIEM_AWS_IAM_GROUP", "GROUP", "GROUP_NAME");
        analyse(AWSDBUtils.getAllRole(awsAuthUid), "CIEM_AWS_IAM_ROLE", "ROLE", "ROLE_NAME");
    }

    /**
     * Entities no longer in AWS (ISSYNC false) are skipped. One entity's failure is logged and the
     * others are still analysed.
     */
    private void analyse(DataObject dobj, String tableName, String entityType, String nameColumn) throws Exception {
        Iterator itr = dobj.getRows(tableName);
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            if (Boolean.FALSE.equals(row.get("ISSYNC"))) {
                continue;
            }
            try {
                RiskAnalyser.analyseRisk(awsAuthUid, (Long) row.get("UID"), (String) row.get("ARN"), entityType, (String) row.get(nameColumn));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error occurred while analysing " + entityType + " " + row.get(nameColumn), e);
            }
        }
    }
}
