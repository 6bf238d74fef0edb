/*
 * Remediates and undoes IAM permission risks on AWS users, groups and roles, using risk rows
 * loaded through AWSDBUtils and an IAM client from AWSAPIUtils. For risk ids 5, 7 and 9,
 * remediation first puts a replacement inline policy. It then strips the entity's other inline
 * policies, its managed policy attachments and, for a user, its group memberships, recording each
 * item it removes. Ids 4, 6 and 8 only add one extra inline policy. The records are passed as JSON
 * text to RiskAnalyser when the risk is marked resolved, and the revert methods read saved lists
 * of the same shape from ASSOCIATED_LINKS to delete the added policies and put removed items back.
 * An exception that reaches a public method is audited through CIEMAudit and replaced by a generic
 * localized error.
 */
package com.calvodex.ciem.aws.general;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AddUserToGroupRequest;
import com.amazonaws.services.identitymanagement.model.AttachGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachedPolicy;
import com.amazonaws.services.identitymanagement.model.DeleteGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetGroupPolicyResult;
import com.amazonaws.services.identitymanagement.model.GetRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.GetUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetUserPolicyResult;
import com.amazonaws.services.identitymanagement.model.Group;
import com.amazonaws.services.identitymanagement.model.LimitExceededException;
import com.amazonaws.services.identitymanagement.model.ListAttachedGroupPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedGroupPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListAttachedRolePoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedRolePoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListAttachedUserPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedUserPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListGroupPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListGroupPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListGroupsForUserRequest;
import com.amazonaws.services.identitymanagement.model.ListGroupsForUserResult;
import com.amazonaws.services.identitymanagement.model.ListRolePoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListRolePoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListUserPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListUserPoliciesResult;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.amazonaws.services.identitymanagement.model.PutGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.PutRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.PutUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.RemoveUserFromGroupRequest;
import com.calvodex.ciem.audit.CIEMAudit;
import com.calvodex.ciem.audit.CIEMAuditConstant;
import com.calvodex.ciem.aws.utils.AWSAPIUtils;
import com.calvodex.ciem.util.CIEMLookupUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no per-call state apart from the shared logger, so every public
 * method runs without an instance and builds its own IAM client and lists.
 */
public class AWSIAMRiskRemediation {

    /**
     * Separates fragments inside a stored policy document; addInlinePolicy splits on it and puts
     * each fragment as its own inline policy. String.split reads it as a regular expression, which
     * matches the text literally here because it holds no special characters.
     */
    private static final String POLICY_DELIMITER = "<POLICY_DELIMITER>";
    /**
     * Name of the inline policy added for risk ids 4, 6 and 8 on any entity type. The
     * remediation-time delete step skips names containing it in any letter case, and
     * deleteShadowAdminPolicies deletes it and its numbered fragments on revert.
     */
    private static final String SHADOW_ADMIN_FIX = "PAM360_ShadowAdmin_Fix";
    /**
     * Name of the replacement inline policy put on a user for risk ids 5, 7 and 9.
     * deleteUserInlinePolicies skips any name containing it during remediation, so the new policy
     * is not removed right after it is put.
     */
    private static final String USER_FIX = "pam360_ciem_user_inline_policy";
    /**
     * Group counterpart of USER_FIX, used only by fixGroup and by the skip rule in
     * deleteGroupInlinePolicies.
     */
    private static final String USER_GROUP_FIX = "pam360_ciem_user_group_policy";
    /**
     * Role counterpart of USER_FIX, used only by fixRole and by the skip rule in
     * deleteRoleInlinePolicies.
     */
    private static final String ROLE_FIX = "pam360_ciem_role_policy";
   

    /**
     * Shared by every method here; IAM errors that are caught and skipped are logged at INFO, and
     * the cause of a failed remediation or revert is logged before it is replaced by a localized
     * message.
     */
    private static Logger log = Logger.getLogger(AWSIAMRiskRemediation.class.getName());

    /**
     * Fix Group Risks
     *
     * @param activeRiskUid uid of the active risk
     * @param accountName name of the Aws account
     * @param entityName name of the group
     * @param authId auth id of the Aws account
     * @param entityUid uid of group
     * @param riskUid uid of the risk
     * @param userId id of the user
     * @param loginUser user
     * @return result array
     * @throws java.lang.Exception Exception
     */
    public static JSONArray fixGroup(Long activeRiskUid, String accountName, String entityName, Long authId, Long entityUid, Long riskUid, Long userId, String loginUser, Boolean mailCheckbox, String remfixReason) throws Exception {
        // The returned array holds one empty object on success; the outcome itself is recorded
        // through RiskAnalyser, not in this result.
        JSONArray result = new JSONArray();
        JSONObject jObj = new JSONObject();
        // Declared outside the try so the catch block can name the risk and entity type in the
        // failure audit; if the failure happens before a row is read, both are still empty.
        String riskName = "";
        String entityType = "";
        try {
            // Loads the active risk matching the four ids. If the returned object has no
            // CIEM_AWS_RISK_ACTIVE table, no IAM call is made, RiskAnalyser is not called, and the
            // empty result is returned.
            DataObject riskDobj = AWSDBUtils.getActiveRiskType(activeRiskUid, riskUid, authId, entityUid);
            if (riskDobj.containsTable("CIEM_AWS_RISK_ACTIVE")) {
                Iterator itr = riskDobj.getRows("CIEM_AWS_RISK_ACTIVE");
                // Each matching row is handled in turn; changes made for earlier rows stay in IAM
                // if a later row throws.
                while (itr.hasNext()) {

                    Row riskRow = (Row) itr.next();
                    // Holds one or more policy fragments joined by POLICY_DELIMITER. It may also
                    // be null or "No Data", in which case addInlinePolicy puts nothing while the
                    // removal steps below still run.
                    String newPolicy = (String) riskRow.get("NEW_POLICY_DOCUMENT");
                    riskName = (String) riskRow.get("RISK_NAME");
                    entityType = (String) riskRow.get("ENTITY_TYPE");
                    // The client is built per row from the account's auth id, so every IAM call
                    // below acts in that AWS account.
                    AmazonIdentityManagement iamClient = AWSAPIUtils.getAWSIAMClient(authId);
                    // Reads the stored ARN of this group, matching both the auth id and the entity
                    // uid; the ARN is only passed on to RiskAnalyser.
                    String entityArn = (String) CIEMLookupUtil.getObjects("CIEM_AWS_IAM_GROUP", new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID"), authId, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "UID"), entityUid, QueryConstants.EQUAL))).getRow("CIEM_AWS_IAM_GROUP").get("ARN");

                    // Filled in place by the removal helpers with what they took away; both lists
                    // stay empty when the removal branch does not run.
                    List<String> policyList = new ArrayList<>();
                    List<PolicyDocument> inlinePolicyDetails = new ArrayList<>();

                    // Picks the action by risk id. For id 7 the replace-and-strip branch runs, and
                    // for id 6 only SHADOW_ADMIN_FIX is added. For an id such as 3 neither branch
                    // runs, so IAM is left alone but the risk is still marked resolved with empty
                    // lists. A null riskUid reaching this line throws NullPointerException on
                    // unboxing, which ends in the catch.
                    if (riskUid == 5 || riskUid == 7 || riskUid == 9) {
                        // The replacement policy is put before the other inline policies are
                        // deleted and the managed ones detached. The delete step skips names
                        // containing USER_GROUP_FIX, so the new policy survives it. A failed put
                        // throws, so nothing is deleted or detached after it.
                        addInlinePolicy(iamClient, entityName, EntityType.GROUP, USER_GROUP_FIX, newPolicy);
                        // isRevert false keeps names containing USER_GROUP_FIX or
                        // SHADOW_ADMIN_FIX. Every other inline policy is fetched, URL-decoded,
                        // deleted and recorded in inlinePolicyDetails.
                        deleteInlinePolicies(inlinePolicyDetails, iamClient, entityName, EntityType.GROUP,false);
                        // Detaches every managed policy page by page and records each detached
                        // ARN. A failed detach is logged and that policy stays attached, while a
                        // failed listing throws into the catch, leaving the earlier steps applied
                        // in IAM.
                        removePolicyFromEntity(policyList, iamClient, entityName, EntityType.GROUP);
                    }

                    // Only a policy is added and nothing is removed, so both saved lists stay
                    // empty for these ids.
                    if(riskUid == 4 || riskUid == 6 || riskUid == 8){
                    	addInlinePolicy(iamClient, entityName, EntityType.GROUP, SHADOW_ADMIN_FIX, newPolicy);
                    	
                    }
                    // Built for every row whether or not a branch ran, so an id outside both sets
                    // still saves two empty arrays.
                    JSONObject jsonObject = new JSONObject();
                    // org.json turns each PolicyDocument into an object through its public
                    // getters, giving the policyName and policyDocument keys that
                    // convertJsonArrayToPolicyDocumentList reads back.
                    jsonObject.put("inlinePolicyDetails", new JSONArray(inlinePolicyDetails));
                    jsonObject.put("policyList", new JSONArray(policyList));
                    // This JSON text is the only record of what was removed; it is handed to
                    // RiskAnalyser together with the resolved risk.
                    String newlinks = jsonObject.toString();

                    // Resolution time in epoch milliseconds, taken after the IAM steps for this
                    // row have returned.
                    Long time = System.currentTimeMillis();

                    // Called only after every IAM step for this row returned, so a failure above
                    // leaves RiskAnalyser uncalled while the IAM changes made so far remain.
                    RiskAnalyser.riskResolvedAndUpdateActiveRisk(accountName, entityName, authId, entityUid, entityType, entityArn, riskUid, false, time, userId, loginUser, newlinks, mailCheckbox, remfixReason);
                }
            }

        } catch (Exception ex) {
            // Audits the failure with whatever risk name was read so far; the original exception
            // is logged only at FINEST, and the caller sees only the generic localized error.
            CIEMAudit.getInstance().addCIEMAudit(loginUser, authId, accountName, CIEMAuditConstant.AuditActions.RemediationFailed, I18N.getMsg("ciem.audit.remediation_failed_reason", new Object[]{riskName}), entityType, entityName);
            log.log(Level.FINEST, ex.getMessage());
            throw new Exception(I18N.getMsg("ciem.remidiate.error", new Object[0]));
        }
        result.put(jObj);
        return result;

    }

    /**
     * Fix Role Risks
     *
     * @param activeRiskUid uid of the active risk
     * @param accountName name of the Aws account
     * @param entityName name of the role
     * @param authId auth id of the Aws account
     * @param entityUid uid of role
     * @param riskUid uid of the risk
     * @param userId id of the user
     * @param loginUser user
     * @return result array
     * @throws java.lang.Exception Exception
     */
    public static JSONArray fixRole(Long activeRiskUid, String accountName, String entityName, Long authId, Long entityUid, Long riskUid, Long userId, String loginUser, Boolean mailCheckbox, String remfixReason) throws Exception {
        // Follows the same steps as fixGroup against a role, reading the role table for the ARN
        // and using ROLE_FIX as the replacement policy name.
        JSONArray result = new JSONArray();
        JSONObject jObj = new JSONObject();
        String riskName = "";
        String entityType = "";
        try {
            DataObject riskDobj = AWSDBUtils.getActiveRiskType(activeRiskUid, riskUid, authId, entityUid);
            if (riskDobj.containsTable("CIEM_AWS_RISK_ACTIVE")) {
                Iterator itr = riskDobj.getRows("CIEM_AWS_RISK_ACTIVE");
                while (itr.hasNext()) {

                    Row riskRow = (Row) itr.next();
                    String newPolicy = (String) riskRow.get("NEW_POLICY_DOCUMENT");
                    riskName = (String) riskRow.get("RISK_NAME");
                    entityType = (String) riskRow.get("ENTITY_TYPE");
                    AmazonIdentityManagement iamClient = AWSAPIUtils.getAWSIAMClient(authId);
                    String entityArn = (String) CIEMLookupUtil.getObjects("CIEM_AWS_IAM_ROLE", new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE", "AWS_AUTH_UID"), authId, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE", "UID"), entityUid, QueryConstants.EQUAL))).getRow("CIEM_AWS_IAM_ROLE").get("ARN");

                    List<String> policyList = new ArrayList<>();
                    List<PolicyDocument> inlinePolicyDetails = new ArrayList<>();

                    if (riskUid == 5 || riskUid == 7 || riskUid == 9) {
                        // Put first so it survives the next step, because deleteRoleInlinePolicies
                        // skips names containing ROLE_FIX during remediation. A failed put throws
                        // before anything is deleted or detached.
                        addInlinePolicy(iamClient, entityName, EntityType.ROLE, ROLE_FIX, newPolicy);
                        // Removes and records every other inline policy on the role, keeping names
                        // that contain ROLE_FIX or SHADOW_ADMIN_FIX.
                        deleteInlinePolicies(inlinePolicyDetails, iamClient, entityName, EntityType.ROLE,false);
                        // Records detached managed ARNs in policyList; roles have no group step,
                        // so the saved JSON carries no groupList key.
                        removePolicyFromEntity(policyList, iamClient, entityName, EntityType.ROLE);
                    }

                    if(riskUid == 4 || riskUid == 6 || riskUid == 8){
                    	// Fragments after the first get numbered names, which
                    	// deleteShadowAdminPolicies follows on revert.
                    	addInlinePolicy(iamClient, entityName, EntityType.ROLE, SHADOW_ADMIN_FIX, newPolicy);
                    }
                    
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("inlinePolicyDetails", new JSONArray(inlinePolicyDetails));
                    jsonObject.put("policyList", new JSONArray(policyList));
                    String newlinks = jsonObject.toString();

                    Long time = System.currentTimeMillis();

                    // Marks the risk resolved with the recorded removals, reached only after every
                    // IAM call for the row returned.
                    RiskAnalyser.riskResolvedAndUpdateActiveRisk(accountName, entityName, authId, entityUid, entityType, entityArn, riskUid, false, time, userId, loginUser, newlinks, mailCheckbox, remfixReason);
                }
            }

        } catch (Exception ex) {
            // Same failure handling as fixGroup: audit with the risk name, log at FINEST, then
            // raise the generic localized error.
            CIEMAudit.getInstance().addCIEMAudit(loginUser, authId, accountName, CIEMAuditConstant.AuditActions.RemediationFailed, I18N.getMsg("ciem.audit.remediation_failed_reason", new Object[]{riskName}), entityType, entityName);
            log.log(Level.FINEST, ex.getMessage());
            throw new Exception(I18N.getMsg("ciem.remidiate.error", new Object[0]));
        }
        result.put(jObj);
        return result;

    }

    /**
     * Fix User Risks
     *
     * @param activeRiskUid uid of the active risk
     * @param accountName name of the Aws account
     * @param entityName name of the user
     * @param authId auth id of the Aws account
     * @param entityUid uid of user
     * @param riskUid uid of the risk
     * @param userId id of the user
     * @param loginUser user
     * @return result array
     * @throws java.lang.Exception Exception
     */
    public static JSONArray fixUser(Long activeRiskUid, String accountName, String entityName, Long authId, Long entityUid, Long riskUid, Long userId, String loginUser, Boolean mailCheckbox, String remfixReason) throws Exception {
        // Same flow as fixGroup for a user, plus removal from every group the user belongs to;
        // here the failure audit records the exception text instead of a localized reason.
        JSONArray result = new JSONArray();
        JSONObject jObj = new JSONObject();
        String riskName = "";
        String entityType = "";
        try {
            DataObject riskDobj = AWSDBUtils.getActiveRiskType(activeRiskUid, riskUid, authId, entityUid);
            if (riskDobj.containsTable("CIEM_AWS_RISK_ACTIVE")) {
                Iterator itr = riskDobj.getRows("CIEM_AWS_RISK_ACTIVE");
                while (itr.hasNext()) {

                    Row riskRow = (Row) itr.next();
                    String newPolicy = (String) riskRow.get("NEW_POLICY_DOCUMENT");
                    riskName = (String) riskRow.get("RISK_NAME");
                    entityType = (String) riskRow.get("ENTITY_TYPE");
                    AmazonIdentityManagement iamClient = AWSAPIUtils.getAWSIAMClient(authId);
                    String entityArn = (String) CIEMLookupUtil.getObjects("CIEM_AWS_IAM_USER", new Criteria(Column.getColumn("CIEM_AWS_IAM_USER", "AWS_AUTH_UID"), authId, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("CIEM_AWS_IAM_USER", "UID"), entityUid, QueryConstants.EQUAL))).getRow("CIEM_AWS_IAM_USER").get("ARN");

                    List<PolicyDocument> inlinePolicyDetails = new ArrayList<>();
                    // Names of the groups the user was removed from, saved under groupList so
                    // addAllGroupsForUser can add the user back on revert.
                    List<String> groupsList = new ArrayList<>();
                    List<String> policyList = new ArrayList<>();

                    if (riskUid == 5 || riskUid == 7 || riskUid == 9) {
                        // Put before the deletes so USER_FIX survives them; a failed put throws
                        // before any policy, group or attachment is removed.
                        addInlinePolicy(iamClient, entityName, EntityType.USER, USER_FIX, newPolicy);
                        // Deletes and records the user's other inline policies, keeping names that
                        // contain USER_FIX or SHADOW_ADMIN_FIX.
                        deleteInlinePolicies(inlinePolicyDetails, iamClient, entityName, EntityType.USER,false);
                        // Group removal failures are logged and skipped inside the helper, so
                        // remediation goes on with only the groups that were actually left.
                        removeAllGroupsForUser(groupsList, iamClient, entityName);
                        // Detaches only the policies attached directly to the user and records
                        // each ARN; a listing failure throws into the catch.
                        removePolicyFromEntity(policyList, iamClient, entityName, EntityType.USER);

                    }
                    // Only the shadow-admin policy is added; the user keeps its groups, inline
                    // policies and attachments.
                    if(riskUid == 4 || riskUid == 6 || riskUid == 8){
                    	addInlinePolicy(iamClient, entityName, EntityType.USER, SHADOW_ADMIN_FIX, newPolicy);
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("inlinePolicyDetails", new JSONArray(inlinePolicyDetails));
                    jsonObject.put("policyList", new JSONArray(policyList));
                    // Only the user path writes groupList; the revert methods treat a missing key
                    // as an empty list.
                    jsonObject.put("groupList", new JSONArray(groupsList));
                    String newlinks = jsonObject.toString();

                    Long time = System.currentTimeMillis();

                    RiskAnalyser.riskResolvedAndUpdateActiveRisk(accountName, entityName, authId, entityUid, entityType, entityArn, riskUid, false, time, userId, loginUser, newlinks, mailCheckbox, remfixReason);
                }
            }

        } catch (Exception ex) {
            // Unlike the group and role paths, the audit reason is the exception's own text and
            // the log level is INFO.
            CIEMAudit.getInstance().addCIEMAudit(loginUser, authId, accountName, CIEMAuditConstant.AuditActions.RemediationFailed, ex.toString().trim(), entityType, entityName);
            log.log(Level.INFO, ex.getMessage());
            throw new Exception(I18N.getMsg("ciem.remidiate.error", new Object[0]));
        }
        result.put(jObj);
        return result;

    }

    /**
     * Remove User from all groups
     *
     * @param removedGroupNames to store the names of the groups the user was removed from
     * @param iamClient IAM client
     * @param userName user name
     * @return removed group names
     */
    private static List<String> removeAllGroupsForUser(
            List<String> removedGroupNames, AmazonIdentityManagement iamClient,
            String userName) {

        try {
            // Lists the user's groups in one call. A listing failure is logged, and the list comes
            // back unchanged, so remediation carries on.
            ListGroupsForUserResult listGroupsForUserResponse = iamClient.listGroupsForUser(
                    new ListGroupsForUserRequest().withUserName(userName));
            for (Group group : listGroupsForUserResponse.getGroups()) {
                try {
                    RemoveUserFromGroupRequest removeUserFromGroupRequest = new RemoveUserFromGroupRequest()
                            .withGroupName(group.getGroupName())
                            .withUserName(userName);
                    // Ends only the membership; the group itself and its policies are untouched.
                    iamClient.removeUserFromGroup(removeUserFromGroupRequest);

                    // Recorded only after the removal call returns, so the list names just the
                    // groups the user actually left.
                    removedGroupNames.add((group.getGroupName()));
                } catch (AmazonServiceException e) {
                    log.log(Level.INFO, "Error removing user {0} from group: {1}", new Object[]{userName, group.getGroupName()});
                }
            }
        } catch (AmazonServiceException e) {
            log.log(Level.INFO, "Error listing groups for user: {0}", userName);
        }

        // Returns the caller's own list, filled in place; the callers here ignore the return value
        // and read their list directly.
        return removedGroupNames;
    }

    /**
     * Add the user to the given groups
     *
     * @param iamClient IAM client
     * @param userName user name
     * @param groups list of groups
     */
    private static void addAllGroupsForUser(
            AmazonIdentityManagement iamClient, String userName, List<String> groups) {

        // Adds the user to each saved group. A failure is logged and the remaining groups are
        // still tried, so a revert can finish with some memberships missing. An empty list makes
        // no calls.
        for (String group : groups) {
            try {
                AddUserToGroupRequest addUserToGroupRequest = new AddUserToGroupRequest()
                        .withGroupName(group)
                        .withUserName(userName);
                iamClient.addUserToGroup(addUserToGroupRequest);
            } catch (AmazonServiceException e) {
                log.log(Level.INFO, "Error adding user {0} to group: {1}", new Object[]{userName, group});
            }
        }
    }

    /**
     * Creates new inline policy
     *
     * @param iamClient IAM client
     * @param entityName user/group/role
     * @param entityType user/group/role
     * @param policyName inline policy name
     * @param policyDocuments inline policy documents, separated by the policy delimiter
     */
    private static void addInlinePolicy(AmazonIdentityManagement iamClient, String entityName, EntityType entityType, String policyName, String policyDocuments) {
        // A null document or the "No Data" marker returns at once without error, so the calling
        // remediation or restore goes on to its next step.
        if (policyDocuments == null || "No Data".equals(policyDocuments)) {
            return;
        }

        // Text with no delimiter gives one fragment. String.split drops trailing empty strings, so
        // a delimiter at the very end adds no extra put.
        List<String> recreatedPolicyFragments = new ArrayList<>(Arrays.asList(policyDocuments.split(POLICY_DELIMITER)));
        int i = 0;
        // Fragments are put in order, each as its own inline policy; putting to a name that
        // already exists replaces that policy's document.
        for (String policyDocument : recreatedPolicyFragments) {
            try {
                // The three arrow cases cover every EntityType constant; each builds the matching
                // put request from the entity name, the current policy name and the fragment.
                switch (entityType) {
                    case USER -> {
                        PutUserPolicyRequest putUserPolicyRequest = new PutUserPolicyRequest()
                                .withUserName(entityName)
                                .withPolicyName(policyName)
                                .withPolicyDocument(policyDocument);
                        iamClient.putUserPolicy(putUserPolicyRequest);
                    }
                    case GROUP -> {
                        PutGroupPolicyRequest putGroupPolicyRequest = new PutGroupPolicyRequest()
                                .withGroupName(entityName)
                                .withPolicyName(policyName)
                                .withPolicyDocument(policyDocument);
                        iamClient.putGroupPolicy(putGroupPolicyRequest);
                    }
                    case ROLE -> {
                        PutRolePolicyRequest putRolePolicyRequest = new PutRolePolicyRequest()
                                .withRoleName(entityName)
                                .withPolicyName(policyName)
                                .withPolicyDocument(policyDocument);
                        iamClient.putRolePolicy(putRolePolicyRequest);
                    }
                }
                // Counts successful puts; the count is used only to build the next fragment's
                // name.
                ++i;
                // Each successful put appends "_" and the running count to the name so far, so the
                // names build on each other. With policyName "P" and three fragments, they are put
                // as "P", "P_1" and "P_1_2". A failed put is rethrown, so the fix or revert fails.
                policyName += "_" + i;
            } catch (LimitExceededException e) {
                // Raised when IAM refuses the document for a size or count limit; it is logged and
                // rethrown so the calling public method's catch audits the failure.
                log.log(Level.INFO, "Failed to attach policy fragment for entity: {0}. Policy exceeds size limit.", entityName);
                throw e;
            } catch (AmazonServiceException e) {
                // Any other service error is rethrown too, and fragments put before it stay in
                // IAM.
                log.log(Level.INFO, "AWS error while attaching policy for entity: {0}", entityName);
                throw e;
            }
        }
    }

    /**
     * Remove the policies from the user/group/role
     *
     * @param detachedPolicyArns detached policyARN lists
     * @param iamClient IAM client
     * @param entityName user/group/role
     * @param entityType user/group/role
     * @return the policyARN lists
     */
    private static List<String> removePolicyFromEntity(List<String> detachedPolicyArns, AmazonIdentityManagement iamClient, String entityName, EntityType entityType) {
        // Dispatches to the entity-specific detach helper; all three fill the same caller list.
        switch (entityType) {
            case USER ->
                removeUserPolicies(detachedPolicyArns, iamClient, entityName);
            case GROUP ->
                removeGroupPolicies(detachedPolicyArns, iamClient, entityName);
            case ROLE ->
                removeRolePolicies(detachedPolicyArns, iamClient, entityName);
        }
        // Returns the list passed in, now also holding every ARN detached by this call.
        return detachedPolicyArns;
    }

    /**
     * Remove the policies from the user
     *
     * @param detachedPolicyArns detached policyARN lists
     * @param iamClient IAM client
     * @param userName username
     */
    private static void removeUserPolicies(List<String> detachedPolicyArns, AmazonIdentityManagement iamClient, String userName) {
        // A null marker asks IAM for the first page; each result's marker fetches the next page
        // until IAM returns none.
        String marker = null;
        do {
            ListAttachedUserPoliciesRequest listUserRequest = new ListAttachedUserPoliciesRequest()
                    .withUserName(userName)
                    .withMarker(marker);
            // A listing error is not caught here, so it reaches the public method's catch with the
            // steps before it already applied.
            ListAttachedUserPoliciesResult result = iamClient.listAttachedUserPolicies(listUserRequest);

            for (AttachedPolicy policy : result.getAttachedPolicies()) {
                try {
                    iamClient.detachUserPolicy(new DetachUserPolicyRequest()
                            .withUserName(userName)
                            .withPolicyArn(policy.getPolicyArn()));

                    // The ARN is recorded only after a successful detach, so the saved list names
                    // only what was actually removed.
                    detachedPolicyArns.add(policy.getPolicyArn());
                } catch (AmazonServiceException e) {
                    // One failed detach does not stop the others; that policy stays attached and
                    // is not recorded.
                    log.log(Level.INFO, "Failed to detach user policy: {0}", policy.getPolicyArn());
                }
            }
            marker = result.getMarker();
        } while (marker != null);
    }

    /**
     * Remove the policies from the group
     *
     * @param detachedPolicyArns detached policyARN lists
     * @param iamClient IAM client
     * @param groupName groupname
     */
    private static void removeGroupPolicies(List<String> detachedPolicyArns, AmazonIdentityManagement iamClient, String groupName) {
        // Same paging and error rules as removeUserPolicies, applied to a group's managed
        // policies.
        String marker = null;
        do {
            ListAttachedGroupPoliciesRequest listGroupRequest = new ListAttachedGroupPoliciesRequest()
                    .withGroupName(groupName)
                    .withMarker(marker);
            ListAttachedGroupPoliciesResult result = iamClient.listAttachedGroupPolicies(listGroupRequest);

            for (AttachedPolicy policy : result.getAttachedPolicies()) {
                try {
                    iamClient.detachGroupPolicy(new DetachGroupPolicyRequest()
                            .withGroupName(groupName)
                            .withPolicyArn(policy.getPolicyArn()));

                    detachedPolicyArns.add(policy.getPolicyArn());
                } catch (AmazonServiceException e) {
                    log.log(Level.INFO, "Failed to detach group policy: {0}", policy.getPolicyArn());
                }
            }
            marker = result.getMarker();
        } while (marker != null);
    }

    /**
     * Remove the policies from the role
     *
     * @param detachedPolicyArns detached policyARN lists
     * @param iamClient IAM client
     * @param roleName rolename
     */
    private static void removeRolePolicies(List<String> detachedPolicyArns, AmazonIdentityManagement iamClient, String roleName) {
        // Same paging and error rules as removeUserPolicies, applied to a role's managed policies.
        String marker = null;
        do {
            ListAttachedRolePoliciesRequest listRoleRequest = new ListAttachedRolePoliciesRequest()
                    .withRoleName(roleName)
                    .withMarker(marker);
            ListAttachedRolePoliciesResult result = iamClient.listAttachedRolePolicies(listRoleRequest);

            for (AttachedPolicy policy : result.getAttachedPolicies()) {
                try {
                    iamClient.detachRolePolicy(new DetachRolePolicyRequest()
                            .withRoleName(roleName)
                            .withPolicyArn(policy.getPolicyArn()));

                    detachedPolicyArns.add(policy.getPolicyArn());
                } catch (AmazonServiceException e) {
                    log.log(Level.INFO, "Failed to detach role policy: {0}", policy.getPolicyArn());
                }
            }
            marker = result.getMarker();
        } while (marker != null);
    }

    /**
     * Attach the policies to the group or user or role
     *
     * @param iamClient IAM client
     * @param entityName entityName
     * @param entityType entityType
     * @param policyArns policyArns
     */
    private static void attachPoliciesToEntity(AmazonIdentityManagement iamClient, String entityName, EntityType entityType, List<String> policyArns) {
        // Each ARN is attached with no catch, so the first failure stops the remaining attachments
        // and ends the revert in its catch. An empty list makes no calls.
        switch (entityType) {
            case USER ->
                policyArns.forEach(policyArn -> iamClient.attachUserPolicy(new AttachUserPolicyRequest().withUserName(entityName).withPolicyArn(policyArn)));
            case GROUP ->
                policyArns.forEach(policyArn -> iamClient.attachGroupPolicy(new AttachGroupPolicyRequest().withGroupName(entityName).withPolicyArn(policyArn)));
            case ROLE ->
                policyArns.forEach(policyArn -> iamClient.attachRolePolicy(new AttachRolePolicyRequest().withRoleName(entityName).withPolicyArn(policyArn)));
        }
    }

    /**
     * Revert the group to its original state
     */
    public static JSONArray revertGroup(Long resolvedRiskUid, String accountName, String entityName, Long authId, Long entityUid, Long riskUid, Long userId, String loginUser, Boolean mailCheckbox, String revertfixReason) throws Exception {
        // Undoes a group remediation from the resolved risk's saved JSON; on success the result is
        // one empty object, as in the remediation methods.
        JSONArray result = new JSONArray();
        JSONObject jObj = new JSONObject();
        String riskName = "";
        String entityType = "";
        try {
            // Loads the resolved risk row; if the CIEM_AWS_RISK_RESOLVED table is missing, no IAM
            // change is made and RiskAnalyser is not called.
            DataObject riskDobj = AWSDBUtils.getResolvedRiskType(resolvedRiskUid, riskUid, authId, entityUid);

            if (riskDobj.containsTable("CIEM_AWS_RISK_RESOLVED")) {
                Iterator itr = riskDobj.getRows("CIEM_AWS_RISK_RESOLVED");
                while (itr.hasNext()) {

                    Row riskRow = (Row) itr.next();
                    String links = (String) riskRow.get("ASSOCIATED_LINKS");
                    riskName = (String) riskRow.get("RISK_NAME");
                    entityType = (String) riskRow.get("ENTITY_TYPE");
                    JSONObject linkObject;
                    // A null ASSOCIATED_LINKS gives an empty object, so every saved list below
                    // comes out empty and, for ids 5, 7 and 9, only the deletion step changes IAM.
                    if (links != null) {
                        linkObject = new JSONObject(links);
                    } else {
                        linkObject = new JSONObject();
                    }

                    AmazonIdentityManagement iamClient = AWSAPIUtils.getAWSIAMClient(authId);
                    String entityArn = (String) CIEMLookupUtil.getObjects("CIEM_AWS_IAM_GROUP", new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID"), authId, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "UID"), entityUid, QueryConstants.EQUAL))).getRow("CIEM_AWS_IAM_GROUP").get("ARN");

                    List<PolicyDocument> inlinePolicy = new ArrayList<>();
                    // For risk ids 5, 7 and 9, all inline policies, the fix policies among them,
                    // are deleted before the saved ones are put back. Deleting afterwards would
                    // remove the restored policies too. Ids 4, 6 and 8 only had SHADOW_ADMIN_FIX
                    // added, so only that policy is removed. Other ids changed nothing in IAM.
                    if (riskUid == 5 || riskUid == 7 || riskUid == 9) {
	                    // isRevert true deletes every inline policy with no skip rule, the
	                    // USER_GROUP_FIX and SHADOW_ADMIN_FIX ones included.
	                    deleteInlinePolicies(inlinePolicy, iamClient, entityName, EntityType.GROUP,true);
	                    // Each saved entry needs string policyName and policyDocument keys, or the
	                    // conversion throws and the revert fails after the deletion has already
	                    // run.
	                    List<PolicyDocument> inlinePolicyDetails = linkObject.has("inlinePolicyDetails")  ? convertJsonArrayToPolicyDocumentList(linkObject.getJSONArray("inlinePolicyDetails")): Arrays.asList();
	                    // toList turns the JSON array into plain values, which are mapped to
	                    // strings. Arrays.asList() with no arguments gives an empty list when the
	                    // key is absent.
	                    List<String> policyList = linkObject.has("policyList") ? linkObject.getJSONArray("policyList").toList().stream().map(Object::toString).collect(Collectors.toList()): Arrays.asList();
	                    List<String> groupList = linkObject.has("groupList") ? linkObject.getJSONArray("groupList").toList().stream().map(Object::toString).collect(Collectors.toList()) : Arrays.asList();
	
	                    // Puts each saved inline policy back under its saved name; a failed put
	                    // throws and stops the remaining restores.
	                    inlinePolicyDetails.forEach(policyDocument  -> addInlinePolicy(iamClient, entityName, EntityType.GROUP, policyDocument.getPolicyName(), policyDocument.getPolicyDocument()));
	                    // Reattaches the saved managed ARNs after the inline policies are back.
	                    attachPoliciesToEntity(iamClient, entityName, EntityType.GROUP, policyList);
	                    // Makes no call when the saved JSON has no groupList key, which fixGroup
	                    // does not write.
	                    addAllGroupsForUser(iamClient, entityName, groupList);
                    } else if (riskUid == 4 || riskUid == 6 || riskUid == 8) {
                    	// Removes only SHADOW_ADMIN_FIX and its numbered fragments, leaving the
                    	// group's other policies as they are.
                    	deleteShadowAdminPolicies(inlinePolicy, iamClient, entityName, EntityType.GROUP);
                    }

                    Long time = System.currentTimeMillis();

                    // Reached only when every IAM step for this row returned, so a failed revert
                    // never calls it.
                    RiskAnalyser.revertResolvedAndUpdateActive(accountName, entityName, authId, entityUid, entityArn, entityType, riskUid, true, time, userId, loginUser, null, "REVERT", riskName, mailCheckbox, revertfixReason);

                }
            }

        } catch (Exception ex) {
            // For a group, the audit reason is the caller's revertfixReason, while revertRole and
            // revertUser record a localized message with the risk name.
            CIEMAudit.getInstance().addCIEMAudit(loginUser, authId, accountName, CIEMAuditConstant.AuditActions.PermissionRevertFailed, revertfixReason, entityType, entityName);
            log.log(Level.FINEST, ex.getMessage());
            throw new Exception(I18N.getMsg("ciem.revert.error", new Object[0]));
        }
        result.put(jObj);
        return result;

    }

    /**
     * Revert the role to its original state
     */
    public static JSONArray revertRole(Long resolvedRiskUid, String accountName, String entityName, Long authId, Long entityUid, Long riskUid, Long userId, String loginUser, Boolean mailCheckbox, String revertfixReason) throws Exception {
        // Same steps as revertGroup against a role: the role table supplies the ARN, and
        // EntityType.ROLE selects the role calls.
        JSONArray result = new JSONArray();
        JSONObject jObj = new JSONObject();
        String riskName = "";
        String entityType = "";
        try {
            DataObject riskDobj = AWSDBUtils.getResolvedRiskType(resolvedRiskUid, riskUid, authId, entityUid);

            if (riskDobj.containsTable("CIEM_AWS_RISK_RESOLVED")) {
                Iterator itr = riskDobj.getRows("CIEM_AWS_RISK_RESOLVED");
                while (itr.hasNext()) {

                    Row riskRow = (Row) itr.next();
                    String links = (String) riskRow.get("ASSOCIATED_LINKS");
                    riskName = (String) riskRow.get("RISK_NAME");
                    entityType = (String) riskRow.get("ENTITY_TYPE");
                    JSONObject linkObject;
                    if (links != null) {
                        linkObject = new JSONObject(links);
                    } else {
                        linkObject = new JSONObject();
                    }

                    AmazonIdentityManagement iamClient = AWSAPIUtils.getAWSIAMClient(authId);
                    String entityArn = (String) CIEMLookupUtil.getObjects("CIEM_AWS_IAM_ROLE", new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE", "AWS_AUTH_UID"), authId, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE", "UID"), entityUid, QueryConstants.EQUAL))).getRow("CIEM_AWS_IAM_ROLE").get("ARN");

                    List<PolicyDocument> inlinePolicy = new ArrayList<>();
                    // Same split as revertGroup: a full delete and restore for ids 5, 7 and 9, and
                    // ids 4, 6 and 8 only remove SHADOW_ADMIN_FIX.
                    if(riskUid == 5 || riskUid == 7 || riskUid == 9) {
                    // Deletes every inline policy on the role, ROLE_FIX and its fragments
                    // included, before the saved ones are put back.
                    deleteInlinePolicies(inlinePolicy, iamClient, entityName, EntityType.ROLE,true);
                    List<PolicyDocument> inlinePolicyDetails = linkObject.has("inlinePolicyDetails") ? convertJsonArrayToPolicyDocumentList(linkObject.getJSONArray("inlinePolicyDetails")) : Arrays.asList();
                    List<String> policyList = linkObject.has("policyList") ? linkObject.getJSONArray("policyList").toList().stream().map(Object::toString).collect(Collectors.toList()) : Arrays.asList();
                    List<String> groupList = linkObject.has("groupList") ? linkObject.getJSONArray("groupList").toList().stream().map(Object::toString).collect(Collectors.toList()):Arrays.asList();

                    inlinePolicyDetails.forEach(policyDocument -> addInlinePolicy(iamClient, entityName, EntityType.ROLE, policyDocument.getPolicyName(), policyDocument.getPolicyDocument()));
                    attachPoliciesToEntity(iamClient, entityName, EntityType.ROLE, policyList);
                    // Makes no call when the saved JSON has no groupList key, which fixRole does
                    // not write.
                    addAllGroupsForUser(iamClient, entityName, groupList);
                    }else if (riskUid == 4 || riskUid == 6 || riskUid == 8) {
                    	// Only SHADOW_ADMIN_FIX and its fragments are deleted; no saved lists are
                    	// read for these ids.
                    	deleteShadowAdminPolicies(inlinePolicy, iamClient, entityName, EntityType.ROLE);
                    }
                    Long time = System.currentTimeMillis();

                    RiskAnalyser.revertResolvedAndUpdateActive(accountName, entityName, authId, entityUid, entityArn, entityType, riskUid, true, time, userId, loginUser, null, "REVERT", riskName, mailCheckbox, revertfixReason);

                }
            }

        } catch (Exception ex) {
            // Audits with the localized reason and the risk name read so far, then raises the
            // generic revert error.
            CIEMAudit.getInstance().addCIEMAudit(loginUser, authId, accountName, CIEMAuditConstant.AuditActions.PermissionRevertFailed, I18N.getMsg("ciem.audit.permissions_revert_failed_reason", new Object[]{riskName}), entityType, entityName);
            log.log(Level.FINEST, ex.getMessage());
            throw new Exception(I18N.getMsg("ciem.revert.error", new Object[0]));
        }
        result.put(jObj);
        return result;

    }

    /**
     * Revert the user to its original state
     */
    public static JSONArray revertUser(Long resolvedRiskUid, String accountName, String entityName, Long authId, Long entityUid, Long riskUid, Long userId, String loginUser, Boolean mailCheckbox, String revertfixReason) throws Exception {
        // Same steps as revertGroup for a user; here groupList is written by fixUser, so the user
        // can be added back to the groups it left.
        JSONArray result = new JSONArray();
        JSONObject jObj = new JSONObject();
        String riskName = "";
        String entityType = "";
        try {
            DataObject riskDobj = AWSDBUtils.getResolvedRiskType(resolvedRiskUid, riskUid, authId, entityUid);

            if (riskDobj.containsTable("CIEM_AWS_RISK_RESOLVED")) {
                Iterator itr = riskDobj.getRows("CIEM_AWS_RISK_RESOLVED");
                while (itr.hasNext()) {

                    Row riskRow = (Row) itr.next();
                    String links = (String) riskRow.get("ASSOCIATED_LINKS");
                    riskName = (String) riskRow.get("RISK_NAME");
                    entityType = (String) riskRow.get("ENTITY_TYPE");
                    JSONObject linkObject;
                    if (links != null) {
                        linkObject = new JSONObject(links);
                    } else {
                        linkObject = new JSONObject();
                    }

                    AmazonIdentityManagement iamClient = AWSAPIUtils.getAWSIAMClient(authId);
                    String entityArn = (String) CIEMLookupUtil.getObjects("CIEM_AWS_IAM_USER", new Criteria(Column.getColumn("CIEM_AWS_IAM_USER", "AWS_AUTH_UID"), authId, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("CIEM_AWS_IAM_USER", "UID"), entityUid, QueryConstants.EQUAL))).getRow("CIEM_AWS_IAM_USER").get("ARN");

                    List<PolicyDocument> inlinePolicy = new ArrayList<>();
                    // Same split as revertGroup: a full delete and restore for ids 5, 7 and 9, and
                    // ids 4, 6 and 8 only remove SHADOW_ADMIN_FIX.
                    if (riskUid == 5 || riskUid == 7 || riskUid == 9) {
                    // Deletes USER_FIX, its fragments and every other inline policy before the
                    // saved ones are restored.
                    deleteInlinePolicies(inlinePolicy, iamClient, entityName, EntityType.USER,true);
                    List<PolicyDocument> inlinePolicyDetails = linkObject.has("inlinePolicyDetails") ? convertJsonArrayToPolicyDocumentList(linkObject.getJSONArray("inlinePolicyDetails")) : Arrays.asList();
                    List<String> policyList = linkObject.has("policyList") ? linkObject.getJSONArray("policyList").toList().stream().map(Object::toString).collect(Collectors.toList()) : Arrays.asList();
                    List<String> groupList = linkObject.has("groupList") ? linkObject.getJSONArray("groupList").toList().stream().map(Object::toString).collect(Collectors.toList()) : Arrays.asList();

                    // Inline policies are restored first, then managed attachments, then group
                    // memberships. A failure in either of the first two throws, while group
                    // failures are only logged.
                    inlinePolicyDetails.forEach(policyDocument -> addInlinePolicy(iamClient, entityName, EntityType.USER, policyDocument.getPolicyName(), policyDocument.getPolicyDocument()));
                    attachPoliciesToEntity(iamClient, entityName, EntityType.USER, policyList);
                    addAllGroupsForUser(iamClient, entityName, groupList);
                    }else if (riskUid == 4 || riskUid == 6 || riskUid == 8) {
                    	// Only SHADOW_ADMIN_FIX and its fragments are deleted, so the user's
                    	// groups and other policies stay as they are.
                    	deleteShadowAdminPolicies(inlinePolicy, iamClient, entityName, EntityType.USER);
                    }
                    Long time = System.currentTimeMillis();

                    RiskAnalyser.revertResolvedAndUpdateActive(accountName, entityName, authId, entityUid, entityArn, entityType, riskUid, true, time, userId, loginUser, null, "REVERT", riskName, mailCheckbox, revertfixReason);

                }
            }

        } catch (Exception ex) {
            CIEMAudit.getInstance().addCIEMAudit(loginUser, authId, accountName, CIEMAuditConstant.AuditActions.PermissionRevertFailed, I18N.getMsg("ciem.audit.permissions_revert_failed_reason", new Object[]{riskName}), entityType, entityName);
            log.log(Level.FINEST, ex.getMessage());
            throw new Exception(I18N.getMsg("ciem.revert.error", new Object[0]));
        }
        result.put(jObj);
        return result;

    }

	/**
	 * Removes the inline policy SHADOW_ADMIN_FIX and the fragments put after it. An absent policy
	 * is not treated as an error, but any other IAM error reaches the revert method's catch.
	 */
	private static void deleteShadowAdminPolicies(List<PolicyDocument> policyDocuments, AmazonIdentityManagement iamClient,
			String entityName, EntityType entityType) {
		// With i starting at 1, the update "_" + i++ turns the name into SHADOW_ADMIN_FIX_1, then
		// SHADOW_ADMIN_FIX_1_2, in the same order the fragments were put.
		String policyName = SHADOW_ADMIN_FIX;
		try {
			// Fragments of a split fix policy are named as addInlinePolicy names them.
			for (int i = 1; ; policyName += "_" + i++) {
				// The loop has no exit test and ends only when a delete throws. If the base policy
				// is missing, the first delete throws NoSuchEntityException and nothing is
				// removed. A gap in the numbered names stops the loop at that point.
				switch (entityType) {
				case USER -> {
					deleteUserShadowAdminPolicy(iamClient, entityName, policyName);
				}
				case GROUP -> {
					deleteGroupShadowAdminPolicy(iamClient, entityName, policyName);
				}
				case ROLE -> {
					deleteRoleShadowAdminPolicy(iamClient, entityName, policyName);
				} 
				default -> throw new IllegalArgumentException("Invalid entity type: " + entityType);
				}
			}
		} catch (NoSuchEntityException ex) {
			// no further fragment is present
		}
	}

	/**
	 * IAM answers with NoSuchEntityException when the role has no inline policy of that name, and
	 * that exception ends the fragment loop.
	 */
	private static void deleteRoleShadowAdminPolicy(AmazonIdentityManagement iamClient, String entityName, String policyName) {
		DeleteRolePolicyRequest deleteRolePolicyRequest = new DeleteRolePolicyRequest()
				.withRoleName(entityName)
				.withPolicyName(policyName);
		iamClient.deleteRolePolicy(deleteRolePolicyRequest);
	}

	/**
	 * Group variant; a missing policy also comes back as NoSuchEntityException.
	 */
	private static void deleteGroupShadowAdminPolicy(AmazonIdentityManagement iamClient, String entityName, String policyName) {
		DeleteGroupPolicyRequest deleteGroupPolicyRequest = new DeleteGroupPolicyRequest()
				.withGroupName(entityName)
				.withPolicyName(policyName);
		iamClient.deleteGroupPolicy(deleteGroupPolicyRequest);
	}

	/**
	 * User variant, ending the fragment loop in the same way when the name is absent.
	 */
	private static void deleteUserShadowAdminPolicy(AmazonIdentityManagement iamClient, String entityName, String policyName) {
		DeleteUserPolicyRequest deleteUserPolicyRequest = new DeleteUserPolicyRequest().withUserName(entityName)
				.withPolicyName(policyName);
		iamClient.deleteUserPolicy(deleteUserPolicyRequest);
	}


    /**
     * Rebuilds the saved inline policies in array order. getJSONObject and getString throw
     * JSONException when an entry is not an object or a key is missing or not a string, which
     * fails the calling revert.
     */
    public static List<PolicyDocument> convertJsonArrayToPolicyDocumentList(JSONArray jsonArray) {
        List<PolicyDocument> policyDocuments = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String policyName = jsonObject.getString("policyName");
            String policyDocument = jsonObject.getString("policyDocument");

            policyDocuments.add(new PolicyDocument(policyName, policyDocument));
        }
        return policyDocuments;
    }

    /**
     * Deletes inline policies from the specified IAM entity
     *
     * @param policyDocuments List of PolicyDocument objects to be populated
     * with deleted policies
     * @param iamClient IAM client
     * @param entityName Entity name
     * @param entityType Type of the entity (USER, GROUP, ROLE)
     * @return Updated list of deleted policies
     * @throws UnsupportedEncodingException If encoding is not supported
     */
    private static List<PolicyDocument> deleteInlinePolicies(List<PolicyDocument> policyDocuments,
            AmazonIdentityManagement iamClient, String entityName, EntityType entityType, boolean isRevert) throws UnsupportedEncodingException {
        // isRevert false applies the skip rule for replacement and shadow-admin names, while true
        // deletes every inline policy found.
        switch (entityType) {
            case USER ->
                deleteUserInlinePolicies(policyDocuments, iamClient, entityName, isRevert);
            case GROUP ->
                deleteGroupInlinePolicies(policyDocuments, iamClient, entityName, isRevert);
            case ROLE ->
                deleteRoleInlinePolicies(policyDocuments, iamClient, entityName, isRevert);
            default ->
                throw new IllegalArgumentException("Invalid entity type: " + entityType);
        }
        return policyDocuments;
    }

    /**
     * Deletes inline policies from a user
     *
     * @param policyDocuments List of PolicyDocument objects to be populated
     * with deleted policies
     * @param iamClient IAM client
     * @param userName User name
     * @return Updated list of deleted policies
     * @throws UnsupportedEncodingException If encoding is not supported
     */
    private static List<PolicyDocument> deleteUserInlinePolicies(List<PolicyDocument> policyDocuments,
            AmazonIdentityManagement iamClient, String userName, boolean isRevert) throws UnsupportedEncodingException {
        // The request object is reused across pages, with only its marker changed before each
        // call.
        ListUserPoliciesRequest listUserPoliciesRequest = new ListUserPoliciesRequest().withUserName(userName);
        String marker = null;

        do {
            listUserPoliciesRequest.setMarker(marker);
            ListUserPoliciesResult listUserPoliciesResult = iamClient.listUserPolicies(listUserPoliciesRequest);
            List<String> policyNames = listUserPoliciesResult.getPolicyNames();
            // The marker is read before the page is processed, and a null marker ends the loop
            // after this page.
            marker = listUserPoliciesResult.getMarker();

            for (String policyName : policyNames) {
                // During remediation, names containing USER_FIX or SHADOW_ADMIN_FIX in any letter
                // case are skipped, which also covers the numbered fragment names built from them.
                // During a revert nothing is skipped.
                if (!isRevert && (policyName.toLowerCase().contains(USER_FIX.toLowerCase()) || policyName.toLowerCase().contains(SHADOW_ADMIN_FIX.toLowerCase()))) {
                    continue;
                }
                try {
                    GetUserPolicyRequest getUserPolicyRequest = new GetUserPolicyRequest().withUserName(userName)
                            .withPolicyName(policyName);
                    // The document is fetched before the delete so its text can be saved; if the
                    // get fails, the policy is left in place and not recorded.
                    GetUserPolicyResult getUserPolicyResult = iamClient.getUserPolicy(getUserPolicyRequest);
                    String policyDocument = getUserPolicyResult.getPolicyDocument();
                    // IAM returns inline policy documents URL-encoded, so decoding gives JSON text
                    // that can be put back as is. Every Java platform must support UTF-8, so the
                    // declared exception does not arise here.
                    policyDocument = URLDecoder.decode(policyDocument, "UTF-8");

                    DeleteUserPolicyRequest deleteUserPolicyRequest = new DeleteUserPolicyRequest()
                            .withUserName(userName).withPolicyName(policyName);
                    iamClient.deleteUserPolicy(deleteUserPolicyRequest);

                    // Recorded only after both the get and the delete returned, so the saved list
                    // matches what was removed.
                    policyDocuments.add(new PolicyDocument(policyName, policyDocument));
                } catch (AmazonServiceException e) {
                    // A failed get or delete skips just this policy; a failed listing is not
                    // caught and reaches the public method's catch.
                    log.log(Level.INFO, "Error deleting policy:{0} for user: {1}", new Object[]{policyName, userName});
                }
            }

        } while (marker != null);

        return policyDocuments;
    }

    /**
     * Deletes inline policies from a group
     *
     * @param policyDocuments List of PolicyDocument objects to be populated
     * with deleted policies
     * @param iamClient IAM client
     * @param groupName Group name
     * @return Updated list of deleted policies
     * @throws UnsupportedEncodingException If encoding is not supported
     */
    private static List<PolicyDocument> deleteGroupInlinePolicies(List<PolicyDocument> policyDocuments,
            AmazonIdentityManagement iamClient, String groupName, boolean isRevert) throws UnsupportedEncodingException {
        // Same paging, skip rule and save-then-delete order as deleteUserInlinePolicies, with
        // USER_GROUP_FIX as the group's replacement name.
        ListGroupPoliciesRequest listGroupPoliciesRequest = new ListGroupPoliciesRequest().withGroupName(groupName);
        String marker = null;

        do {
            listGroupPoliciesRequest.setMarker(marker);
            ListGroupPoliciesResult listGroupPoliciesResult = iamClient.listGroupPolicies(listGroupPoliciesRequest);
            List<String> policyNames = listGroupPoliciesResult.getPolicyNames();
            marker = listGroupPoliciesResult.getMarker();

            for (String policyName : policyNames) {
                if (!isRevert && (policyName.toLowerCase().contains(USER_GROUP_FIX.toLowerCase()) || policyName.toLowerCase().contains(SHADOW_ADMIN_FIX.toLowerCase()))) {
                    continue;
                }
                try {
                    GetGroupPolicyRequest getGroupPolicyRequest = new GetGroupPolicyRequest().withGroupName(groupName)
                            .withPolicyName(policyName);
                    GetGroupPolicyResult getGroupPolicyResult = iamClient.getGroupPolicy(getGroupPolicyRequest);
                    String policyDocument = getGroupPolicyResult.getPolicyDocument();
                    // Decoded as in the user variant, so the saved text can be put back unchanged
                    // on revert.
                    policyDocument = URLDecoder.decode(policyDocument, "UTF-8");

                    DeleteGroupPolicyRequest deleteGroupPolicyRequest = new DeleteGroupPolicyRequest()
                            .withGroupName(groupName).withPolicyName(policyName);
                    iamClient.deleteGroupPolicy(deleteGroupPolicyRequest);
                    policyDocuments.add(new PolicyDocument(policyName, policyDocument));
                } catch (AmazonServiceException e) {
                    log.log(Level.INFO, "Error deleting group policy: {0} for group: {1}", new Object[]{policyName, groupName});
                }
            }

        } while (marker != null);

        return policyDocuments;
    }

    /**
     * Deletes inline policies from a role
     *
     * @param policyDocuments List of PolicyDocument objects to be populated
     * with deleted policies
     * @param iamClient IAM client
     * @param roleName Role name
     * @return Updated list of deleted policies
     * @throws UnsupportedEncodingException If encoding is not supported
     */
    private static List<PolicyDocument> deleteRoleInlinePolicies(List<PolicyDocument> policyDocuments,
            AmazonIdentityManagement iamClient, String roleName, boolean isRevert) throws UnsupportedEncodingException {
        // Same paging, skip rule and save-then-delete order as deleteUserInlinePolicies, with
        // ROLE_FIX as the role's replacement name.
        ListRolePoliciesRequest listRolePoliciesRequest = new ListRolePoliciesRequest().withRoleName(roleName);
        String marker = null;

        do {
            listRolePoliciesRequest.setMarker(marker);
            ListRolePoliciesResult listRolePoliciesResult = iamClient.listRolePolicies(listRolePoliciesRequest);
            List<String> policyNames = listRolePoliciesResult.getPolicyNames();
            marker = listRolePoliciesResult.getMarker();

            for (String policyName : policyNames) {
                if (!isRevert && (policyName.toLowerCase().contains(ROLE_FIX.toLowerCase()) || policyName.toLowerCase().contains(SHADOW_ADMIN_FIX.toLowerCase()))) {
                    continue;
                }
                try {
                    GetRolePolicyRequest getRolePolicyRequest = new GetRolePolicyRequest()
                            .withRoleName(roleName).withPolicyName(policyName);
                    GetRolePolicyResult getRolePolicyResult = iamClient.getRolePolicy(getRolePolicyRequest);
                    String policyDocument = getRolePolicyResult.getPolicyDocument();
                    policyDocument = URLDecoder.decode(policyDocument, "UTF-8");

                    DeleteRolePolicyRequest deleteRolePolicyRequest = new DeleteRolePolicyRequest()
                            .withRoleName(roleName).withPolicyName(policyName);
                    iamClient.deleteRolePolicy(deleteRolePolicyRequest);
                    policyDocuments.add(new PolicyDocument(policyName, policyDocument));
                } catch (AmazonServiceException e) {
                    log.log(Level.INFO, "Error deleting role policy: {0} for role: {1}", new Object[]{policyName, roleName});
                }
            }
        } while (marker != null);

        return policyDocuments;
    }

    /**
     * Selects which IAM calls the helpers make; every switch here handles all three constants.
     */
    static enum EntityType {
        USER, GROUP, ROLE
    }

    /**
     * Pairs an inline policy name with its decoded document. The public getters matter, because
     * org.json reads them to build the policyName and policyDocument keys in the saved JSON.
     */
    public static class PolicyDocument {

        private final String policyName;
        private final String policyDocument;

        public PolicyDocument(String policyName, String policyDocument) {
            this.policyName = policyName;
            this.policyDocument = policyDocument;
        }

        public String getPolicyName() {
            return policyName;
        }

        public String getPolicyDocument() {
            return policyDocument;
        }
    }
    

}
