/*
 * Lists the host-product services that CIEM code calls through PMPCIEMConnector: request host,
 * proxy details, encryption, schedules, task audits, syslog and SNMP notifications, and feature
 * and access checks. Every method has a default that does nothing and returns null or false. An
 * implementation can override only what it supplies, and callers must handle these empty results.
 */
package com.calvodex.ciem.pmp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface PMPCIEMAccessInterface {

    // Get remote host of the request
    default String getRemoteHost(HttpServletRequest request) throws Exception {
        return null;
    }

    default String getRemoteHostTest() {
        return null;
    }

    // Get global proxy setting
    default ArrayList getProductProxyDetails() throws Exception {
        // ProxyVariables reads this list by position. Index 0 is the direct-connect flag compared
        // to the text true, then server, port, user name and password at 1 to 4; null means no
        // proxy details.
        return null;
    }

    // To encrypt String
    default String encryptPassword(String password) throws Exception {
        // Null here passes straight through CIEMEncryptDecryptImpl to CIEMAPIUtil callers, and the
        // same holds for the other three crypto defaults.
        return null;
    }

    // To decrypt String
    default String decryptPassword(String password) throws Exception {
        return null;
    }

    // To encrypt InputStream
    default ByteArrayInputStream encryptInputStream(InputStream inStream) throws Exception {
        return null;
    }

    // To decrypt InputStream
    default byte[] decryptInputStream(InputStream inStream) throws Exception {
        return null;
    }

    // Add display name to schedule
    default void addScheduleDisplayName(Long instanceId, String msg, int typeId, boolean isPopulateLangMap)
            throws Exception {
    }

    // Add schedule user mapping
    default void addScheduleUserMapping(Long instanceId, Long createdUserId, String scheduleKey) throws Exception {
    }

    // Finish task audit
    default void taskAudit_Finish(Long taskAuditIdFromInstance, String status, String scheduleName, String type,
            String taskName) {
    }

    // Start task audit
    default Long taskAudit_Start(String schName, String createdBy, String type, String taskName)
            throws Exception {
        // Null means no audit id, which callers would then pass back as taskAuditIdFromInstance.
        return null;
    }

    // Get URL connection
    default HttpsURLConnection getHTTPSURLConnection(URL url) throws Exception {
        return null;
    }

    // Get audit status
    default boolean getAuditStatus(String operationType, String auditType, String actionType) throws Exception {
        // False by default, so an unimplemented check reports auditing as off.
        return false;
    }

    // Send audit notification
    default void ciemAuditNotify(String userName, String operatedName, String operatedTime, String operatedIp,
            String actionType, String reason) throws Exception {
    }

    // To send syslog message
    default void sendSyslogMessage(String operationType, String operatedName, String operatedTime, String operatedIp,
            String resourceName, String accName, String reason, String auditUserName, String auditType,
            String sharedUserName, Long auditId, String autoLogonSessionId) throws Exception {
    }

    // Check if syslog configured.
    default boolean isSyslogConfigured(String appName) throws Exception {
        // The syslog and SNMP checks default to false, meaning not configured.
        return false;
    }

    default void sendSnmpTrap(String operationType,String operatedName,String operatedTime,String operatedIp,String resourceName,String accName,String reason,String auditUserName,String auditType) throws Exception{
    }

    default String getAuditNotify(String auditType) throws Exception{
        return null;
    }

    default boolean isSNMPTrapConfigured() throws Exception{
        return false;
    }

    // Check if read only server
    default boolean isROServer() throws Exception {
        // False by default, so the server is treated as writable.
        return false;
    }

    /**
     * The Field-array overload alone declares IllegalAccessException, which fits reading field
     * values reflectively in an override.
     */
    default JSONObject isAccessForFeatureEnabled(Field[] featureRoleNameFields) throws IllegalAccessException {
        return null;
    }

    default JSONObject isAccessForFeatureEnabled(List<String> featureRoleNames) {
        return null;
    }

    default boolean isAccessForFeatureEnabled(String featureName) throws Exception {
        return false;
    }

    default boolean isMSPAdmin(HttpServletRequest hreq) throws Exception {
        return false;
    }

    default boolean isAccessAllowed() throws Exception{
        // By default access is denied.
        return false;
    }
    
    default boolean isSettingEnabled(String settingType) throws Exception {
        // Every setting type reports disabled unless overridden.
        return false;
    }

}
