/*
 * Database table names as string constants. They are grouped into cloud account and per-provider
 * auth tables, AWS reference data, audit, IAM entities with their detail and policy map tables,
 * risks, the credential report, and scheduling. Most values are the constant name with CIEM_ in
 * front. AUDIT_CONFIGURATION drops the underscore before CONFIGURATION, CIEM_SCHEDULE_USER_MAP
 * already carries the prefix in its name, and the four scheduling tables before it have no prefix
 * at all.
 */
package com.calvodex.ciem.constant;

/**
 * ConfigurationManager names CIEM_AWS_AUTH and CIEM_CLOUD_ACCOUNTS both through these constants
 * and as literal strings. A changed value here would leave those literal lookups on the old table
 * name.
 */
public class Tablenames {
    /**
     * Table name for All Cloud Accounts (cloud type and user_id)
     */
    public static final String CLOUD_ACCOUNTS = "CIEM_CLOUD_ACCOUNTS";

    /**
     * Table name for Aws Auth (access_key,secret_key)
     */
    public static final String AWS_AUTH = "CIEM_AWS_AUTH";

    /**
     * Table Name for Azure Auth
     */
    public static final String AZURE_AUTH = "CIEM_AZURE_AUTH";

    /**
     * Table name for Google Auth
     */
    public static final String GOOGLE_AUTH = "CIEM_GOOGLE_AUTH";

    // AWS Tables

    public static final String AWS_SERVICE_CONDITION_KEYS = "CIEM_AWS_SERVICE_CONDITION_KEYS";

    /**
     * Table Name for Aws Actions
     */

    public static final String AWS_ACTIONS = "CIEM_AWS_ACTIONS";

    /**
     * Table name for Aws ServiceData
     */

    public static final String AWS_SERVICE_DATA = "CIEM_AWS_SERVICE_DATA";

    /**
     * Table Name for Aws Condition Keys
     */

    public static final String AWS_CONDITION_KEYS = "CIEM_AWS_CONDITION_KEYS";

    /**
     * Table name for Aws Condition Operators
     */

    public static final String AWS_CONDITION_OPERATORS = "CIEM_AWS_CONDITION_OPERATORS";

    /**
     * Table name for Aws Policy Editor Configuration
     */

    public static final String AWS_POLICY_EDITOR_CONFIGURATION = "CIEM_AWS_POLICY_EDITOR_CONFIGURATION";

    /**
     * Table name for Aws Athena Query Details
     */

    public static final String AWS_ATHENA_QUERY_DETAILS = "CIEM_AWS_ATHENA_QUERY_DETAILS";

    /**
     * Table name for Aws Access Map in JSON
     */

    public static final String AWS_ACCESS_MAP = "CIEM_AWS_ACCESS_MAP";

    /**
     * Table name for CloudTrail Configuration
     */

    public static final String CLOUDTRAIL_CONFIGURATION = "CIEM_CLOUDTRAIL_CONFIGURATION";
    
    /*
     * Table name for audit
     */
    
    public static final String AUDIT = "CIEM_AUDIT";
    
    /*
     * Table name for audit configuration
     */
    
    public static final String AUDIT_CONFIGURATION = "CIEM_AUDITCONFIGURATION";
    
  

    /**
     * IAM_USERS
     */

    public static final String AWS_IAM_USER = "CIEM_AWS_IAM_USER";

    /**
     * From here through the customer managed map, every value carries the CIEM_AWS_IAM_USER_
     * prefix of the user table above.
     */
    public static final String AWS_IAM_USER_CONSOLE = "CIEM_AWS_IAM_USER_CONSOLE";

    public static final String AWS_IAM_USER_MFA = "CIEM_AWS_IAM_USER_MFA";

    public static final String AWS_IAM_USER_ACCESS_KEY = "CIEM_AWS_IAM_USER_ACCESS_KEY";

    public static final String AWS_IAM_USER_SSH_KEY = "CIEM_AWS_IAM_USER_SSH_KEY";

    public static final String AWS_IAM_USER_HTTP_GIT = "CIEM_AWS_IAM_USER_HTTP_GIT";

    public static final String AWS_IAM_USER_KEYSPACE = "CIEM_AWS_IAM_USER_KEYSPACE";

    public static final String AWS_IAM_USER_SIGNING_CERTIFICATE = "CIEM_AWS_IAM_USER_SIGNING_CERTIFICATE";

    public static final String AWS_IAM_USER_GROUP_MAP = "CIEM_AWS_IAM_USER_GROUP_MAP";

    /**
     * The POLICIE spelling in this and the other policy map values is part of the stored table
     * name, so a corrected spelling would name a different table.
     */
    public static final String AWS_IAM_USER_AWS_MANAGED_POLICIE_MAP = "CIEM_AWS_IAM_USER_AWS_MANAGED_POLICIE_MAP";

    public static final String AWS_IAM_USER_CUSTOMER_MANAGED_POLICIE_MAP = "CIEM_AWS_IAM_USER_CUSTOMER_MANAGED_POLICIE_MAP";

    /**
     * IAM_GROUP
     */

    public static final String AWS_IAM_GROUP = "CIEM_AWS_IAM_GROUP";

    /**
     * Group and role each have the same pair of AWS managed and customer managed policy maps that
     * users have.
     */
    public static final String AWS_IAM_GROUP_AWS_MANAGED_POLICIE_MAP = "CIEM_AWS_IAM_GROUP_AWS_MANAGED_POLICIE_MAP";

    public static final String AWS_IAM_GROUP_CUSTOMER_MANAGED_POLICIE_MAP = "CIEM_AWS_IAM_GROUP_CUSTOMER_MANAGED_POLICIE_MAP";

    /**
     * IAM_ROLE
     */

    public static final String AWS_IAM_ROLE = "CIEM_AWS_IAM_ROLE";

    public static final String AWS_IAM_ROLE_AWS_MANAGED_POLICIE_MAP = "CIEM_AWS_IAM_ROLE_AWS_MANAGED_POLICIE_MAP";

    public static final String AWS_IAM_ROLE_CUSTOMER_MANAGED_POLICIE_MAP = "CIEM_AWS_IAM_ROLE_CUSTOMER_MANAGED_POLICIE_MAP";

    /**
     * This value differs from AWS_IAM_IP_ROLE_INSTANCE_PROFILE_MAP below only by the IP segment,
     * so the two name separate tables.
     */
    public static final String AWS_IAM_ROLE_INSTANCE_PROFILE_MAP = "CIEM_AWS_IAM_ROLE_INSTANCE_PROFILE_MAP";

    /**
     * IAM_INSTANCE_PROFILE
     */

    public static final String AWS_IAM_INSTANCE_PROFILE = "CIEM_AWS_IAM_INSTANCE_PROFILE";

    public static final String AWS_IAM_IP_ROLE_INSTANCE_PROFILE_MAP = "CIEM_AWS_IAM_IP_ROLE_INSTANCE_PROFILE_MAP";

    /**
     * IAM_INSTANCE_PROFILE_ROLE
     */

    public static final String AWS_IAM_INSTANCE_PROFILE_ROLE = "CIEM_AWS_IAM_INSTANCE_PROFILE_ROLE";

    /**
     * IAM_POLICIES
     */

    public static final String AWS_IAM_POLICIE = "CIEM_AWS_IAM_POLICIE";

    /**
     * These two use the POLICY spelling, unlike AWS_IAM_POLICIE above.
     */
    public static final String AWS_IAM_POLICY_VERSION_LIST = "CIEM_AWS_IAM_POLICY_VERSION_LIST";

    public static final String AWS_IAM_POLICY_VERSION_LIST_MAP = "CIEM_AWS_IAM_POLICY_VERSION_LIST_MAP";

    /**
     * IAM_INLINE_POLICIE
     */

    public static final String AWS_IAM_INLINE_POLICIE = "CIEM_AWS_IAM_INLINE_POLICIE";

    /**
     * RISKS
     */

    public static final String AWS_RISK = "CIEM_AWS_RISK";

    /**
     * The active and resolved tables share the CIEM_AWS_RISK prefix of the base risk table.
     */
    public static final String AWS_RISK_ACTIVE = "CIEM_AWS_RISK_ACTIVE";

    public static final String AWS_RISK_RESOLVED = "CIEM_AWS_RISK_RESOLVED";

    /**
     * One risk map each for users, roles and groups, following the naming of the IAM tables above.
     */
    public static final String AWS_IAM_USER_RISK_MAP = "CIEM_AWS_IAM_USER_RISK_MAP";

    public static final String AWS_IAM_ROLE_RISK_MAP = "CIEM_AWS_IAM_ROLE_RISK_MAP";

    public static final String AWS_IAM_GROUP_RISK_MAP = "CIEM_AWS_IAM_GROUP_RISK_MAP";

    /**
     * CREDENTIAL_REPORT
     */

    public static final String AWS_IAM_CREDENTIAL_REPORT = "CIEM_AWS_IAM_CREDENTIAL_REPORT";

    /**
     * Schedule
     */

    public static final String TASKENGINE_TASK = "TASKENGINE_TASK";
    
    /**
     * Like TASKENGINE_TASK and DEFAULT_TASK_INPUT, SCHEDULE and PERIODIC hold bare names, so a
     * lookup gets exactly this text with no CIEM_ prefix.
     */
    public static final String SCHEDULE = "SCHEDULE";
    
    public static final String PERIODIC = "PERIODIC";
    
    public static final String DEFAULT_TASK_INPUT = "DEFAULT_TASK_INPUT";
    
    /**
     * Name and value are identical here, both beginning with CIEM_.
     */
    public static final String CIEM_SCHEDULE_USER_MAP = "CIEM_SCHEDULE_USER_MAP";
}
