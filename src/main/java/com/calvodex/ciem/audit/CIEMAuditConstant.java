/*
 * Holds constants for CIEM auditing: audit date patterns, the audit action catalogue with its i18n
 * keys and numeric ids, cloud type labels, and keys for audit result maps. AuditActions is what
 * CIEMAudit uses to get both the stored operation id and the localised operation text.
 */
package com.calvodex.ciem.audit;

import com.adventnet.i18n.I18N;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CIEMAuditConstant {

    private static Logger logger;
    public static final String AUDIT_DATE_FORMAT_1 = "MMM d, yyyy hh:mm aaa";
    public static final String AUDIT_DATE_FORMAT_2 = "MMM d, yyyy HH:mm ";
    public static final String AUDIT_DATE_FORMAT_3 = "yyyy-MM-dd hh:mm:ss aaa";
    public static final String AUDIT_DATE_FORMAT_4 = "yyyy-MM-dd HH:mm:ss";
    public static final String AUDIT_DATE_FORMAT_5 = "EEE, MMM dd, yyyy 'at' HH:mm:ss";
    public static final String AUDIT_DATE_FORMAT_6 = "EEE, MMM dd, yyyy 'at' hh:mm:ss aaa";
    public static final String AUDIT_DATE_FORMAT_7 = "yyyy.MM.dd  'at' HH:mm:ss z";
    public static final String AUDIT_DATE_FORMAT_8 = "yyyy.MM.dd  'at' hh:mm:ss aaa z ";
    /**
     * Holds the same eight patterns as the AUDIT_DATE_FORMAT_1 to _8 constants, in the same order,
     * so index i matches constant i+1.
     */
    public static final String[] AUDIT_DATE_FORMAT;
    
    static {
        CIEMAuditConstant.logger = Logger.getLogger(CIEMAuditConstant.class.getName());
        AUDIT_DATE_FORMAT = new String[] { "MMM d, yyyy hh:mm aaa", "MMM d, yyyy HH:mm ", "yyyy-MM-dd hh:mm:ss aaa", "yyyy-MM-dd HH:mm:ss", "EEE, MMM dd, yyyy 'at' HH:mm:ss", "EEE, MMM dd, yyyy 'at' hh:mm:ss aaa", "yyyy.MM.dd  'at' HH:mm:ss z", "yyyy.MM.dd  'at' hh:mm:ss aaa z " };
                
    }
    /**
     * Each action carries an i18n key for its display text and a unique numeric id stored as
     * OPERATION_ID; ids run from 0 to 23. Two pairs share a key (ids 19 and 15, and ids 16 and
     * 10), so they show the same text but keep distinct ids.
     */
    public enum AuditActions {
        AwsAIPolicySummaryFailed("ciem.audit.awsaipolicysummaryfailed",23),
        AwsAIPolicySummary("ciem.audit.awsaipolicysummary",22),
        AwsAIPolicyGenerationFailed("ciem.audit.awsaipolicygenerationfailed",21),
        AwsAIPolicyGeneration("ciem.audit.awsaipolicygeneration",20),
        AwsDiscoverySchedule("ciem.audit.schedule_created",19),
        PermissionsViewed("ciem.audit.permissionsviewed",18),
        DeleteRow("ciem.audit.row_deleted",17),
        ScheduleDeleted("ciem.audit.account_removed",16),
        ScheduleCreated("ciem.audit.schedule_created",15),
        PermissionRevertFailed("ciem.audit.permissions_revert_failed",14),
        PermissionsReverted("ciem.audit.permissions_reverted",13),
        RemediationFailed("ciem.audit.remediation_failed",12),
        Remediated("ciem.audit.remediate",11),
        AccountRemoved("ciem.audit.account_removed",10),
        AccountSyncChanged("ciem.audit.account_sync_changed",9),
        AccountReconfigured("ciem.audit.account_reconfigured",8),
        AccountSyncResumed("ciem.audit.account_sync_resumed",7),
        AccountSyncPaused("ciem.audit.account_sync_puased",6),
        AccountSynced("ciem.audit.account_synced",5),
        AccountSyncFailed("ciem.audit.account_sync_failed",4),
        AccountAdditionFailed("ciem.audit.account_addition_failed",3),
        AccountAdded("ciem.audit.account_added",2),
    	Test1("ciem.AuditActions.test1",1),
    	Test("ciem.AuditActions.test",0);

        
        private String auditActionsI18Nkey;
        private int auditActionsId;
        
        private AuditActions(String auditkey, int auditActionsId) {
            this.auditActionsI18Nkey = auditkey;
            this.auditActionsId = auditActionsId;
        }
        
        /**
         * If the message lookup throws, the raw key is logged at INFO and returned, so callers
         * always get a non-null label.
         */
        public String getauditActionsI18NValue() {
            try {
                return I18N.getMsg(this.auditActionsI18Nkey, new Object[0]);
            }
            catch (final Exception ex) {
                CIEMAuditConstant.logger.log(Level.INFO, "Exception in getauditActionsI18NValue", ex);
                return this.auditActionsI18Nkey;
            }
        }
        
        /**
         * Static accessor for the numeric id; CIEMAudit stores this value in OPERATION_ID.
         */
        public static int getActionId(final AuditActions actionType) {
        	return actionType.auditActionsId;
        }
        /**
         * Reverse lookup by linear scan over values(); an id with no action, e.g. 24 or -1,
         * returns null.
         */
        public static AuditActions get(final int id) {
            final AuditActions[] opTypes = values();
            for (final AuditActions type : opTypes) {
                if (type.auditActionsId == id) {
                    return type;
                }
            }
            return null;
        }
        
    }
    
    /**
     * Upper-case labels for the supported cloud providers, read through the public value field.
     */
    public enum AuditType{
    	aws("AWS"),
    	azure("AZURE"),
    	gcp("GCP");
    	
    	public final String value;
    	
    	private AuditType(String value) {
    		this.value=value;
    	}
    	
    }
    
    /**
     * Key names used for audit result maps; each value equals the constant's own name.
     */
    public enum AuditMap{
    	userName("userName"),
    	operation("operation"),
    	reason("reason"),
    	status("status"),
    	msg("msg");
    	
    	public final String value;
    	
    	private AuditMap(String value) {
    		this.value=value;
    	}
    }
    
}
