package com.calvodex.ciem.aws.general;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.GenerateCredentialReportRequest;
import com.amazonaws.services.identitymanagement.model.GetCredentialReportRequest;
import com.calvodex.ciem.aws.AWSClientManager;
import com.calvodex.ciem.util.CIEMLookupUtil;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores the IAM credential report of one account in CIEM_AWS_IAM_CREDENTIAL_REPORT, replacing the
 * account's earlier rows. Dates are kept as epoch milliseconds: 0 when the report has none, -1 for
 * no_information. A password_enabled of false is stored as FALSE, the form RiskAnalyser tests.
 */
public class AWSCredentialReport {

    private static Logger logger = Logger.getLogger(AWSCredentialReport.class.getName());
    private static final String[] DATE_COLUMNS = {"password_last_used", "password_last_changed", "access_key_1_last_rotated", "access_key_2_last_rotated"};
    Long userId;
    Long awsAuthUid;

    public AWSCredentialReport(Long userId, Long awsAuthUid) {
        this.userId = userId;
        this.awsAuthUid = awsAuthUid;
    }

    /**
     * Failures are logged and the stored report is kept, so the later sync stages still run.
     */
    public void generateReport() {
        try {
            AmazonIdentityManagement iam = AWSClientManager.getIAMClient(awsAuthUid);
            // The report is ready once generation answers COMPLETE; wait up to a minute.
            for (int i = 0; i < 30 && !"COMPLETE".equals(iam.generateCredentialReport(new GenerateCredentialReportRequest()).getState()); i++) {
                Thread.sleep(2000);
            }
            String csv = StandardCharsets.UTF_8.decode(iam.getCredentialReport(new GetCredentialReportRequest()).getContent()).toString();
            String[] lines = csv.split("\r?\n");
            List<String> header = Arrays.asList(lines[0].split(","));
            DataObject dobj = CIEMLookupUtil.getNewDO();
            for (int i = 1; i < lines.length; i++) {
                String[] fields = lines[i].split(",", -1);
                Row row = new Row("CIEM_AWS_IAM_CREDENTIAL_REPORT");
                row.set("AWS_AUTH_UID", awsAuthUid);
                row.set("arn", fields[header.indexOf("arn")]);
                String passwordEnabled = fields[header.indexOf("password_enabled")];
                row.set("password_enabled", "false".equals(passwordEnabled) ? "FALSE" : passwordEnabled);
                row.set("mfa_active", Boolean.valueOf(fields[header.indexOf("mfa_active")]));
                for (String column : DATE_COLUMNS) {
                    row.set(column, toMillis(fields[header.indexOf(column)]));
                }
                dobj.addRow(row);
            }
            AWSDBUtils.deleteDetailsFromDB(awsAuthUid, "AWS_AUTH_UID", "CIEM_AWS_IAM_CREDENTIAL_REPORT");
            CIEMLookupUtil.updateDO(dobj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while storing the credential report of account " + awsAuthUid, e);
        }
    }

    private static Long toMillis(String value) {
        if ("no_information".equals(value)) {
            return -1L;
        }
        try {
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            // N/A and not_supported: the report has no date.
            return 0L;
        }
    }
}
