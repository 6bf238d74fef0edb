package com.calvodex.ciem.aws.general;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.amazonaws.services.identitymanagement.model.AttachedPolicy;
import com.amazonaws.services.identitymanagement.model.InstanceProfile;
import com.amazonaws.services.identitymanagement.model.PolicyDetail;
import com.amazonaws.services.identitymanagement.model.PolicyVersion;
import com.amazonaws.services.identitymanagement.model.Role;
import com.calvodex.ciem.util.CIEMLookupUtil;
import com.calvodex.ciem.util.DBUtils;

import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to insert and update mainly
 *
 */
public class AWSDBUtils {

    /**
     * Add the IAM policies available in aws account in DB.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     * @param policyName AWS managed policy name
     * @param policyId AWS managed policyID
     * @param arn Amazon Resource Names of aws managed policies
     * @param path The path to the policy.
     * @param defaultVersionId The identifier for the version of the policy that is set as the default (operative) version.
     * @param attachmentCount The number of principal entities (users, groups, and roles) that the policy is attached to.
     * @param permissionsBoundaryUsageCount The number of entities (users and roles) for which the policy is used to set the permissions boundary
     * @param isAttachable Specifies whether the policy can be attached to an IAM user, group, or role.
     * @param description A friendly description of the policy.
     * @param createDate The date and time when the policy was created
     * @param updateDate The date and time when the policy was last updated
     * @return policy id on success, null on exception.
     */
    public static Long addPolicyDO(Long aws_auth_id, String policyName, String policyId, String arn, String path, String defaultVersionId, Integer attachmentCount, Integer permissionsBoundaryUsageCount, Boolean isAttachable, String description, Date createDate, Date updateDate) {
        try {
            // This is an upsert keyed on account UID plus ARN. An existing row is updated in
            // place; otherwise a new one is inserted. If several rows match, only the first is
            // updated.
            DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_POLICIE", (new Criteria(Column.getColumn("CIEM_AWS_IAM_POLICIE", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("CIEM_AWS_IAM_POLICIE", "ARN"), arn, QueryConstants.EQUAL)));
            if (dobj.containsTable("CIEM_AWS_IAM_POLICIE")) {
                Row row = dobj.getFirstRow("CIEM_AWS_IAM_POLICIE");
                row.set("POLICY_ID", policyId);
                row.set("POLICY_NAME", policyName);
                row.set("ARN", arn);
                row.set("DEFAULT_VERSION_ID", defaultVersionId);
                row.set("ATTACHMENT_COUNT", attachmentCount);
                row.set("PERMISSIONS_BOUNDARY_USAGE_COUNT", permissionsBoundaryUsageCount);
                row.set("IS_ATTACHABLE", isAttachable);
                row.set("DESCRIPTION", description);
                // A null createDate or updateDate throws here. The catch then returns null, so
                // callers must handle a null UID.
                row.set("CREATED_TIME", new Timestamp(createDate.getTime()));
                row.set("UPDATE_TIME", new Timestamp(updateDate.getTime()));
                // ISSYNC is set true on every write, both update and insert. checkIssync reads
                // this flag back.
                row.set("ISSYNC", true);
                dobj.updateRow(row);
            } else {
                Row row = new Row("CIEM_AWS_IAM_POLICIE");
                row.set("AWS_AUTH_UID", aws_auth_id);
                row.set("POLICY_ID", policyId);
                row.set("POLICY_NAME", policyName);
                row.set("ARN", arn);
                row.set("DEFAULT_VERSION_ID", defaultVersionId);
                row.set("ATTACHMENT_COUNT", attachmentCount);
                row.set("PERMISSIONS_BOUNDARY_USAGE_COUNT", permissionsBoundaryUsageCount);
                row.set("IS_ATTACHABLE", isAttachable);
                row.set("DESCRIPTION", description);
                row.set("CREATED_TIME", new Timestamp(createDate.getTime()));
                row.set("UPDATE_TIME", new Timestamp(updateDate.getTime()));
                row.set("ISSYNC", true);
                dobj.addRow(row);
            }
            DataObject resDObj = CIEMLookupUtil.updateDO(dobj);
            // The UID is read from the DataObject returned by updateDO, not from dobj, so an
            // inserted row gives back its generated UID.
            return ((Long) resDObj.getRow("CIEM_AWS_IAM_POLICIE").get("UID"));
        } catch (Exception e) {
            Logger.getLogger(AWSDBUtils.class.getName()).log(Level.SEVERE, "Error occurred while adding policy in CIEM_AWS_IAM_POLICIE.");
            return null;
        }
    }

    /**
     * Adds the default version of a policy to the policy version table.
     *
     * @param pUid Unique ID of the policy.
     * @param policyVersion Policy version details from AWS.
     */
    public static void addPolicyVersionDO(Long pUid, PolicyVersion policyVersion) {
        try {
            DataObject dobj = CIEMLookupUtil.getNewDO();
            String document = policyVersion.getDocument();
            String versionId = policyVersion.getVersionId();
            Boolean isDefaultVersion = policyVersion.getIsDefaultVersion();
            // A null IsDefaultVersion throws on unboxing. The catch logs only at FINE, so no
            // version row is written and the caller is not told.
            if (isDefaultVersion) {
                Row row = new Row("CIEM_AWS_IAM_POLICY_VERSION_LIST");
                row.set("AWS_IAM_POLICIE_UID", pUid);
                // IAM returns policy documents URL-encoded, so they are decoded before storing.
                // URLDecoder also turns "+" into a space and throws IllegalArgumentException on a
                // bad escape such as "%zz". Either failure lands in the catch and nothing is
                // stored.
                row.set("DOCUMENT", URLDecoder.decode(document, "UTF-8"));
                row.set("VERSION_ID", versionId);
                row.set("IS_DEFAULT_VERSION", isDefaultVersion);
                dobj.addRow(row);
            }
            CIEMLookupUtil.updateDO(dobj);
        } catch (Exception e) {
            Logger.getLogger(AWSDBUtils.class.getName()).log(Level.FINE, "Error occurred while adding policy version list in CIEM_AWS_IAM_POLICY_VERSION_LIST.");
        }
    }

    /**
     * Adds the default versions from a list of policy versions to the policy version table.
     *
     * @param pUid Unique ID of the policy.
     * @param policyVersionList Policy version details from AWS.
     */
    public static void addPolicyVersionListDO(Long pUid, List<PolicyVersion> policyVersionList) {
        try {
            DataObject dobj = CIEMLookupUtil.getNewDO();
            for (PolicyVersion policyVersion : policyVersionList) {
                String document = policyVersion.getDocument();
                String versionId = policyVersion.getVersionId();
                Boolean isDefaultVersion = policyVersion.getIsDefaultVersion();
                // Only default versions are stored; the others are skipped. All rows go into one
                // DataObject and are written by a single updateDO, so one failing entry (null
                // flag, null or badly encoded document) drops the whole batch.
                if (isDefaultVersion) {
                    Row row = new Row("CIEM_AWS_IAM_POLICY_VERSION_LIST");
                    row.set("AWS_IAM_POLICIE_UID", pUid);
                    row.set("DOCUMENT", URLDecoder.decode(document, "UTF-8"));
                    row.set("VERSION_ID", versionId);
                    row.set("IS_DEFAULT_VERSION", isDefaultVersion);
                    dobj.addRow(row);
                }
            }
            // With no default version in the list, an empty DataObject is passed to updateDO.
            CIEMLookupUtil.updateDO(dobj);
        } catch (Exception e) {
            Logger.getLogger(AWSDBUtils.class.getName()).log(Level.FINE, "Error occurred while adding policy version list in CIEM_AWS_IAM_POLICY_VERSION_LIST.");
        }
    }

    /**
     * It add aws groups information.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     * @param path The path to the group.
     * @param groupName The friendly name that identifies the group.
     * @param groupId The stable and unique string identifying the group.
     * @param arn Amazon Resource Name of the group
     * @param createDate The date and time when the group was created.
     * @return group id on success, null on exception.
     */
    public static Long addGroupDO(Long aws_auth_id, String path, String groupName, String groupId, String arn, Date createDate) {
        try {
            // Same upsert as addPolicyDO, keyed on account UID and ARN. A null createDate throws,
            // the method returns null, and the failure is logged only at FINE.
            DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_GROUP", (new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "ARN"), arn, QueryConstants.EQUAL)));
            if (dobj.containsTable("CIEM_AWS_IAM_GROUP")) {
                Row row = dobj.getFirstRow("CIEM_AWS_IAM_GROUP");
                row.set("GROUP_ID", groupId);
                row.set("GROUP_NAME", groupName);
                row.set("ARN", arn);
                row.set("CREATED_TIME", new Timestamp(createDate.getTime()));
                row.set("ISSYNC", true);
                dobj.updateRow(row);
            } else {
                Row row = new Row("CIEM_AWS_IAM_GROUP");
                row.set("AWS_AUTH_UID", aws_auth_id);
                row.set("GROUP_ID", groupId);
                row.set("GROUP_NAME", groupName);
                row.set("ARN", arn);
                row.set("ISSYNC", true);
                row.set("CREATED_TIME", new Timestamp(createDate.getTime()));
                dobj.addRow(row);
            }
            DataObject resDObj = CIEMLookupUtil.updateDO(dobj);
            return ((Long) resDObj.getRow("CIEM_AWS_IAM_GROUP").get("UID"));
        } catch (Exception e) {
            Logger.getLogger(AWSDBUtils.class.getName()).log(Level.FINE, "Error occurred while adding group policy in CIEM_AWS_IAM_GROUP.");
            return null;
        }
    }

    /**
     * Add the groupPolicyList details in CIEM_AWS_IAM_INLINE_POLICIE table and CIEM_AWS_IAM_GROUP_CUSTOMER_MANAGED_POLICIE_MAP table.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     * @param gUid Unique ID of the aws groups.
     * @param groupPolicyList It display all the policies available for groups.
     */
    public static void addGroupPolicyList(Long aws_auth_id, Long gUid, List<PolicyDetail> groupPolicyList) throws Exception {
        for (PolicyDetail policyDetail : groupPolicyList) {
            String policyName = policyDetail.getPolicyName();
            String policyDocument = policyDetail.getPolicyDocument();
            // addInlinePolicieDO always inserts and never looks up an existing row, so running
            // this twice for the same group stores each policy and its map row twice. A failed
            // insert returns null, and that null is passed to the map step unchanged.
            Long iPUid = addInlinePolicieDO(aws_auth_id, policyName, policyDocument);
            mapGroupPolicyList(gUid, iPUid);
        }
    }

    /**
     * Add the groupPolicyList details in CIEM_AWS_IAM_GROUP_CUSTOMER_MANAGED_POLICIE_MAP table.
     *
     * @param gUid Unique ID of the aws groups.
     * @param ilPolicyId Unique ID of the inline policy.
     */
    private static void mapGroupPolicyList(Long gUid, Long ilPolicyId) {
        // Each call inserts a new map row. A failure is logged at SEVERE and not rethrown, so the
        // loop in addGroupPolicyList continues with the next policy.
        try {
            DataObject dobj = CIEMLookupUtil.getNewDO();
            Row row = new Row("CIEM_AWS_IAM_GROUP_CUSTOMER_MANAGED_POLICIE_MAP");
            row.set("AWS_IAM_GROUP_UID", gUid);
            row.set("AWS_IAM_INLINE_POLICIE_UID", ilPolicyId);
            dobj.addRow(row);
            CIEMLookupUtil.updateDO(dobj);
        } catch (Exception e) {
            Logger.getLogger(AWSDBUtils.class.getName()).log(Level.SEVERE, "Error occurred while mapping group policy list in CIEM_AWS_IAM_GROUP_CUSTOMER_MANAGED_POLICIE_MAP.");
        }
    }

    /**
     * Add the policies details in CIEM_AWS_IAM_INLINE_POLICIE table.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     * @param policyName Inline policy name
     * @param policyDocument The contents of the policy document.
     * @return inline policy id on success, null on exception.
     */
    private static Long addInlinePolicieDO(Long aws_auth_id, String policyName, String policyDocument) {
        // Always inserts and never updates. A null or badly encoded document makes this return
        // null, logged only at FINE.
        try {
            DataObject dobj = CIEMLookupUtil.getNewDO();
            Row row = new Row("CIEM_AWS_IAM_INLINE_POLICIE");
            row.set("AWS_AUTH_UID", aws_auth_id);
            row.set("POLICY_NAME", policyName);
            row.set("POLICY_DOCUMENT", URLDecoder.decode(policyDocument, "UTF-8"));
            dobj.addRow(row);
            DataObject resDObj = CIEMLookupUtil.updateDO(dobj);
            return ((Long) resDObj.getRow("CIEM_AWS_IAM_INLINE_POLICIE").get("UID"));
        } catch (Exception e) {
            Logger.getLogger(AWSDBUtils.class.getName()).log(Level.FINE, "Error occurred while adding InLinePolicy in CIEM_AWS_IAM_INLINE_POLICIE.");
            return null;
        }
    }

    /**
     * Add the attachedManagedPolicies details in DB.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     * @param gId Unique ID of the aws groups.
     * @param attachedManagedPolicies AWS managed policy list
     */
    public static void addGroupManagedPolicies(Long aws_auth_id, Long gId, List<AttachedPolicy> attachedManagedPolicies) {
        try {
            // Only policies already present in CIEM_AWS_IAM_POLICIE are mapped. An attached ARN
            // that has not been stored yet is skipped without a log, so managed policies must
            // already be stored before group, role and user mappings run.
            DataObject dobj = getAttachedManagedPoliciesDO(aws_auth_id, attachedManagedPolicies);
            DataObject dobj1 = CIEMLookupUtil.getNewDO();
            if (dobj.containsTable("CIEM_AWS_IAM_POLICIE")) {
                Iterator itr = dobj.getRows("CIEM_AWS_IAM_POLICIE");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // Map rows are inserted without checking for existing ones, so repeated calls
                    // for the same group add duplicates.
                    Row row1 = new Row("CIEM_AWS_IAM_GROUP_AWS_MANAGED_POLICIE_MAP");
                    row1.set("AWS_IAM_GROUP_UID", gId);
                    row1.set("AWS_IAM_POLICIE_UID", ((Long) row.get("UID")));
                    dobj1.addRow(row1);
                }
                // updateDO runs only when at least one stored policy matched.
                CIEMLookupUtil.updateDO(dobj1);
            }
        } catch (Exception e) {
            Logger.getLogger(AWSDBUtils.class.getName()).log(Level.SEVERE, "Error occurred while adding group managed policies in CIEM_AWS_IAM_GROUP_AWS_MANAGED_POLICIE_MAP.");
        }
    }

    /**
     * Get the attachedManagedPolicies details from DB.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     * @param attachedManagedPolicies AWS managed policy list
     */
    private static DataObject getAttachedManagedPoliciesDO(Long aws_auth_id, List<AttachedPolicy> attachedManagedPolicies) throws Exception {
        List<String> pArn = new ArrayList<>();
        for (AttachedPolicy attachedPolicy : attachedManagedPolicies) {
            String policyArn = attachedPolicy.getPolicyArn();
            pArn.add(policyArn);
        }
        // ARNs are matched within the account being synced.
        Criteria pArnINCri = new Criteria(Column.getColumn("CIEM_AWS_IAM_POLICIE", "ARN"), pArn.toArray(new String[]{}), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("CIEM_AWS_IAM_POLICIE", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL));
        return CIEMLookupUtil.getObjects("CIEM_AWS_IAM_POLICIE", pArnINCri);
    }

    /**
     * Add user details available in role table in DB.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     * @param roleId The stable and unique string identifying the role.
     * @param roleName The friendly name that identifies the role
     * @param roleUsedTime Contains information about the role last used
     * @param arn The Amazon Resource Name (ARN) specifying the role
     * @param path The path to the role
     * @param createDate The date and time, in ISO 8601 date-time format, when the role was created.
     * @param assumeRolePolicyDocument The policy document that grants an entity permission to assume the role.
     * @param permissionsBoundaryArn The Amazon Resource Name (ARN) of the policy used to set the permissions boundary for the user or role.
     * @param permissionsBoundaryType The permissions boundary usage type that indicates what type of IAM resource is used as the permissions boundary for an entity
     * @param trustedEntities It specifies the AWS account or service that is allowed to assume the IAM role.
     * @return role id on success, null on exception.
     */
    public static Long addRoleDO(Long aws_auth_id, String roleId, String roleName, long roleUsedTime, String arn, String path, Date createDate, String assumeRolePolicyDocument, String permissionsBoundaryArn, String permissionsBoundaryType, String trustedEntities) {
        try {
            // Same upsert keyed on account UID and ARN. Any failure, including a null createDate,
            // returns null and is logged only at FINE.
            DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_ROLE", (new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE", "ARN"), arn, QueryConstants.EQUAL)));
            if (dobj.containsTable("CIEM_AWS_IAM_ROLE")) {
                Row row = dobj.getFirstRow("CIEM_AWS_IAM_ROLE");
                row.set("ROLE_ID", roleId);
                row.set("ROLE_NAME", roleName);
                row.set("ARN", arn);
                row.set("CREATION_TIME", new Timestamp(createDate.getTime()));
                // The trust document is URL-decoded like the other policy documents. A null value
                // or a bad escape throws, and the method returns null.
                row.set("ASSUME_ROLE_POLICY_DOCUMENT", URLDecoder.decode(assumeRolePolicyDocument, "UTF-8"));
                row.set("PERMISSIONS_BOUNDARY_TYPE", permissionsBoundaryType);
                row.set("PERMISSIONS_BOUNDARY_ARN", permissionsBoundaryArn);
                row.set("TRUSTED_ENTITIES", trustedEntities);
                row.set("ISSYNC", true);
                // roleUsedTime is taken as milliseconds since the epoch. A value of 0 stores the
                // epoch itself, and 1000 stores one second after it.
                row.set("LAST_ACTIVITY_TIME", new Timestamp(roleUsedTime));
                dobj.updateRow(row);
            } else {
                Row row = new Row("CIEM_AWS_IAM_ROLE");
                row.set("AWS_AUTH_UID", aws_auth_id);
                row.set("ROLE_ID", roleId);
                row.set("ROLE_NAME", roleName);
                row.set("ARN", arn);
                row.set("CREATION_TIME", new Timestamp(createDate.getTime()));
                row.set("ASSUME_ROLE_POLICY_DOCUMENT", URLDecoder.decode(assumeRolePolicyDocument, "UTF-8"));
                row.set("PERMISSIONS_BOUNDARY_TYPE", permissionsBoundaryType);
                row.set("PERMISSIONS_BOUNDARY_ARN", permissionsBoundaryArn);
                row.set("TRUSTED_ENTITIES", trustedEntities);
                row.set("ISSYNC", true);
                row.set("LAST_ACTIVITY_TIME", new Timestamp(roleUsedTime));
                dobj.addRow(row);
            }
            DataObject resDObj = CIEMLookupUtil.updateDO(dobj);
            // The returned UID is what addRolePolicyList, addRoleAttachedManagedPolicies and
            // addRoleInstanceProfile expect as rUID.
            return ((Long) resDObj.getRow("CIEM_AWS_IAM_ROLE").get("UID"));
        } catch (Exception e) {
            Logger.getLogger(AWSDBUtils.class.getName()).log(Level.FINE, "Error occurred while adding role in CIEM_AWS_IAM_ROLE.");
            return null;
        }
    }

    /**
     * Add RoleInstanceProfile details in DB.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     * @param rUID Unique ID of the aws role.
     * @param instanceProfileList List of RoleInstanceProfile.
     */
    public static void addRoleInstanceProfile(Long aws_auth_id, Long rUID, List<InstanceProfile> instanceProfileList) throws Exception {
        // For each profile, the order is: store the profile, then store its roles and their map
        // rows, then map the owning role to the profile. The profile UID from the first step feeds
        // both map steps. An exception stops the loop, and profiles already processed stay
        // written.
        for (InstanceProfile instanceProfile : instanceProfileList) {
            String path = instanceProfile.getPath();
            String instanceProfileName = instanceProfile.getInstanceProfileName();
            String instanceProfileId = instanceProfile.getInstanceProfileId();
            String arn = instanceProfile.getArn();
            Date createDate = instanceProfile.getCreateDate();
            Long instanceProfileUID = addRoleInstanceProfileDO(aws_auth_id, path, instanceProfileName, instanceProfileId, arn, createDate);
            List<Role> roles = instanceProfile.getRoles();
            // getRoles() is dereferenced directly. Only a non-empty list triggers role storage and
            // mapping.
            if (!roles.isEmpty()) {
                addAndMapInstanceProfileRoles(aws_auth_id, instanceProfileUID, roles);
            }
            // mapRoleInstanceProfile keeps one map row per role and overwrites its profile UID.
            // When a role has several instance profiles, only the last one in this list stays
            // mapped.
            mapRoleInstanceProfile(rUID, instanceProfileUID);
        }
    }

    /**
     * Map RoleInstanceProfile details in DB.
     *
     * @param rUID Unique ID of the aws role.
     * @param instanceProfileUID instanceProfile UID.
     */
    private static void mapRoleInstanceProfile(Long rUID, Long instanceProfileUID) {
        try {
            // The lookup uses only the role UID, so an existing row is repointed to the new
            // profile instead of a second row being added.
            DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_ROLE_INSTANCE_PROFILE_MAP", new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE_INSTANCE_PROFILE_MAP", "AWS_IAM_ROLE_UID"), rUID, QueryConstants.EQUAL));
            if (dobj.containsTable("CIEM_AWS_IAM_ROLE_INSTANCE_PROFILE_MAP")) {
                Row row = dobj.getFirstRow("CIEM_AWS_IAM_ROLE_INSTANCE_PROFILE_MAP");
                row.set("AWS_IAM_INSTANCE_PROFILE_UID", instanceProfileUID);
                dobj.updateRow(row);
            } else {
                Row row = new Row("CIEM_AWS_IAM_ROLE_INSTANCE_PROFILE_MAP");
                row.set("AWS_IAM_ROLE_UID", rUID);
                row.set("AWS_IAM_INSTANCE_PROFILE_UID", instanceProfileUID);
                dobj.addRow(row);
            }
            CIEMLookupUtil.updateDO(dobj);
        } catch (Exception e) {
            Logger.getLogger(AWSDBUtils.class.getName()).log(Level.SEVERE, "Error occurred while inserting in CIEM_AWS_IAM_ROLE_INSTANCE_PROFILE_MAP.");
        }
    }

    /**
     * Add the roles of an instance profile and map them to the instance profile in DB.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     * @param instanceProfileUID Unique ID of the RoleInstanceProfile
     * @param roles Roles of the instance profile.
     */
    private static void addAndMapInstanceProfileRoles(Long aws_auth_id, Long instanceProfileUID, List<Role> roles) throws Exception {
        for (Role role : roles) {
            String path = role.getPath();
            String roleName = role.getRoleName();
            String roleId = role.getRoleId();
            String arn = role.getArn();
            Date createDate = role.getCreateDate();
            String assumeRolePolicyDocument = role.getAssumeRolePolicyDocument();
            Long instanceProfileRoleUID = addRoleInstanceProfileRoleDO(aws_auth_id, path, roleName, roleId, arn, createDate, assumeRolePolicyDocument);
            mapInstanceProfileRoleWithInstance(instanceProfileUID, instanceProfileRoleUID);
        }
    }

    /**
     * Map an instance profile role to its instance profile in DB.
     *
     * @param instanceProfileUID Unique ID of the RoleInstanceProfile
     * @param instanceProfileRoleUID Unique ID of the instance profile role
     */
    private static void mapInstanceProfileRoleWithInstance(Long instanceProfileUID, Long instanceProfileRoleUID) {
        try {
            // The lookup uses only the instance profile UID, so each profile keeps a single map
            // row. With several roles, each role overwrites the previous one, and the last role of
            // the list is the one stored.
            DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_IP_ROLE_INSTANCE_PROFILE_MAP", new Criteria(Column.getColumn("CIEM_AWS_IAM_IP_ROLE_INSTANCE_PROFILE_MAP", "AWS_IAM_INSTANCE_PROFILE_UID"), instanceProfileUID, QueryConstants.EQUAL));
            if (dobj.containsTable("CIEM_AWS_IAM_IP_ROLE_INSTANCE_PROFILE_MAP")) {
                Row row = dobj.getFirstRow("CIEM_AWS_IAM_IP_ROLE_INSTANCE_PROFILE_MAP");
                row.set("AWS_IAM_INSTANCE_PROFILE_ROLE_UID", instanceProfileRoleUID);
                dobj.updateRow(row);
            } else {
                Row row = new Row("CIEM_AWS_IAM_IP_ROLE_INSTANCE_PROFILE_MAP");
                row.set("AWS_IAM_INSTANCE_PROFILE_UID", instanceProfileUID);
                row.set("AWS_IAM_INSTANCE_PROFILE_ROLE_UID", instanceProfileRoleUID);
                dobj.addRow(row);
            }
            CIEMLookupUtil.updateDO(dobj);
        } catch (Exception e) {
            Logger.getLogger(AWSDBUtils.class.getName()).log(Level.SEVERE, "Error occurred while inserting in CIEM_AWS_IAM_IP_ROLE_INSTANCE_PROFILE_MAP.");
        }
    }

    /**
     * Add RoleInstanceProfileRole details in DB.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     * @param path Role path from AWS server.
     * @param roleName Role name from AWS server.
     * @param roleId Role id from AWS server.
     * @param arn Role arn from AWS server.
     * @param createDate Role createDate from AWS server.
     * @param assumeRolePolicyDocument Role assumeRolePolicyDocument from AWS server.
     * @return instance profile role id.
     */
    private static Long addRoleInstanceProfileRoleDO(Long aws_auth_id, String path, String roleName, String roleId, String arn, Date createDate, String assumeRolePolicyDocument) throws Exception {
        // This method has no catch. A null trust document or a failed write propagates out of
        // addRoleInstanceProfile and stops the remaining profiles in its list.
        DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_INSTANCE_PROFILE_ROLE", (new Criteria(Column.getColumn("CIEM_AWS_IAM_INSTANCE_PROFILE_ROLE", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("CIEM_AWS_IAM_INSTANCE_PROFILE_ROLE", "ARN"), arn, QueryConstants.EQUAL)));
        if (dobj.containsTable("CIEM_AWS_IAM_INSTANCE_PROFILE_ROLE")) {
            Row row = dobj.getFirstRow("CIEM_AWS_IAM_INSTANCE_PROFILE_ROLE");
            row.set("ROLE_ID", roleId);
            row.set("ROLE_NAME", roleName);
            row.set("ARN", arn);
            row.set("PATH", path);
            // Decoded like the other policy documents; a null document throws here.
            row.set("ASSUME_ROLE_POLICY_DOCUMENT", URLDecoder.decode(assumeRolePolicyDocument, "UTF-8"));
            dobj.updateRow(row);
        } else {
            Row row = new Row("CIEM_AWS_IAM_INSTANCE_PROFILE_ROLE");
            row.set("AWS_AUTH_UID", aws_auth_id);
            row.set("ROLE_ID", roleId);
            row.set("ROLE_NAME", roleName);
            row.set("ARN", arn);
            row.set("PATH", path);
            row.set("ASSUME_ROLE_POLICY_DOCUMENT", URLDecoder.decode(assumeRolePolicyDocument, "UTF-8"));
            dobj.addRow(row);
        }
        DataObject resDObj = CIEMLookupUtil.updateDO(dobj);
        return ((Long) resDObj.getRow("CIEM_AWS_IAM_INSTANCE_PROFILE_ROLE").get("UID"));
    }

    /**
     * Add InstanceProfile details in DB.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     * @param path Instance profile path from AWS server.
     * @param instanceProfileName instance profile name from AWS server.
     * @param instanceProfileId instance profile id from AWS server.
     * @param arn instance profile arn from AWS server.
     * @param createDate instance profile createDate from AWS server.
     * @return instance profile id.
     */
    private static Long addRoleInstanceProfileDO(Long aws_auth_id, String path, String instanceProfileName, String instanceProfileId, String arn, Date createDate) throws Exception {
        // No catch here either, so a failed write propagates to addRoleInstanceProfile.
        DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_INSTANCE_PROFILE", (new Criteria(Column.getColumn("CIEM_AWS_IAM_INSTANCE_PROFILE", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("CIEM_AWS_IAM_INSTANCE_PROFILE", "ARN"), arn, QueryConstants.EQUAL)));
        if (dobj.containsTable("CIEM_AWS_IAM_INSTANCE_PROFILE")) {
            Row row = dobj.getFirstRow("CIEM_AWS_IAM_INSTANCE_PROFILE");
            row.set("INSTANCE_PROFILE_ID", instanceProfileId);
            row.set("INSTANCE_PROFILE_NAME", instanceProfileName);
            row.set("ARN", arn);
            row.set("PATH", path);
            dobj.updateRow(row);
        } else {
            Row row = new Row("CIEM_AWS_IAM_INSTANCE_PROFILE");
            row.set("AWS_AUTH_UID", aws_auth_id);
            row.set("INSTANCE_PROFILE_ID", instanceProfileId);
            row.set("INSTANCE_PROFILE_NAME", instanceProfileName);
            row.set("ARN", arn);
            row.set("PATH", path);
            dobj.addRow(row);
        }
        DataObject resDObj = CIEMLookupUtil.updateDO(dobj);
        return ((Long) resDObj.getRow("CIEM_AWS_IAM_INSTANCE_PROFILE").get("UID"));
    }

    /**
     * Add rolePolicyList details in CIEM_AWS_IAM_INLINE_POLICIE table and CIEM_AWS_IAM_ROLE_CUSTOMER_MANAGED_POLICIE_MAP table.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     * @param rUID Unique ID of the aws role.
     * @param rolePolicyList It display all the policies available for role.
     */
    public static void addRolePolicyList(Long aws_auth_id, Long rUID, List<PolicyDetail> rolePolicyList) throws Exception {
        for (PolicyDetail policyDetail : rolePolicyList) {
            String policyName = policyDetail.getPolicyName();
            String policyDocument = policyDetail.getPolicyDocument();
            // Same as the group variant: each run inserts fresh inline policy rows and map rows,
            // and a null UID from a failed insert still reaches mapRolePolicyList.
            Long iPUid = addInlinePolicieDO(aws_auth_id, policyName, policyDocument);
            mapRolePolicyList(rUID, iPUid);
        }
    }

    /**
     * Add rolePolicyList details in CIEM_AWS_IAM_ROLE_CUSTOMER_MANAGED_POLICIE_MAP table.
     *
     * @param rUID Unique ID of the aws role.
     * @param iPUid Unique ID of the inline policy table.
     */
    private static void mapRolePolicyList(Long rUID, Long iPUid) {
        try {
            // Inserts a new map row each time; failures are logged and swallowed.
            DataObject dobj = CIEMLookupUtil.getNewDO();
            Row row = new Row("CIEM_AWS_IAM_ROLE_CUSTOMER_MANAGED_POLICIE_MAP");
            row.set("AWS_IAM_ROLE_UID", rUID);
            row.set("AWS_IAM_INLINE_POLICIE_UID", iPUid);
            dobj.addRow(row);
            CIEMLookupUtil.updateDO(dobj);
        } catch (Exception e) {
            Logger.getLogger(AWSDBUtils.class.getName()).log(Level.SEVERE, "Error occurred while mapping role policy list in CIEM_AWS_IAM_ROLE_CUSTOMER_MANAGED_POLICIE_MAP.");
        }
    }

    /**
     * Add attachedManagedPolicies details in CIEM_AWS_IAM_ROLE_AWS_MANAGED_POLICIE_MAP table.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     * @param rUID Unique ID of the aws role.
     * @param attachedManagedPolicies List of AWS managed policies attached to the role.
     */
    public static void addRoleAttachedManagedPolicies(Long aws_auth_id, Long rUID, List<AttachedPolicy> attachedManagedPolicies) {
        try {
            // Same lookup as the group variant: only already stored policy ARNs of this account are
            // mapped.
            DataObject dobj = getAttachedManagedPoliciesDO(aws_auth_id, attachedManagedPolicies);
            DataObject dobj1 = CIEMLookupUtil.getNewDO();
            if (dobj.containsTable("CIEM_AWS_IAM_POLICIE")) {
                Iterator itr = dobj.getRows("CIEM_AWS_IAM_POLICIE");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // Inserted without an existence check, so repeated calls for the same role add
                    // duplicate map rows.
                    Row row1 = new Row("CIEM_AWS_IAM_ROLE_AWS_MANAGED_POLICIE_MAP");
                    row1.set("AWS_IAM_ROLE_UID", rUID);
                    row1.set("AWS_IAM_POLICIE_UID", ((Long) row.get("UID")));
                    dobj1.addRow(row1);
                }
                CIEMLookupUtil.updateDO(dobj1);
            }
        } catch (Exception e) {
            Logger.getLogger(AWSDBUtils.class.getName()).log(Level.SEVERE, "Error occurred while adding policy in CIEM_AWS_IAM_ROLE_AWS_MANAGED_POLICIE_MAP.");
        }
    }

    /**
     * Add IAM users details available in aws account in DB.
     *
     * @param aws_auth_id Unique ID of the aws account.
     * @param userId Unique ID of the aws user.
     * @param userName User name of the aws user
     * @param arn Aws user ARN(Amazon Resource Name)
     * @param path The path to the user
     * @param permissionsBoundaryType The permissions boundary usage type that indicates what type of IAM resource is used as the permissions boundary for an entity.
     * @param permissionsBoundaryArn The Amazon Resource Name (ARN) of the policy used to set the permissions boundary for the user.
     * @param createDate The date when the user is created
     * @param groupCount The number of groups the user is member of
     * @return user id on success, null on exception.
     */
    public static Long addUserDO(Long aws_auth_id, String userId, String userName, String arn, String path, String permissionsBoundaryType, String permissionsBoundaryArn, Date createDate, int groupCount) {
        try {
            DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_USER", (new Criteria(Column.getColumn("CIEM_AWS_IAM_USER", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("CIEM_AWS_IAM_USER", "ARN"), arn, QueryConstants.EQUAL)));
            // On update, only ARN, the two boundary fields and ISSYNC change. USER_ID and USERNAME
            // keep their stored values, and neither branch writes a creation time or group count.
            if (dobj.containsTable("CIEM_AWS_IAM_USER")) {
                Row row = dobj.getFirstRow("CIEM_AWS_IAM_USER");
                row.set("ARN", arn);
                row.set("PERMISSIONS_BOUNDARY_TYPE", permissionsBoundaryType);
                row.set("PERMISSIONS_BOUNDARY_ARN", permissionsBoundaryArn);
                row.set("ISSYNC", true);
                dobj.updateRow(row);
            } else {
                Row row = new Row("CIEM_AWS_IAM_USER");
                row.set("AWS_AUTH_UID", aws_auth_id);
                row.set("USER_ID", userId);
                row.set("USERNAME", userName);
                row.set("ARN", arn);
                row.set("PERMISSIONS_BOUNDARY_TYPE", permissionsBoundaryType);
                row.set("PERMISSIONS_BOUNDARY_ARN", permissionsBoundaryArn);
                row.set("ISSYNC", true);
                dobj.addRow(row);
            }
            DataObject resDObj = CIEMLookupUtil.updateDO(dobj);
            return ((Long) resDObj.getRow("CIEM_AWS_IAM_USER").get("UID"));
        } catch (Exception e) {
            Logger.getLogger(AWSDBUtils.class.getName()).log(Level.SEVERE, "Error occurred while adding IAM users in CIEM_AWS_IAM_USER.");
            return null;
        }
    }

    /**
     * Add the userPolicyList details in CIEM_AWS_IAM_INLINE_POLICIE table and CIEM_AWS_IAM_USER_CUSTOMER_MANAGED_POLICIE_MAP table.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     * @param uUid Unique ID of the aws user.
     * @param userPolicyList It display all the policies available for the user.
     */
    public static void addUserPolicyList(Long aws_auth_id, Long uUid, List<PolicyDetail> userPolicyList) throws Exception {
        for (PolicyDetail policyDetail : userPolicyList) {
            String policyName = policyDetail.getPolicyName();
            String policyDocument = policyDetail.getPolicyDocument();
            // Same as the group variant: rows are inserted on every run, and a null UID from a
            // failed insert reaches mapUserPolicyList.
            Long iPUid = addInlinePolicieDO(aws_auth_id, policyName, policyDocument);
            mapUserPolicyList(uUid, iPUid);
        }
    }

    /**
     * Add the userPolicyList details in CIEM_AWS_IAM_USER_CUSTOMER_MANAGED_POLICIE_MAP table.
     *
     * @param uUid Unique ID of the aws user.
     * @param iPUid Unique ID of the inline policy table.
     */
    private static void mapUserPolicyList(Long uUid, Long iPUid) {
        try {
            // Inserts a new map row each time; failures are logged and swallowed.
            DataObject dobj = CIEMLookupUtil.getNewDO();
            Row row = new Row("CIEM_AWS_IAM_USER_CUSTOMER_MANAGED_POLICIE_MAP");
            row.set("AWS_IAM_USER_UID", uUid);
            row.set("AWS_IAM_INLINE_POLICIE_UID", iPUid);
            dobj.addRow(row);
            CIEMLookupUtil.updateDO(dobj);
        } catch (Exception e) {
            Logger.getLogger(AWSDBUtils.class.getName()).log(Level.SEVERE, "Error occurred while mappinguserpolicylist in CIEM_AWS_IAM_USER_CUSTOMER_MANAGED_POLICIE_MAP.");
        }
    }

    /**
     * Add the mapping details between user and group available in aws account in DB.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     * @param uUid Unique ID of the aws user.
     * @param groupList Names of the aws groups.
     */
    public static void mapUserWithGroup(Long aws_auth_id, Long uUid, List<String> groupList) {
        try {
            // Groups not yet stored are skipped without a log, so groups must be stored before
            // users are mapped to them.
            DataObject dobj = getGroupUidWithGroupName(aws_auth_id, groupList);
            DataObject dobj1 = CIEMLookupUtil.getNewDO();
            if (dobj.containsTable("CIEM_AWS_IAM_GROUP")) {
                Iterator itr = dobj.getRows("CIEM_AWS_IAM_GROUP");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // Map rows are added without checking for existing ones, so repeated calls
                    // duplicate them.
                    Row row1 = new Row("CIEM_AWS_IAM_USER_GROUP_MAP");
                    row1.set("AWS_IAM_GROUP_UID", ((Long) row.get("UID")));
                    row1.set("AWS_IAM_USER_UID", uUid);
                    dobj1.addRow(row1);
                }
                CIEMLookupUtil.updateDO(dobj1);
            }
        } catch (Exception e) {
            Logger.getLogger(AWSDBUtils.class.getName()).log(Level.SEVERE, "Error occurred while mapping user with group in CIEM_AWS_IAM_GROUP.");
        }
    }

    /**
     * Get group rows by group name from CIEM_AWS_IAM_GROUP table.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     * @param groupList Names of the aws groups.
     */
    private static DataObject getGroupUidWithGroupName(Long aws_auth_id, List<String> groupList) throws Exception {
        // Group names are matched within the account being synced.
        Criteria groupNameCri = new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "GROUP_NAME"), groupList.toArray(new String[]{}), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL));
        return CIEMLookupUtil.getObjects("CIEM_AWS_IAM_GROUP", groupNameCri);
    }

    /**
     * Add the userattachedManagedPolicies details in CIEM_AWS_IAM_USER_AWS_MANAGED_POLICIE_MAP table.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     * @param uUid Unique ID of the aws user.
     * @param attachedManagedPolicies AWS managed policies attached to the user.
     */
    public static void addUserAttachedManagedPolicies(Long aws_auth_id, Long uUid, List<AttachedPolicy> attachedManagedPolicies) {
        try {
            // Same lookup as the group variant: unknown ARNs are skipped silently.
            DataObject dobj = getAttachedManagedPoliciesDO(aws_auth_id, attachedManagedPolicies);
            DataObject dobj1 = CIEMLookupUtil.getNewDO();
            if (dobj.containsTable("CIEM_AWS_IAM_POLICIE")) {
                Iterator itr = dobj.getRows("CIEM_AWS_IAM_POLICIE");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // Inserted without an existence check, so repeated calls for the same user add
                    // duplicate map rows.
                    Row row1 = new Row("CIEM_AWS_IAM_USER_AWS_MANAGED_POLICIE_MAP");
                    row1.set("AWS_IAM_USER_UID", uUid);
                    row1.set("AWS_IAM_POLICIE_UID", ((Long) row.get("UID")));
                    dobj1.addRow(row1);
                }
                CIEMLookupUtil.updateDO(dobj1);
            }
        } catch (Exception e) {
            Logger.getLogger(AWSDBUtils.class.getName()).log(Level.SEVERE, "Error occurred while adding entry in CIEM_AWS_IAM_USER_AWS_MANAGED_POLICIE_MAP.");
        }
    }

    /**
     * Save Athena query details in DB.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     * @param partitionDate partitionDate for AWS athena.
     * @param executionId Athena query execution id.
     * @param sqlQuery sql query for athena.
     * @param part_region user region.
     * @param status Athena query execution status.
     */
    public static void saveAthenaDetails(Long aws_auth_id, Timestamp partitionDate, String executionId, String sqlQuery, String part_region, String status) throws Exception {
        // Always inserts a new row with no duplicate check; partitionDatePresentInDB is the check
        // available for that. Failures propagate to the caller.
        DataObject dobj = CIEMLookupUtil.getNewDO();
        Row row = new Row("CIEM_AWS_ATHENA_QUERY_DETAILS");
        row.set("AWS_AUTH_UID", aws_auth_id);
        row.set("PARTITION_DATE", partitionDate);
        row.set("PART_REGION", part_region);
        row.set("EXECUTION_ID", executionId);
        row.set("QUERY", sqlQuery);
        row.set("STATUS", status);
        dobj.addRow(row);
        CIEMLookupUtil.updateDO(dobj);
    }

    /**
     * Get Athena query UID using AWS auth id and executionID details from CIEM_AWS_ATHENA_QUERY_DETAILS table.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     * @param queryExecutionId Athena query execution id.
     */
    public static long getAthenaQueryUID(Long aws_auth_id, String queryExecutionId) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("CIEM_AWS_ATHENA_QUERY_DETAILS", "EXECUTION_ID"), queryExecutionId, QueryConstants.EQUAL);
        Criteria cri1 = new Criteria(Column.getColumn("CIEM_AWS_ATHENA_QUERY_DETAILS", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL);
        // When no row matches, this line throws instead of returning a value. When several match,
        // the first row's UID is returned, unboxed to a primitive long.
        return (Long) CIEMLookupUtil.getObjects("CIEM_AWS_ATHENA_QUERY_DETAILS", cri1.and(cri)).getRow("CIEM_AWS_ATHENA_QUERY_DETAILS").get("UID");
    }

    /**
     * Get the execution ids of Athena queries not yet read (status other than READ_DONE) from CIEM_AWS_ATHENA_QUERY_DETAILS table.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     */
    public static List<String> getNotReadAthenaQueryUID(Long aws_auth_id) throws Exception {
        // Collects EXECUTION_ID strings, not UIDs, for this account's rows selected by STATUS
        // against READ_DONE. The list is empty when nothing matches.
        List<String> result = new ArrayList<>();
        Criteria cri = new Criteria(Column.getColumn("CIEM_AWS_ATHENA_QUERY_DETAILS", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL);
        Criteria cri1 = new Criteria(Column.getColumn("CIEM_AWS_ATHENA_QUERY_DETAILS", "STATUS"), "READ_DONE", 1);
        DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_ATHENA_QUERY_DETAILS", cri.and(cri1));
        if (dobj.containsTable("CIEM_AWS_ATHENA_QUERY_DETAILS")) {
            Iterator itr = dobj.getRows("CIEM_AWS_ATHENA_QUERY_DETAILS");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String executionId = (String) row.get("EXECUTION_ID");
                result.add(executionId);
            }
        }
        return result;
    }

    /**
     * Checks whether an Athena query is already stored for the partition date and region.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     * @param partitionDate_time_stamp partitionDate for AWS athena.
     * @param part_region user region.
     */
    public static boolean partitionDatePresentInDB(Long aws_auth_id, Timestamp partitionDate_time_stamp, String part_region) throws Exception {
        // Rows are found through the PARTITION_DATE value itself, so the caller must pass the same
        // Timestamp, down to the milliseconds, that saveAthenaDetails stored for that region.
        Criteria cri1 = new Criteria(Column.getColumn("CIEM_AWS_ATHENA_QUERY_DETAILS", "PARTITION_DATE"), partitionDate_time_stamp, QueryConstants.EQUAL);
        Criteria cri = new Criteria(Column.getColumn("CIEM_AWS_ATHENA_QUERY_DETAILS", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL);
        Criteria cri2 = new Criteria(Column.getColumn("CIEM_AWS_ATHENA_QUERY_DETAILS", "PART_REGION"), part_region, QueryConstants.EQUAL);
        DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_ATHENA_QUERY_DETAILS", cri.and(cri1).and(cri2));
        if (dobj.containsTable("CIEM_AWS_ATHENA_QUERY_DETAILS")) {
            return true;
        }
        return false;
    }

    /**
     * Getting user information from aws user table.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     */
    public static DataObject getAllUser(Long aws_auth_id) throws Exception {
        // The DataObject is returned as is; callers check containsTable before reading rows, as
        // elsewhere in this class.
        return CIEMLookupUtil.getObjects("CIEM_AWS_IAM_USER", new Criteria(Column.getColumn("CIEM_AWS_IAM_USER", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL));
    }

    /**
     * Getting role information from aws role table.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     */
    public static DataObject getAllRole(Long aws_auth_id) throws Exception {
        return CIEMLookupUtil.getObjects("CIEM_AWS_IAM_ROLE", new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL));
    }

    /**
     * Getting group information from aws group table.
     *
     * @param aws_auth_id Is a unique ID of the aws account
     */
    public static DataObject getAllGroup(Long aws_auth_id) throws Exception {
        return CIEMLookupUtil.getObjects("CIEM_AWS_IAM_GROUP", new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL));
    }

    /**
     * Get risk details using entity type from CIEM_AWS_RISK table.
     *
     * @param type type of the aws risk entity like USER,ROLE,POLICY.
     */
    public static DataObject getRiskType(String type) throws Exception {
        return CIEMLookupUtil.getObjects("CIEM_AWS_RISK", new Criteria(Column.getColumn("CIEM_AWS_RISK", "ENTITY_TYPE"), type, QueryConstants.EQUAL));
    }

    /**
     * Get risk details using UID and entity type from CIEM_AWS_RISK table.
     *
     * @param uId Unique id from CIEM_AWS_RISK table.
     * @param type type of the aws risk entity like USER,ROLE,POLICY.
     */
    public static DataObject getRiskTypeWithUID(Long uId, String type) throws Exception {
        // Both UID and ENTITY_TYPE must match, via the and(Column, value, op) overload.
        return CIEMLookupUtil.getObjects("CIEM_AWS_RISK", new Criteria(Column.getColumn("CIEM_AWS_RISK", "UID"), uId, QueryConstants.EQUAL).and(Column.getColumn("CIEM_AWS_RISK", "ENTITY_TYPE"), type, QueryConstants.EQUAL));
    }

    /**
     * check AwsIAMUserMFA using user id from CIEM_AWS_IAM_USER_MFA table.
     *
     * @param userUid UID of the user for the particular account.
     */
    public static boolean isAwsIAMUserMFAConfigured(Long userUid) throws Exception {
        DataObject result = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_USER_MFA", new Criteria(Column.getColumn("CIEM_AWS_IAM_USER_MFA", "AWS_IAM_USER_UID"), userUid, QueryConstants.EQUAL));
        // MFA counts as configured when at least one row exists for the user.
        return result.containsTable("CIEM_AWS_IAM_USER_MFA");
    }

    /**
     * Delete Athena query details whose partition date is older than the given number of days.
     *
     * @param authUid Unique ID of the aws account.
     * @param lastdays Number of days to keep.
     */
    public static void deleteAthenaDetails(Long authUid, int lastdays) {
        try {
            Date currdate = new Date();
            // The cut-off is formatted in the JVM default time zone and compared as this string
            // against PARTITION_DATE. With lastdays = 7, it is the same wall-clock time seven days
            // earlier, even across a daylight-saving change; a negative value moves the cut-off
            // into the future.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currdate);
            // go back the given number of days to get the cut-off date
            calendar.add(Calendar.DATE, -lastdays);
            Date lastdaysBefore = calendar.getTime();
            String lastdaysBeforeformat = dateFormat.format(lastdaysBefore);
            Criteria deletecriteria = new Criteria(Column.getColumn("CIEM_AWS_ATHENA_QUERY_DETAILS", "PARTITION_DATE"), lastdaysBeforeformat, 7);
            Criteria cri1 = new Criteria(Column.getColumn("CIEM_AWS_ATHENA_QUERY_DETAILS", "AWS_AUTH_UID"), authUid, QueryConstants.EQUAL);
            DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_ATHENA_QUERY_DETAILS", cri1.and(deletecriteria));
            if (dobj.containsTable("CIEM_AWS_ATHENA_QUERY_DETAILS")) {
                // deleteRows only marks the rows in dobj; they leave the database on the following
                // updateDO.
                dobj.deleteRows("CIEM_AWS_ATHENA_QUERY_DETAILS", cri1.and(deletecriteria));
                CIEMLookupUtil.updateDO(dobj);
            }
        } catch (Exception ex) {
            // Unlike the other helpers, failures here are rethrown unchecked instead of being
            // logged.
            throw new RuntimeException(ex);
        }
    }

    public static void deleteDetailsFromDB(Long id, String column, String tableName) {
        try {
            // Deletes every row of tableName whose column matches id. The table and column names
            // are used exactly as the caller passes them. Failures are logged and swallowed.
            Criteria deletecriteria = new Criteria(Column.getColumn(tableName, column), id, QueryConstants.EQUAL);
            DataObject dobj1 = CIEMLookupUtil.getObjects(tableName, deletecriteria);
            if (dobj1.containsTable(tableName)) {
                dobj1.deleteRows(tableName, deletecriteria);
                CIEMLookupUtil.updateDO(dobj1);
            }
        } catch (Exception e) {
            Logger.getLogger(AWSDBUtils.class.getName()).log(Level.SEVERE, "Error when deleting Details from DB");
        }
    }

    public static void deleteInlinePolicy(Long id, String columnName, String tableName) {
        try {
            // Deletes inline policies reached through tableName for the owner id. tableName must
            // have an AWS_IAM_INLINE_POLICIE_UID column joined to the policy UID, as the
            // customer-managed policy map tables written above do.
            DeleteQueryImpl query = new DeleteQueryImpl(new Table("CIEM_AWS_IAM_INLINE_POLICIE"));
            query.addJoin(new Join("CIEM_AWS_IAM_INLINE_POLICIE", tableName, new String[]{"UID"}, new String[]{"AWS_IAM_INLINE_POLICIE_UID"}, 2));
            Criteria c1 = new Criteria(Column.getColumn(tableName, columnName), id, QueryConstants.EQUAL);

            query.setCriteria(c1);
            CIEMLookupUtil.getPersistence().delete(query);
        } catch (Exception e) {
            Logger.getLogger(AWSDBUtils.class.getName()).log(Level.SEVERE, "Error when deleting Inline Policy Details from DB");
        }
    }

    /**
     * Get active risk details from CIEM_AWS_RISK_ACTIVE table.
     *
     * @param activeRiskUid UID of the active risk table
     * @param riskUid Unique id from CIEM_AWS_RISK table.
     * @param authId UID of the AWS account.
     * @param entityUid UID of the riskType (like policy,user,role).
     */
    public static DataObject getActiveRiskType(Long activeRiskUid, Long riskUid, Long authId, Long entityUid) throws Exception {
        // All four values must match, including the active-risk row's own UID.
        Criteria cir = new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "RISK_UID"), riskUid, QueryConstants.EQUAL);
        Criteria cir1 = new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "ENTITY_UID"), entityUid, QueryConstants.EQUAL).
                and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "AWS_AUTH_UID"), authId, QueryConstants.EQUAL)).
                and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "UID"), activeRiskUid, QueryConstants.EQUAL));
        return CIEMLookupUtil.getObjects("CIEM_AWS_RISK_ACTIVE", cir.and(cir1));
    }

    /**
     * Get resolved risk details from CIEM_AWS_RISK_RESOLVED table.
     *
     * @param resolvedRiskUid UID of the resolved risk table
     * @param riskUid Unique id from CIEM_AWS_RISK table.
     * @param authId UID of the AWS account.
     * @param entityUid UID of the riskType (like policy,user,role).
     */
    public static DataObject getResolvedRiskType(Long resolvedRiskUid, Long riskUid, Long authId, Long entityUid) throws Exception {
        // All four values must match, including the resolved-risk row's own UID.
        Criteria cir = new Criteria(Column.getColumn("CIEM_AWS_RISK_RESOLVED", "RISK_UID"), riskUid, QueryConstants.EQUAL);
        Criteria cir1 = new Criteria(Column.getColumn("CIEM_AWS_RISK_RESOLVED", "ENTITY_UID"), entityUid, QueryConstants.EQUAL).
                and(new Criteria(Column.getColumn("CIEM_AWS_RISK_RESOLVED", "AWS_AUTH_UID"), authId, QueryConstants.EQUAL)).
                and(new Criteria(Column.getColumn("CIEM_AWS_RISK_RESOLVED", "UID"), resolvedRiskUid, QueryConstants.EQUAL));
        return CIEMLookupUtil.getObjects("CIEM_AWS_RISK_RESOLVED", cir.and(cir1));
    }

    /**
     * getAwsUserCountWithGroupName - counts the users mapped to a group.
     *
     * @param groupUid UID of the group
     * @return number of users in the group
     */
    public static int getAwsUserCountWithGroupName(Long authId, Long groupUid, String group_name) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("CIEM_AWS_IAM_GROUP"));
        query.addJoin(new Join(new Table("CIEM_AWS_IAM_GROUP"), new Table("CIEM_AWS_IAM_USER_GROUP_MAP"), new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "UID"), Column.getColumn("CIEM_AWS_IAM_USER_GROUP_MAP", "AWS_IAM_GROUP_UID"), QueryConstants.EQUAL), 2));
        query.addSelectColumn(Column.getColumn("CIEM_AWS_IAM_USER_GROUP_MAP", "UID").count());
        // Only groupUid filters this query; authId and group_name take no part in it. The count is
        // taken over map-row UIDs joined to the group.
        Criteria crit = new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "UID"), groupUid, QueryConstants.EQUAL);
        query.setCriteria(crit);
        return DBUtils.getCountWithSelectQuery(query);
    }

    /**
     * getAwsGroupCountWithUserName - counts the groups a user is mapped to.
     *
     * @param userUid UID of the user
     * @return number of groups of the user
     */
    public static int getAwsGroupCountWithUserName(Long authId, Long userUid, String user_name) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("CIEM_AWS_IAM_USER"));
        query.addJoin(new Join(new Table("CIEM_AWS_IAM_USER"), new Table("CIEM_AWS_IAM_USER_GROUP_MAP"), new Criteria(Column.getColumn("CIEM_AWS_IAM_USER", "UID"), Column.getColumn("CIEM_AWS_IAM_USER_GROUP_MAP", "AWS_IAM_USER_UID"), QueryConstants.EQUAL), 2));
        query.addSelectColumn(Column.getColumn("CIEM_AWS_IAM_USER_GROUP_MAP", "UID").count());
        // Only userUid filters this query; authId and user_name take no part in it.
        Criteria crit = new Criteria(Column.getColumn("CIEM_AWS_IAM_USER", "UID"), userUid, QueryConstants.EQUAL);
        query.setCriteria(crit);
        return DBUtils.getCountWithSelectQuery(query);
    }

    /**
     * updateAthenaStatusDetails - updates the status of an Athena query.
     *
     * @param aws_auth_id Unique ID of the aws account
     * @param executionId Athena query execution id
     * @param status New status
     */
    public static void updateAthenaStatusDetails(Long aws_auth_id, String executionId, String status) throws Exception {
        Criteria cir1 = new Criteria(Column.getColumn("CIEM_AWS_ATHENA_QUERY_DETAILS", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL).
                and(new Criteria(Column.getColumn("CIEM_AWS_ATHENA_QUERY_DETAILS", "EXECUTION_ID"), executionId, QueryConstants.EQUAL));
        DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_ATHENA_QUERY_DETAILS", cir1);
        if (dobj.containsTable("CIEM_AWS_ATHENA_QUERY_DETAILS")) {
            // Only the first matching row is updated. When none matches, nothing is written and no
            // error is raised.
            Row row = dobj.getFirstRow("CIEM_AWS_ATHENA_QUERY_DETAILS");
            row.set("STATUS", status);
            dobj.updateRow(row);
            CIEMLookupUtil.updateDO(dobj);
        }
    }

    /**
     * getAthenaQueryStatus
     *
     * @param aws_auth_id Unique ID of the aws account
     * @param executionId Athena query execution id
     * @return status of the query, FAILED if not found
     */
    public static String getAthenaQueryStatus(Long aws_auth_id, String executionId) throws Exception {
        // FAILED is returned both for a missing row and for a stored FAILED status, so callers
        // cannot tell the two apart.
        String status = "FAILED";
        Criteria cir1 = new Criteria(Column.getColumn("CIEM_AWS_ATHENA_QUERY_DETAILS", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL).
                and(new Criteria(Column.getColumn("CIEM_AWS_ATHENA_QUERY_DETAILS", "EXECUTION_ID"), executionId, QueryConstants.EQUAL));
        DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_ATHENA_QUERY_DETAILS", cir1);
        if (dobj.containsTable("CIEM_AWS_ATHENA_QUERY_DETAILS")) {
            Row row = dobj.getFirstRow("CIEM_AWS_ATHENA_QUERY_DETAILS");
            status = row.getString("STATUS");
        }
        return status;
    }

    /**
     * Get ISSYNC check using the UID and tableName,
     *
     * @param rowId UID Column value.
     * @param tableName Name of the table.
     * @return Boolean value.
     */
    public static Boolean checkIssync(Long authId, Long rowId, String tableName) throws DataAccessException {
        // tableName must have AWS_AUTH_UID, UID and ISSYNC columns. When no row matches both
        // account and UID, this line throws.
        return (Boolean) CIEMLookupUtil.getObjects(tableName, new Criteria(Column.getColumn(tableName, "AWS_AUTH_UID"), authId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(tableName, "UID"), rowId, QueryConstants.EQUAL))).getRow(tableName).get("ISSYNC");
    }

    /**
     * getRoleTrustedEntities - adds the comma separated trusted entities of a role to the given list.
     *
     * @param authId Unique ID of the aws account
     * @param rowId UID of the role
     * @param trustedEntities list the trusted entities are added to
     */
    public static void getRoleTrustedEntities(Long authId, Long rowId, List<String> trustedEntities) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table("CIEM_AWS_IAM_ROLE"));
        query.addSelectColumn(Column.getColumn("CIEM_AWS_IAM_ROLE", "*"));
        Criteria c1 = new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE", "UID"), rowId, QueryConstants.EQUAL);
        c1 = c1.and(new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE", "AWS_AUTH_UID"), authId, QueryConstants.EQUAL));
        query.setCriteria(c1);
        DataObject dob = CIEMLookupUtil.getPersistence().get(query);
        Iterator itr = dob.getRows("CIEM_AWS_IAM_ROLE");
        // Entities are appended to the caller's list, which is never cleared, so calling twice
        // with the same list adds them twice.
        if (dob.containsTable("CIEM_AWS_IAM_ROLE")) {
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String trustedEntitiesText = (String) row.get("TRUSTED_ENTITIES");
                // split keeps empty entries between commas, drops only trailing ones, and trims
                // nothing. For example, "a, b," yields "a" and " b", and "" yields one empty
                // string. A null TRUSTED_ENTITIES throws here, and any entities already added from
                // earlier rows stay in the list.
                String[] words = trustedEntitiesText.split(",");
                trustedEntities.addAll(Arrays.asList(words));
            }
        }
    }

}
