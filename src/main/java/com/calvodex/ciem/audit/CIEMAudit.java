/*
 * Records CIEM audit events and sends the matching notifications. A lazily created singleton looks
 * up its persistence handles once. Each add call resolves the caller's IP, session and action
 * details, and checks the per-action audit, email, syslog and SNMP-trap switches. If auditing is
 * allowed, it writes one CIEM_AUDIT row. Then, unless the server is read-only, it sends each
 * enabled notification using the new row's AUDITID.
 */
package com.calvodex.ciem.audit;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.i18n.I18N;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ciem.audit.CIEMAuditConstant.AuditActions;
import com.calvodex.ciem.client.CIEMClientFilter;
import com.calvodex.ciem.pmp.PMPCIEMConnector;
import com.calvodex.ciem.util.CIEMLookupUtil;
import com.zoho.mickey.bean.BeanHelper;

import java.sql.Timestamp;
import java.util.logging.Logger;

public class CIEMAudit {

    private static Logger logger;
    private Persistence persistenceNT;
    private Persistence persistence;
    private static CIEMAudit inst;
    
    static {
        logger = Logger.getLogger(CIEMAudit.class.getName());
        inst = null;
    }
    
    private CIEMAudit() {
    	 this.persistenceNT = null;
         this.persistence = null;
    }

    /**
     * Synchronized so concurrent first calls create and initialise exactly one instance; later
     * calls return the cached one.
     */
    public static synchronized CIEMAudit getInstance() throws Exception {
    	if(CIEMAudit.inst != null) {
    		return CIEMAudit.inst;
    	}
    	(CIEMAudit.inst = new CIEMAudit()).initAPIs();
        return CIEMAudit.inst;
    }

    private void initAPIs() throws Exception {
        this.persistenceNT = (Persistence)BeanUtil.lookup("Persistence-NT");
        this.persistence = CIEMLookupUtil.getPersistence();
    }
    
    /**
     * Uses the logged-in user's login name, and "N/A" for both entity type and entity name. Note
     * the account name comes before the auth id here, unlike the full overload.
     */
    public DataObject addCIEMAudit(final String accountName, final Long authId, final AuditActions actiontype, final String reason) throws Exception {
        final String loginUser = AuthUtil.getUserCredential().getLoginName();
        return this.addCIEMAudit(loginUser, authId, accountName, actiontype, reason, "N/A", "N/A");
    }

    public DataObject addCIEMAudit(final String accountName, final Long authId, final AuditActions actiontype, final String reason, final String entitytype, final String entityname) throws Exception {
        final String loginUser = AuthUtil.getUserCredential().getLoginName();
        return this.addCIEMAudit(loginUser, authId, accountName, actiontype, reason, entitytype, entityname);
    }
    
    /**
     * If auditing is disabled for this action, or userName, reason or type is null, no row is
     * written and the empty data object from getNewDO is returned.
     */
    public DataObject addCIEMAudit(String userName, final Long authId, final String accountName, final AuditActions actionType, final String reason, String entityType, final String entityName) throws Exception {
        DataObject dobj = CIEMLookupUtil.getNewDO();
        Long auditId = 0L;
        // One timestamp is captured up front, so the stored audit time and every notification show
        // the same instant.
        final Long time = Long.valueOf(System.currentTimeMillis());
        final String ipAddress = PMPCIEMConnector.pmpciemaccess.getRemoteHostTest();
        final int actionId = AuditActions.getActionId(actionType);
        final String type = actionType.getauditActionsI18NValue();
        final String sessionSSO = CIEMClientFilter.sessionIDSSOFromCookie();
        Long sessionId = null;
        // With no SSO cookie the session id stays null and is stored as such.
        if (sessionSSO != null) {
            sessionId = CIEMAuditUtils.getSessionIdFromSSO(sessionSSO);
        }
       
        // Normalises to first letter upper case and the rest lower case, e.g. "USER" becomes
        // "User" and the default "N/A" becomes "N/a".
        entityType=entityType.substring(0, 1).toUpperCase() + entityType.substring(1).toLowerCase() ;
        final boolean isAuditAllowed = PMPCIEMConnector.pmpciemaccess.getAuditStatus(type, "CiemAudit", "AUDIT");
        final boolean isNotifyAllowed = PMPCIEMConnector.pmpciemaccess.getAuditStatus(type, "CiemAudit", "EMAIL");
        final boolean isSyslogAllowed = PMPCIEMConnector.pmpciemaccess.getAuditStatus(type, "CiemAudit", "SYSLOG");
        final boolean isSnmpTrapAllowed = PMPCIEMConnector.pmpciemaccess.getAuditStatus(type, "CiemAudit", "SNMPTRAP");
        // The global email switch is a string and must equal "true" exactly; it is combined with
        // the per-action email flag below.
        final String isNotifyGloballyAllowed = PMPCIEMConnector.pmpciemaccess.getAuditNotify("CiemAudit");
        if (isAuditAllowed && userName != null && reason != null && type != null) {
            dobj = new WritableDataObject();
            final Row row = new Row("CIEM_AUDIT");
            row.set("OPERATEDBY", userName);
            row.set("USERNAME", userName);
            row.set("ACCOUNTNAME", accountName);
            row.set("OPERATIONAUDITTIME", new Timestamp(time));
            row.set("IPADDRESS", ipAddress);
            row.set("OPERATION_ID", actionId);
            row.set("OPERATIONTYPE", type);
            row.set("REASON", reason);
            row.set("ENTITYTYPE", entityType);
            row.set("ENTITYNAME", entityName);
            row.set("SESSION_ID", sessionId);
            row.set("AWS_AUTH_UID", authId);
            dobj.addRow(row);

            // Persisting here lets AUDITID be read back from the same data object before
            // notifications go out.
            BeanHelper.getPersistenceBean().update(dobj);

            // On a read-only server the row is still written, but no email, syslog or SNMP
            // notification is sent and auditId stays 0.
            if (!PMPCIEMConnector.pmpciemaccess.isROServer()) {
                auditId = (Long)dobj.getFirstValue("CIEM_AUDIT", "AUDITID");
                if (isNotifyGloballyAllowed != null && isNotifyGloballyAllowed.equals("true") && isNotifyAllowed) {
                    PMPCIEMConnector.pmpciemaccess.ciemAuditNotify(userName, userName, new Timestamp(time).toString(), ipAddress, type, reason);
                }
                if (PMPCIEMConnector.pmpciemaccess.isSyslogConfigured("") && isSyslogAllowed) {
                    PMPCIEMConnector.pmpciemaccess.sendSyslogMessage(type, userName, new Timestamp(time).toString(), ipAddress, I18N.getMsg("java.AddAccountAction.NA", new Object[0]), I18N.getMsg("java.AddAccountAction.NA", new Object[0]), reason, userName, "CiemAudit", null, auditId, null);
                }
                if (PMPCIEMConnector.pmpciemaccess.isSNMPTrapConfigured() && isSnmpTrapAllowed) {
                    PMPCIEMConnector.pmpciemaccess.sendSnmpTrap(type, userName, new Timestamp(time).toString(), ipAddress, I18N.getMsg("java.AddAccountAction.NA", new Object[0]), I18N.getMsg("java.AddAccountAction.NA", new Object[0]), reason, userName, "CiemAudit");
                }
            }
        }
        return dobj;
    }
}
