/*
 * String constants naming the CIEM feature roles used in access checks.
 */
package com.calvodex.ciem;

/**
 * getAccessPermissionList reads every field declared in this class by reflection and hands them to
 * the connector's feature check. A new constant joins that list automatically, and so would any
 * non-role field added here.
 */
public class CIEMFeatureRoleNames {

    public static final String CIEM_AUDIT_ACCESS = "CIEM_AuditAccess";
    public static final String CIEM_REMEDIATE_RISK_ACTION_CALL = "CIEM_RemediateRiskActionCall";
    public static final String CIEM_POLICY_ACCESS = "CIEM_PolicyAccess";
    public static final String CIEM_REMEDIATE_RISK_ACCESS = "CIEM_RemediateRiskAccess";
    public static final String CIEM_CLOUD_CONFIG_ACCESS = "CIEM_CloudConfigAccess";
    public static final String CIEM_DASHBOARD_ACCESS = "CIEM_DashboardAccess";
    public static final String CIEM_VIEW_ACCESS = "CIEM_ViewAccess";
    public static final String CIEM_ADD_ACCOUNT_ACCESS = "CIEM_AddAccountAccess";
    public static final String CIEM_EDIT_ACCOUNT_ACCESS = "CIEM_EditAccountAccess";
    public static final String CIEM_DELETE_ACCOUNT_ACCESS = "CIEM_DeleteAccountAccess";
    public static final String CIEM_IDENTITY_ACCESS = "CIEM_IdentityAccess";
    public static final String CIEM_REVERT_RISK_ACTION_CALL = "CIEM_RevertRiskActionCall";
    

}
