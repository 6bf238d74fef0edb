/*
 * Reads and writes AWS account settings across two tables: CIEM_CLOUD_ACCOUNTS holds one row per
 * account, and CIEM_AWS_AUTH holds keys, regions and query settings and links back through
 * CLOUD_ACCOUNTS_UID. addAwsCloudConfig must insert the account row first, because that row's
 * generated UID becomes the auth row's link. editAwsCloudConfig follows the same link the other
 * way, from the auth UID to the account row. The two readers find an auth row by its UID and pass
 * stored values through decryptPassword, undoing the encryptPassword used on most fields when
 * writing. Add and edit each record an audit entry through CIEMAudit.
 */
package com.calvodex.ciem.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.calvodex.ciem.audit.CIEMAudit;
import com.calvodex.ciem.audit.CIEMAuditConstant;
import com.calvodex.ciem.constant.Tablenames;
import com.calvodex.ciem.crypto.CIEMAPIUtil;
import com.calvodex.ciem.util.CIEMLookupUtil;

import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * All members are static, and the logger is the only shared state.
 */
public class ConfigurationManager {
    private static Logger logger = Logger.getLogger("ConfigurationManager");

    /**
     * getAwsCredentials : This is to get the credentials
     *
     * @return AWSCredentials object with accessKey and SecretKey
     */
    public static AWSCredentials getAwsCredentials(Long aws_auth_id) {
        try {
            Persistence persistence = CIEMLookupUtil.getPersistence();
            String accessKey = null;
            String secretKey = null;
            // The lookup is by the auth row's own UID, not by CLOUD_ACCOUNTS_UID, so callers pass
            // the awsAuthUID that addAwsCloudConfig returns.
            Criteria aws_crit = new Criteria(Column.getColumn(Tablenames.AWS_AUTH, "UID"), aws_auth_id,  QueryConstants.EQUAL);
            DataObject aws_obj = persistence.get(Tablenames.AWS_AUTH, aws_crit);
            // With no matching row, both keys stay null and the method returns null below, the
            // same result a failure gives.
            if (!aws_obj.isEmpty()) {
                Row aws_row = aws_obj.getRow(Tablenames.AWS_AUTH);
                accessKey = CIEMAPIUtil
                        .decryptPassword((String) aws_row.get("ACCESS_KEY"));
                secretKey = CIEMAPIUtil
                        .decryptPassword((String) aws_row.get("SECRET_KEY"));
            }
            // Credentials are built only when both decrypted values are non-null; if either is
            // null, the caller gets null.
            if (accessKey != null && secretKey != null) {
                return new BasicAWSCredentials(accessKey, secretKey);
            }
            return null;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception in getting credentials from DB", exp.toString());
            return null;
        }
    }

    /**
     * Reads HOME_REGION from the same auth row as getAwsCredentials and returns it decrypted, or
     * null when no row has this UID.
     */
    public static String getHomeRegion(Long aws_auth_id) {
        try {
            Persistence persistence = CIEMLookupUtil.getPersistence();
            Criteria aws_crit = new Criteria(Column.getColumn(Tablenames.AWS_AUTH, "UID"), aws_auth_id,  QueryConstants.EQUAL);
            DataObject aws_obj = persistence.get(Tablenames.AWS_AUTH, aws_crit);
            String region = null;
            if (!aws_obj.isEmpty()) {
                Row aws_row = aws_obj.getRow(Tablenames.AWS_AUTH);
                region = CIEMAPIUtil
                        .decryptPassword((String) aws_row.get("HOME_REGION"));
            }
            return region;
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception in getting home region from DB", exp.toString());
            // On an exception, the literal string "home_region" comes back instead of null, so the
            // caller gets a non-null value that was not read from the row.
            return "home_region";
        }
    }
    
    /**
     * Inserts the account row, then the auth row that points at it. Returns JSON holding
     * awsAuthUID, cloudAccountUID and ACCOUNT_NAME; on any failure it records a failed-add audit
     * and returns an empty object.
     */
    public static JSONObject addAwsCloudConfig(JSONObject awsDetails) {
        JSONObject jobj = new JSONObject();
        String accountName = null;
        // Starts at 0 so the failure audit has a value when the first insert never yields a UID.
        Long cloudAccountUid = 0L;
        try {
              Long time = System.currentTimeMillis();

              DataObject dataObj = CIEMLookupUtil.getNewDO();
              Row cloudAccount = new Row(Tablenames.CLOUD_ACCOUNTS);
              // user_id and cloud_type are read with get, so a missing key throws JSONException.
              // The casts also need a Long and an Integer in the JSON, so a user_id parsed as the
              // Integer 5 fails here and ends in the catch.
              cloudAccount.set("USER_ID", (Long) awsDetails.get("user_id"));
              cloudAccount.set("CLOUD_TYPE", (int) awsDetails.get("cloud_type"));
              cloudAccount.set("ACCOUNT_NAME", awsDetails.has("accountname") ? (String) awsDetails.get("accountname") : "");
              cloudAccount.set("SYNC_TIME", new Timestamp(time));
              dataObj.addRow(cloudAccount);
              // updateDO writes the row and returns a DataObject carrying the generated UID, which
              // the next line reads back under the literal table name.
              DataObject resDObj = CIEMLookupUtil.updateDO(dataObj);
              cloudAccountUid = (Long) resDObj.getRow("CIEM_CLOUD_ACCOUNTS").get("UID");
            	// Set only after the account row is saved, so a failure before this point gives
            	// the failure audit a null name.
            	accountName = awsDetails.has("accountname") ?(String) awsDetails.get("accountname") : "";
              DataObject dataObj1 = CIEMLookupUtil.getNewDO();
              Row awsAuth = new Row(Tablenames.AWS_AUTH);
              awsAuth.set("CLOUD_ACCOUNTS_UID", cloudAccountUid);
              awsAuth.set("USER_ID", (Long) awsDetails.get("user_id"));
              // An absent key is stored as an encrypted empty string rather than left unset.
              awsAuth.set("ACCESS_KEY", CIEMAPIUtil.encryptPassword(awsDetails.has("access_key") ? (String) awsDetails.get("access_key") : ""));
              awsAuth.set("ACCOUNT_NAME", accountName);
              awsAuth.set("HOME_REGION", CIEMAPIUtil.encryptPassword(awsDetails.has("home_region") ? (String) awsDetails.get("home_region") : ""));
              awsAuth.set("MULTISELECT_REGION", CIEMAPIUtil.encryptPassword(awsDetails.has("multiSelectRegion") ? (String) awsDetails.get("multiSelectRegion") : ""));
              awsAuth.set("ACCOUNT_ID", CIEMAPIUtil.encryptPassword(awsDetails.has("account_id") ? (String) awsDetails.get("account_id") : ""));
              awsAuth.set("SECRET_KEY", CIEMAPIUtil.encryptPassword(awsDetails.has("secret_key") ? (String) awsDetails.get("secret_key") : ""));
              // SYNC_DATA, USER_INPUT, USERGROUP_INPUT and ROLE_INPUT are stored as given, without
              // encryptPassword.
              awsAuth.set("SYNC_DATA", awsDetails.has("syncData") ? (String) awsDetails.get("syncData") : "");
              awsAuth.set("AWS_CLOUD_TRIAL", CIEMAPIUtil.encryptPassword(awsDetails.has("awsCloudTrial") ? (String) awsDetails.get("awsCloudTrial") : ""));
              awsAuth.set("ATHENA_WORKGROUP", CIEMAPIUtil.encryptPassword(awsDetails.has("athenaWorkGroup") ? (String) awsDetails.get("athenaWorkGroup") : ""));
              awsAuth.set("QUERY_LOCATION", CIEMAPIUtil.encryptPassword(awsDetails.has("queryLocation") ? (String) awsDetails.get("queryLocation") : ""));
              awsAuth.set("USER_INPUT", awsDetails.has("userInput") ? (String) awsDetails.get("userInput") : "");
              awsAuth.set("USERGROUP_INPUT", awsDetails.has("userGroupInput") ? (String) awsDetails.get("userGroupInput") : "");
              awsAuth.set("ROLE_INPUT", awsDetails.has("roleInput") ? (String) awsDetails.get("roleInput") : "");
              dataObj1.addRow(awsAuth);
              // By this point the first updateDO has already saved the account row. A failure here
              // goes to the catch, which audits with that row's UID, and nothing in this method
              // removes the row.
              DataObject resDObj1 = CIEMLookupUtil.updateDO(dataObj1);
              // The success audit is written before the auth UID is read, so an error on the next
              // line leaves an AccountAdded entry and then adds an AccountAdditionFailed one.
              CIEMAudit.getInstance().addCIEMAudit(accountName, cloudAccountUid, CIEMAuditConstant.AuditActions.AccountAdded, I18N.getMsg("ciem.audit.account_added_reason"));
              Long awsAuthUID = (Long) resDObj1.getRow("CIEM_AWS_AUTH").get("UID");
              jobj.put("awsAuthUID", awsAuthUID);
              jobj.put("cloudAccountUID", cloudAccountUid);
              jobj.put("ACCOUNT_NAME", accountName);
          } catch (Exception e) {
          	// If the failure audit itself throws, it escapes as a RuntimeException and the log
          	// line below is skipped.
          	try {
					CIEMAudit.getInstance().addCIEMAudit(accountName, cloudAccountUid, CIEMAuditConstant.AuditActions.AccountAdditionFailed, I18N.getMsg("ciem.audit.account_addition_failed_reason"));
				} catch (Exception e1) {
					throw new RuntimeException(e1);
				}
        	logger.log(Level.INFO, "Exception occured while inserting data in CIEM_CLOUD_ACCOUNTS");
          }
          // An empty object means the inserts did not complete, because the three keys are put
          // only at the end of the try.
          return jobj;
      }
  
  /**
   * Overwrites the CIEM_AWS_AUTH row whose UID is authId, then the CIEM_CLOUD_ACCOUNTS row it links
   * to, or with no such auth row the one whose UID equals authId. Unlike the add path, every key is read with get, so a missing key
   * throws JSONException. Always returns null.
   */
  public static Long editAwsCloudConfig (JSONObject awsDetails,String authId) throws Exception {
    	// authId is a String compared against the auth row's UID column.
    	Criteria cri = new Criteria(Column.getColumn("CIEM_AWS_AUTH", "UID"), authId,QueryConstants.EQUAL);
    	DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_AUTH", cri);
    	Object cloudAccountUid = authId;
    	if (dobj.containsTable(Tablenames.AWS_AUTH)) {
            Row row = dobj.getFirstRow(Tablenames.AWS_AUTH);
            // Read before the overwrite so that the second lookup below finds the linked account
            // row.
            cloudAccountUid = row.get("CLOUD_ACCOUNTS_UID");
            row.set("ACCOUNT_NAME", (String) awsDetails.get("accountname"));
            row.set("ACCOUNT_ID", CIEMAPIUtil.encryptPassword((String) awsDetails.get("account_id")));
            row.set("ACCESS_KEY", CIEMAPIUtil.encryptPassword((String) awsDetails.get("access_key")));
            row.set("SECRET_KEY", CIEMAPIUtil.encryptPassword((String) awsDetails.get("secret_key")));
            row.set("AWS_CLOUD_TRIAL", CIEMAPIUtil.encryptPassword((String) awsDetails.get("awsCloudTrial")));
            row.set("ATHENA_WORKGROUP", CIEMAPIUtil.encryptPassword((String) awsDetails.get("athenaWorkGroup")));
            row.set("HOME_REGION", CIEMAPIUtil.encryptPassword((String) awsDetails.get("home_region")));
            row.set("MULTISELECT_REGION", CIEMAPIUtil.encryptPassword((String) awsDetails.get("multiSelectRegion")));
            row.set("SYNC_DATA", (String) awsDetails.get("syncData"));
            row.set("QUERY_LOCATION", CIEMAPIUtil.encryptPassword((String) awsDetails.get("queryLocation")));
            row.set("USER_INPUT", (String) awsDetails.get("userInput"));
            row.set("USERGROUP_INPUT", (String) awsDetails.get("userGroupInput"));
            row.set("ROLE_INPUT", (String) awsDetails.get("roleInput"));
            dobj.updateRow(row);
            // The audit is written before updateDO saves the staged row. Long.parseLong runs
            // first, so an authId such as "12a" throws NumberFormatException, and neither the
            // audit nor the save happens.
            CIEMAudit.getInstance().addCIEMAudit((String) awsDetails.get("accountname"), Long.parseLong(authId), CIEMAuditConstant.AuditActions.AccountReconfigured, I18N.getMsg("ciem.audit.account_reconfigured_reason"));
        }
    	// Saves the staged auth row, and runs whether or not an auth row matched.
    	CIEMLookupUtil.updateDO(dobj);
    	Criteria cri1 = new Criteria(Column.getColumn("CIEM_CLOUD_ACCOUNTS", "UID"), cloudAccountUid,QueryConstants.EQUAL);
    	DataObject dobj1 = CIEMLookupUtil.getObjects("CIEM_CLOUD_ACCOUNTS", cri1);
    	if (dobj1.containsTable(Tablenames.CLOUD_ACCOUNTS)) {
            Row cloudAccount = dobj1.getFirstRow(Tablenames.CLOUD_ACCOUNTS);
            cloudAccount.set("USER_ID", (Long) awsDetails.get("user_id"));
            cloudAccount.set("CLOUD_TYPE", (int) awsDetails.get("cloud_type"));
            // has() matters only when no auth row matched; otherwise the get on accountname above
            // would already have thrown for a missing key.
            cloudAccount.set("ACCOUNT_NAME", awsDetails.has("accountname") ? (String) awsDetails.get("accountname") : "");
            dobj1.updateRow(cloudAccount);
        }
    	CIEMLookupUtil.updateDO(dobj1);
		return null;
    }
}
