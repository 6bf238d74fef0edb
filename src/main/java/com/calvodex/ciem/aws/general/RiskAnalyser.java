/*
 * Detects configured risks on AWS IAM users, groups and roles from stored scan data and records
 * them as active-risk rows, then marks those rows resolved or reverted on request. analyseRisk
 * loads the risk definitions for an entity type and hands each one to processRisk. processRisk
 * dispatches on the risk UID either to a credential-report or role-age check or to a policy
 * analysis that builds a suggested replacement policy. Findings go through addOrUpdateActiveRisk,
 * an upsert keyed by account, entity and risk UID via getRiskDO. The resolve and revert entry
 * points write a history row, persist it, add an audit entry, re-sync the entity from AWS and
 * rerun analyseRisk so the active table reflects the entity's new policies.
 */
package com.calvodex.ciem.aws.general;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.amazonaws.auth.policy.Action;
import com.amazonaws.auth.policy.Policy;
import com.amazonaws.auth.policy.Resource;
import com.amazonaws.auth.policy.Statement;
import com.amazonaws.auth.policy.actions.IdentityManagementActions;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvodex.ciem.audit.CIEMAudit;
import com.calvodex.ciem.audit.CIEMAuditConstant;
import com.calvodex.ciem.aws.utils.AWSAPIUtils;
import com.calvodex.ciem.dashboard.DashBoardAPIUtils;
import com.calvodex.ciem.util.CIEMLookupUtil;
import com.calvodex.ciem.util.DBUtils;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static members and constants, so no state is carried between calls.
 */
public class RiskAnalyser {
	

	/**
	 * Byte limit, counted in UTF-8, above which generateAndSplitIAMPolicy splits a generated
	 * policy; splitPolicy also uses it as the budget when packing statements into fragments.
	 */
	private static final int MAX_POLICY_SIZE = 2048;
	/**
	 * Separator placed between policy fragments when several are stored together in one
	 * NEW_POLICY_DOCUMENT value.
	 */
	private static final String POLICY_DELIMITER = "<POLICY_DELIMITER>";
	/**
	 * Separator used when joining shadow-admin action names into ADMIN_ACTIONS; for example, two
	 * actions A and B give "A$B".
	 */
	private static final String SHADOW_ADMIN_DELIMITER = "$";
	
	/**
	 * Policy name whose presence makes checkAndUpdateRisk set the risk inactive and makes the
	 * shadow-admin cases skip detection. Those checks need an exact, case-sensitive match, while
	 * cases 5 and 9 filter names by case-insensitive substring.
	 */
	private static final String SHADOW_ADMIN_FIX = "PAM360_ShadowAdmin_Fix";
	/**
	 * Case-insensitive substring that case 5 uses to drop user policy names before it decides
	 * whether to record "No Data".
	 */
	private static final String USER_FIX = "pam360_ciem_user_inline_policy";
	private static final String USER_GROUP_FIX = "pam360_ciem_user_group_policy";
	/**
	 * Case-insensitive substring that case 9 uses to drop role policy names before it decides
	 * whether to record "No Data".
	 */
	private static final String ROLE_FIX = "pam360_ciem_role_policy";

	/**
	 * Entry point for one entity: reads the risk definitions registered for entityType and
	 * evaluates each in turn through processRisk. When no definitions exist, nothing happens.
	 * PERCENTAGE is unboxed to int, so a null value in that column throws.
	 */
	public static void analyseRisk(Long aws_auth_id,Long entityUid,String entityArn,String entityType,String entityName) throws Exception {
		
		DataObject riskDobj=AWSDBUtils.getRiskType(entityType);
		if(riskDobj.containsTable("CIEM_AWS_RISK")) {
			Iterator itr=riskDobj.getRows("CIEM_AWS_RISK");
			while(itr.hasNext()) {
				Row riskRow=(Row) itr.next();
				Long riskUid= (Long) riskRow.get("UID");
				String riskName=(String) riskRow.get("RISK_NAME");
				String riskDesc=(String) riskRow.get("DESCRIPTION");
				String riskType=(String) riskRow.get("RISK_TYPE");
				String riskSeverity=(String) riskRow.get("SEVERITY");
				int riskPercentage=(int) riskRow.get("PERCENTAGE");
				processRisk(aws_auth_id, entityUid, entityName, entityArn, entityType, riskUid, riskName, riskDesc,riskType,riskSeverity,riskPercentage);
			}
		}
	}
	

	/**
	 * Dispatches on the risk UID, compared as a string. The simple checks (1, 2, 3, 10, 11) add or
	 * refresh an active row only when the risk is present; they never clear a row when it is
	 * absent. Cases 4, 6 and 8 look for shadow-admin action combinations in a user's, group's or
	 * role's policies. Cases 5 and 9 compute a narrower replacement policy from access data. Any
	 * other UID falls through with no effect.
	 */
	private static void processRisk(Long aws_auth_id,Long entityUid,String entityName,String entityArn,String entityType,Long riskUid,String riskName,String riskDesc,String riskType,String riskSeverity,int riskPercentage) throws Exception {
		// Thresholds in days passed to isPasswordExpired. Because the comparison is strict, an
		// item must be at least 91 whole days old to count.
		int passwordAge = 90;
		int roleAge=90;
		switch (riskUid.toString()) {
        case "1":
        	// The MFA risk is raised when the check returns false, which also covers the case
        	// where the credential report has no row for this ARN.
        	if(!isAwsIAMUserMFAConfigured(aws_auth_id,entityUid,entityArn)) {
        		addOrUpdateActiveRisk(aws_auth_id, entityName, entityType, entityUid, riskUid, true, riskName, riskDesc,riskType,riskSeverity,riskPercentage);
        	}
            break;
        case "2":
        	if(isAwsIAMUserPasswordExpired(aws_auth_id,entityUid,entityArn,passwordAge)) {
        		addOrUpdateActiveRisk(aws_auth_id, entityName, entityType, entityUid, riskUid, true, riskName, riskDesc,riskType,riskSeverity,riskPercentage);
        	}
            break;
        case "10":
        	// The same 90-day threshold serves as the inactivity window for the last password use.
        	if(isAwsIAMUserInactiveUser(aws_auth_id,entityUid,entityArn,passwordAge)) {
        		addOrUpdateActiveRisk(aws_auth_id, entityName, entityType, entityUid, riskUid, true, riskName, riskDesc,riskType,riskSeverity,riskPercentage);
        	}
            break;
        case "3":
        	// Raised when either access key was last rotated more than 90 whole days ago.
        	if(isAwsIAMUserAccessKeyExpired(aws_auth_id,entityUid,entityArn,passwordAge)) {
        		addOrUpdateActiveRisk(aws_auth_id, entityName, entityType, entityUid, riskUid, true, riskName, riskDesc,riskType,riskSeverity,riskPercentage);
        	}
            break;
        case "4":{
        	// Loads the user's policies; getPolicyMasterDetails fills policyNames and
        	// policyDocuments from them as parallel lists.
        	JSONArray tempDetails = DashBoardAPIUtils.getEntityPolicy(aws_auth_id, entityUid, "users");
			List<String> policyNames = new ArrayList<>();
	    	List<String> policyDocuments = new ArrayList<>();
	    	List<String> shadowActionList = new ArrayList<>();
	    	
	    	DashBoardAPIUtils.getPolicyMasterDetails("users", tempDetails, policyNames, policyDocuments);
        	
        	// The service count from this analysis is stored on the user row before
        	// checkAndUpdateRisk runs, so it is refreshed even when the entity has no policies and
        	// the case exits early.
        	ObjectNode result=TrustPolicyParser.analyzePolicies(aws_auth_id, policyDocuments);
        	
       		updateEntityService(aws_auth_id, entityUid, "users", result.get("unique_services_count").asText());
        	// Exits when the user has no policy documents. When the shadow-admin fix policy is
        	// attached, the stored risk is set inactive but control continues, and the check below
        	// then skips detection.
        	if(checkAndUpdateRisk(aws_auth_id, entityUid, riskUid, policyDocuments, policyNames)) break;
        	String oldPolicyDocument="";
        	
        	// Concatenates all documents with no separator to form OLD_POLICY_DOCUMENT, so the
        	// boundaries between the original policies are lost.
        	for(String pol : policyDocuments)
        	{
        		oldPolicyDocument = oldPolicyDocument + pol;
        	}
        	
        	if(!policyNames.contains(SHADOW_ADMIN_FIX))
        	{
        		// After a positive result, shadowActionList holds the matched actions, which are
        		// stored as ADMIN_ACTIONS joined by "$".
        		if(isShadowAdmin(policyDocuments,shadowActionList)) {
        			List<String> inlinepolicyNames = new ArrayList<String>();
        			List<String> inlinepolicyDocuments = new ArrayList<String>();
        			// The links JSON holds two parallel arrays, the inline policy names and their
        			// documents, in the same shape getAssociatedLinks returns.
        			DashBoardAPIUtils.getInlinePolicyDetails("users", tempDetails, inlinepolicyNames, inlinepolicyDocuments);
        			JSONObject jsonObject = new JSONObject();
        			jsonObject.put("inlinepolicyNames", new JSONArray(inlinepolicyNames));
        			jsonObject.put("inlinepolicyDocuments", new JSONArray(inlinepolicyDocuments));
        			String links = jsonObject.toString();
        			
        			// Passing an empty list selects the fixed deny-policy text in
        			// blockShadowAdmin, so the suggestion does not depend on the entity's current
        			// policies.
        			String newPolicyDocument = blockShadowAdmin(new ArrayList<String>());
        			
        			// Records the finding with the concatenated current documents as the old
        			// policy, the deny policy as the new one, the links JSON and the matched
        			// actions.
        			addOrUpdateActiveRisk(aws_auth_id, entityName, entityType, entityUid, riskUid, true, riskName, riskDesc,riskType,riskSeverity,riskPercentage,oldPolicyDocument,newPolicyDocument,links,String.join(SHADOW_ADMIN_DELIMITER, shadowActionList));
        		}
        	}
       	
            break;
        }
        case "5": {
        	//inline policy fix 
        	JSONArray tempDetails = DashBoardAPIUtils.getEntityPolicy(aws_auth_id, entityUid, "users");
			List<String> policyNames = new ArrayList<>();
	    	List<String> policyDocuments = new ArrayList<>();
	    	List<String> shadowActionList = new ArrayList<>();
	    	
	    	DashBoardAPIUtils.getPolicyMasterDetails("users", tempDetails, policyNames, policyDocuments);
        	
        	// Unlike cases 4, 6 and 8, this case does not update the service count. An attached
        	// shadow-admin fix policy marks the row inactive, but the replacement policy is still
        	// computed below.
        	if(checkAndUpdateRisk(aws_auth_id, entityUid, riskUid, policyDocuments, policyNames)) break;
        	
        	String oldAwsInlinePolicy = "";
        	for(String pol : policyDocuments)
        	{
        		oldAwsInlinePolicy = oldAwsInlinePolicy + pol;
        	}
        	Map<String, Set<String>> actionsWithResource =new HashMap<String, Set<String>>();
        	Set<String> actionsWithoutResource =new HashSet<String>();
        	Map<String, Long> usedActionWithCount=new HashMap<String, Long>();
        	Map<String, Long> usedActionDayCount=new HashMap<String, Long>();
        	// Every action granted by the current policies. getAccessMapData uses it to split
        	// observed actions into those seen with specific resources (action to resource set)
        	// and those seen without, and it also fills the two count maps.
        	Set<String> allActions= AWSIAMPolicyExtractor.getAllActionsFromPolicy(policyDocuments);
        	
        	AWSAPIUtils.getAccessMapData(aws_auth_id, entityArn, actionsWithResource, actionsWithoutResource, usedActionWithCount, usedActionDayCount, allActions);
        	
        	// Builds the narrowed policy from observed usage. It returns an empty list when no
        	// used action was found or no policy was produced, and several fragments when the
        	// policy exceeds MAX_POLICY_SIZE bytes.
        	List<String> policyFragments = generateAndSplitIAMPolicy(policyDocuments,actionsWithResource,actionsWithoutResource);
        	
        	String newAwsInlinePolicy = "";
        	// Several fragments are stored in one string separated by POLICY_DELIMITER.
        	if(policyFragments !=null && !policyFragments.isEmpty())
        		newAwsInlinePolicy = String.join(POLICY_DELIMITER, policyFragments);
        	
        	String links = getAssociatedLinks(tempDetails,"users");
        	
        	// When nothing was generated, the placeholder "No Data" is recorded only if the user
        	// has some policy other than ones whose names contain the user-fix or shadow-admin-fix
        	// text. For example, an entity whose only policy is a previously applied user fix
        	// leaves the new document empty, and no row is written.
        	if((policyFragments ==null || policyFragments.isEmpty())  && !policyNames.isEmpty()) {
        		
        		
        		policyNames.removeIf(policyName -> 
                policyName.toLowerCase().contains(USER_FIX.toLowerCase()) || 
                policyName.toLowerCase().contains(SHADOW_ADMIN_FIX.toLowerCase()));
        		
        		if(!policyNames.isEmpty()) {
        			newAwsInlinePolicy = "No Data";
        		}
        	}
        	
        	// A row is written only for a non-empty suggestion that differs from the concatenated
        	// current documents. shadowActionList is never filled in this case, so ADMIN_ACTIONS
        	// is written as an empty string.
        	if(!newAwsInlinePolicy.equals("") && newAwsInlinePolicy !=null && !newAwsInlinePolicy.equals(oldAwsInlinePolicy))
        		addOrUpdateActiveRisk(aws_auth_id, entityName, entityType, entityUid, riskUid, true, riskName, riskDesc,riskType,riskSeverity,riskPercentage,oldAwsInlinePolicy,newAwsInlinePolicy,links,String.join(SHADOW_ADMIN_DELIMITER, shadowActionList));
        	break;
        }
            
        case "6":{
        	// Same flow as case 4, applied to a group's policies, with the service count stored on
        	// the group table.
        	JSONArray tempDetails = DashBoardAPIUtils.getEntityPolicy(aws_auth_id, entityUid, "usergroups");
			List<String> policyNames = new ArrayList<>();
	    	List<String> policyDocuments = new ArrayList<>();
	    	List<String> shadowActionList = new ArrayList<>();
	    	
	    	DashBoardAPIUtils.getPolicyMasterDetails("usergroups", tempDetails, policyNames, policyDocuments);
        	
        	ObjectNode result=TrustPolicyParser.analyzePolicies(aws_auth_id, policyDocuments);
        	
       		updateEntityService(aws_auth_id, entityUid, "usergroups", result.get("unique_services_count").asText());
        	if(checkAndUpdateRisk(aws_auth_id, entityUid, riskUid, policyDocuments, policyNames)) break;
        	String oldPolicyDocument="";
        	
        	for(String pol : policyDocuments)
        	{
        		oldPolicyDocument = oldPolicyDocument + pol;
        	}
        	
        	if(!policyNames.contains(SHADOW_ADMIN_FIX))
        	{
        		if(isShadowAdmin(policyDocuments,shadowActionList)) {
        			
        			List<String> inlinepolicyNames = new ArrayList<String>();
        			List<String> inlinepolicyDocuments = new ArrayList<String>();
        			DashBoardAPIUtils.getInlinePolicyDetails("usergroups", tempDetails, inlinepolicyNames, inlinepolicyDocuments);
        			JSONObject jsonObject = new JSONObject();
        			jsonObject.put("inlinepolicyNames", new JSONArray(inlinepolicyNames));
        			jsonObject.put("inlinepolicyDocuments", new JSONArray(inlinepolicyDocuments));
        			String links = jsonObject.toString();
        			
        			String newPolicyDocument = blockShadowAdmin(new ArrayList<>());
        			
        			addOrUpdateActiveRisk(aws_auth_id, entityName, entityType, entityUid, riskUid, true, riskName, riskDesc,riskType,riskSeverity,riskPercentage,oldPolicyDocument,newPolicyDocument,links,String.join(SHADOW_ADMIN_DELIMITER, shadowActionList));
        		}
        	}
        	
            break;
        }
        case "7": {
        	JSONArray tempDetails = DashBoardAPIUtils.getEntityPolicy(aws_auth_id, entityUid, "usergroups");
			List<String> policyNames = new ArrayList<>();
	    	List<String> policyDocuments = new ArrayList<>();
	    	DashBoardAPIUtils.getPolicyMasterDetails("usergroups", tempDetails, policyNames, policyDocuments);
        	
            break;
        }
        case "11":
        	// The role check uses the stored last-activity time with the same strict 90-day
        	// threshold.
        	if(isAwsRoleExpired(aws_auth_id,entityUid,entityArn,roleAge)) {
           		addOrUpdateActiveRisk(aws_auth_id, entityName, entityType, entityUid, riskUid, true, riskName, riskDesc,riskType,riskSeverity,riskPercentage);
        	}	
        	break;
        case "8": {
        	// Same flow as case 4, applied to a role's policies, with the service count stored on
        	// the role table.
        	JSONArray tempDetails = DashBoardAPIUtils.getEntityPolicy(aws_auth_id, entityUid, "roles");
			List<String> policyNames = new ArrayList<>();
	    	List<String> policyDocuments = new ArrayList<>();
	    	List<String> shadowActionList = new ArrayList<>();
	    	
	    	DashBoardAPIUtils.getPolicyMasterDetails("roles", tempDetails, policyNames, policyDocuments);
	    	
        	ObjectNode result=TrustPolicyParser.analyzePolicies(aws_auth_id, policyDocuments);
        	
       		updateEntityService(aws_auth_id, entityUid, "roles", result.get("unique_services_count").asText());
        	if(checkAndUpdateRisk(aws_auth_id, entityUid, riskUid, policyDocuments, policyNames)) break;
        	String oldPolicyDocument="";
        	
        	for(String pol : policyDocuments)
        	{
        		oldPolicyDocument = oldPolicyDocument + pol;
        	}
        	
        	if(!policyNames.contains(SHADOW_ADMIN_FIX))
        	{
        		if(isShadowAdmin(policyDocuments,shadowActionList)) {
        			
        			List<String> inlinepolicyNames = new ArrayList<String>();
        			List<String> inlinepolicyDocuments = new ArrayList<String>();
        			DashBoardAPIUtils.getInlinePolicyDetails("roles", tempDetails, inlinepolicyNames, inlinepolicyDocuments);
        			JSONObject jsonObject = new JSONObject();
        			jsonObject.put("inlinepolicyNames", new JSONArray(inlinepolicyNames));
        			jsonObject.put("inlinepolicyDocuments", new JSONArray(inlinepolicyDocuments));
        			String links = jsonObject.toString();
        			
        			String newPolicyDocument = blockShadowAdmin(new ArrayList<>());
        			
        			addOrUpdateActiveRisk(aws_auth_id, entityName, entityType, entityUid, riskUid, true, riskName, riskDesc,riskType,riskSeverity,riskPercentage,oldPolicyDocument,newPolicyDocument,links,String.join(SHADOW_ADMIN_DELIMITER, shadowActionList));
        		}
        	}
        	
            break;
        }
        case "9": {
        	//inline policy fix 
        	JSONArray tempDetails = DashBoardAPIUtils.getEntityPolicy(aws_auth_id, entityUid, "roles");
			List<String> policyNames = new ArrayList<>();
	    	List<String> policyDocuments = new ArrayList<>();
	    	List<String> shadowActionList = new ArrayList<>();
	    	
	    	DashBoardAPIUtils.getPolicyMasterDetails("roles", tempDetails, policyNames, policyDocuments);
        	
        	// From here the flow matches case 5, using role policies and the role links.
        	if(checkAndUpdateRisk(aws_auth_id, entityUid, riskUid, policyDocuments, policyNames)) break;
        	
        	String oldAwsInlinePolicy = "";
        	for(String pol : policyDocuments)
        	{
        		oldAwsInlinePolicy = oldAwsInlinePolicy + pol;
        	}
        	Map<String, Set<String>> actionsWithResource =new HashMap<String, Set<String>>();
        	Set<String> actionsWithoutResource =new HashSet<String>();
        	Map<String, Long> usedActionWithCount=new HashMap<String, Long>();
        	Map<String, Long> usedActionDayCount=new HashMap<String, Long>();
        	Set<String> allActions= AWSIAMPolicyExtractor.getAllActionsFromPolicy(policyDocuments);
        	
        	AWSAPIUtils.getAccessMapData(aws_auth_id, entityArn, actionsWithResource, actionsWithoutResource, usedActionWithCount, usedActionDayCount, allActions);
        	
        	List<String> policyFragments = generateAndSplitIAMPolicy(policyDocuments,actionsWithResource,actionsWithoutResource);
        	String newAwsInlinePolicy = "";
        	if(policyFragments !=null && !policyFragments.isEmpty())
        		newAwsInlinePolicy = String.join(POLICY_DELIMITER, policyFragments);
        	
        	String links = getAssociatedLinks(tempDetails,"roles");
        	
        	if((policyFragments ==null || policyFragments.isEmpty())  && !policyNames.isEmpty()) {
        		
        		// Role version of the name filter in case 5, keyed on the role-fix text instead of
        		// the user-fix text.
        		policyNames.removeIf(policyName -> 
                policyName.toLowerCase().contains(ROLE_FIX.toLowerCase()) || 
                policyName.toLowerCase().contains(SHADOW_ADMIN_FIX.toLowerCase()));
        		
        		if(!policyNames.isEmpty()) {
        			newAwsInlinePolicy = "No Data";
        		}
        	}
        	
        	
        	if(!newAwsInlinePolicy.equals("") && newAwsInlinePolicy !=null && !newAwsInlinePolicy.equals(oldAwsInlinePolicy))
        		addOrUpdateActiveRisk(aws_auth_id, entityName, entityType, entityUid, riskUid, true, riskName, riskDesc,riskType,riskSeverity,riskPercentage,oldAwsInlinePolicy,newAwsInlinePolicy,links,String.join(SHADOW_ADMIN_DELIMITER, shadowActionList));
        	break;
        }
        
			
		}
		
	}
	
	//method checks if there are no policy or if there is shadow admin risk policy.If so its updates active risk table with  status false
	//this is used in case 4,5,6,8,9
	private static boolean checkAndUpdateRisk(Long aws_auth_id,Long entityUid,Long riskUid,List<String> policyDocuments,List<String> policyNames) throws Exception {
		
    	// Returns true only for an entity with no policy documents, after setting any stored row
    	// for this risk inactive; the caller then stops evaluating the risk.
    	if(policyDocuments.size()==0) {
    		updateRiskActiveTable(aws_auth_id,entityUid,riskUid,false);
    		return true;
    	}

    	// With the shadow-admin fix attached, the row is set inactive, yet false is returned so
    	// the caller keeps going.
    	if(policyNames.contains(SHADOW_ADMIN_FIX)) {
    		updateRiskActiveTable(aws_auth_id,entityUid,riskUid,false);
    	}
    	
    	return false;
		
	}
	
	/**
	 * Sets STATUS on the existing active row for this account, entity and risk. When no row exists
	 * nothing is written, so this method never creates a row.
	 */
	private static void updateRiskActiveTable(Long aws_auth_id,Long entityUid,Long riskUid,boolean status) throws Exception {
		DataObject dobj=getRiskDO(aws_auth_id,entityUid,riskUid);
		if(dobj.containsTable("CIEM_AWS_RISK_ACTIVE")) {
			Row row=dobj.getFirstRow("CIEM_AWS_RISK_ACTIVE");
			row.set("STATUS",status);
			dobj.updateRow(row);
			CIEMLookupUtil.updateDO(dobj);
		}
	}
	
	
	/**
	 * Stores the analyzer's service count in the SERVICES column of the entity's own table, chosen
	 * from the type string. Only "users", "usergroups" and "roles" map to a table; any other value
	 * leaves tableName null. If the entity row is not found, updateDO is still called with the
	 * unchanged object.
	 */
	private static void updateEntityService(Long aws_auth_id,Long entityUid,String entityType, String unique_services_count) throws Exception
	{
		String tableName = null;
		
		switch (entityType) {
        case "users":
        	tableName="CIEM_AWS_IAM_USER";
            break;
        case "usergroups":
        	tableName="CIEM_AWS_IAM_GROUP";
            break;
        case "roles":
        	tableName="CIEM_AWS_IAM_ROLE";
            break;
		}
		
		// The row is matched on both its UID and its owning account.
		Criteria cri = new Criteria(Column.getColumn(tableName, "UID"), entityUid, QueryConstants.EQUAL).and(
				new Criteria(Column.getColumn(tableName, "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL));
		
		DataObject dobj = CIEMLookupUtil.getObjects(tableName, cri);
		
		if(dobj.containsTable(tableName)) {
			Row row=dobj.getFirstRow(tableName);
			row.set("SERVICES", unique_services_count);
			dobj.updateRow(row);
		}
		CIEMLookupUtil.updateDO(dobj);
	}
	
	/**
	 * Extracts the entity's inline policies from the fetched policy details and returns them as
	 * JSON with two parallel arrays, inlinepolicyNames and inlinepolicyDocuments, which are empty
	 * when the entity has none.
	 */
	private static String getAssociatedLinks(JSONArray tempDetails,String type){
		List<String> inlinepolicyNames = new ArrayList<String>();
		List<String> inlinepolicyDocuments = new ArrayList<String>();
		DashBoardAPIUtils.getInlinePolicyDetails(type, tempDetails, inlinepolicyNames, inlinepolicyDocuments);
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("inlinepolicyNames", new JSONArray(inlinepolicyNames));
		jsonObject.put("inlinepolicyDocuments", new JSONArray(inlinepolicyDocuments));
		return jsonObject.toString();
	}
	
	/**
	 * Produces a deny policy for privilege-escalation actions. With an empty list it returns fixed
	 * JSON text that denies a long action list, including actions of other services, on all
	 * resources. Otherwise it parses only the first document with the AWS SDK Policy class,
	 * appends one Deny statement built from getActionsList with Resource "*", and serialises the
	 * result.
	 */
	private static String blockShadowAdmin(List<String> inlinepolicyDocuments) {
		String finalPolicy = null;
		if(inlinepolicyDocuments.size() == 0)
		{
			finalPolicy = 		"{\n"+       
	        "  \"Version\": \"2012-10-17\",\n"+
	        "  \"Statement\": [\n"+
	        "    {\n"+
	        "      \"Effect\": \"Deny\",\n"+
	        "      \"Action\": [\n"+
	        "        \"iam:CreateAccessKey\",\n"+
	        "        \"iam:AttachUserPolicy\",\n"+
	        "        \"iam:AttachGroupPolicy\",\n"+
	        "        \"iam:AttachRolePolicy\",\n"+
	        "        \"iam:PutUserPolicy\",\n"+
	        "        \"iam:PutGroupPolicy\",\n"+
	        "        \"iam:DeleteRolePermissionsBoundary\",\n"+
	        "        \"iam:DeleteRolePolicy\",\n"+
	        "        \"iam:DeleteUserPermissionsBoundary\",\n"+
	        "        \"iam:DeleteUserPolicy\",\n"+
	        "        \"iam:DetachRolePolicy\",\n"+
	        "        \"iam:DetachUserPolicy\",\n"+
	        "        \"iam:PutRolePolicy\",\n"+
	        "        \"iam:CreatePolicy\",\n"+
	        "        \"iam:UpdateLoginProfile\",\n"+
	        "        \"iam:CreateLoginProfile\",\n"+
	        "        \"iam:AddUserToGroup\",\n"+
	        "        \"iam:UpdateAssumeRolePolicy\",\n"+
	        "        \"iam:CreatePolicyVersion\",\n"+
	        "        \"iam:SetDefaultPolicyVersion\",\n"+
	        "        \"iam:CreateInstanceProfile\",\n"+
	        "        \"iam:AddRoleToInstanceProfile\",\n"+
	        "        \"iam:RemoveRoleFromInstanceProfile\",\n"+
	        "        \"ec2:AssociateIamInstanceProfile\",\n"+
	        "        \"glue:UpdateDevEndpoint\",\n"+
	        "        \"lambda:UpdateFunctionCode\",\n"+
	        "        \"sts:AssumeRole\",\n"+
	        "        \"ec2:RunInstances\",\n"+
	        "        \"glue:CreateDevEndpoint\",\n"+
	        "        \"lambda:CreateEventSourceMapping\",\n"+
	        "        \"lambda:CreateFunction\",\n"+
	        "        \"dynamodb:PutItem\",\n"+
	        "        \"dynamodb:CreateTable\",\n"+
	        "        \"lambda:InvokeFunction\",\n"+
	        "        \"cloudformation:CreateStack\",\n"+
	        "        \"datapipeline:CreatePipeline\",\n"+
	        "        \"datapipeline:PutPipelineDefinition\",\n"+
	        "        \"iam:PassRole\"\n"+
	        "      ],\n"+
	        "      \"Resource\": \"*\"\n"+
	        "    }\n"+
	        "  ]\n"+
	        "}";
		
			return finalPolicy;
		}
		
		Policy policy = Policy.fromJson(inlinepolicyDocuments.get(0));
		List<Action> actions = getActionsList();
		
		// Create a new Statement with the deny action
		Statement statement = new Statement(Statement.Effect.Deny)
		        .withResources(new Resource("*"));
		statement.setActions(actions);
		
		// Add the new Statement to the policy
		policy.getStatements().add(statement);
		
		finalPolicy = policy.toJson();
		
		return finalPolicy;
		
	}
	
	/**
	 * The 18 IAM actions used for the appended Deny statement. The list is shorter than the fixed
	 * text above, which also covers permission-boundary, policy delete and detach actions and
	 * actions of other services.
	 */
	private static List<com.amazonaws.auth.policy.Action> getActionsList(){
		
		List<com.amazonaws.auth.policy.Action> actions = new ArrayList<>();
		actions.add(IdentityManagementActions.CreateAccessKey);
		actions.add(IdentityManagementActions.AttachUserPolicy);
		actions.add(IdentityManagementActions.AttachGroupPolicy);
		actions.add(IdentityManagementActions.AttachRolePolicy);
		actions.add(IdentityManagementActions.PutUserPolicy);
		actions.add(IdentityManagementActions.PutGroupPolicy);
		actions.add(IdentityManagementActions.PutRolePolicy);
		actions.add(IdentityManagementActions.CreatePolicy);
		actions.add(IdentityManagementActions.UpdateLoginProfile);
		actions.add(IdentityManagementActions.CreateLoginProfile);
		actions.add(IdentityManagementActions.AddUserToGroup);
		actions.add(IdentityManagementActions.UpdateAssumeRolePolicy);
		actions.add(IdentityManagementActions.CreatePolicyVersion);
		actions.add(IdentityManagementActions.SetDefaultPolicyVersion);
		actions.add(IdentityManagementActions.CreateInstanceProfile);
		actions.add(IdentityManagementActions.AddRoleToInstanceProfile);
		actions.add(IdentityManagementActions.RemoveRoleFromInstanceProfile);
		actions.add(IdentityManagementActions.PassRole);
		
		return actions;
	}


	/**
	 * Short form used by the simple checks: it writes status true and passes null for the policy,
	 * links and admin-action fields, so an existing row keeps whatever it stored there.
	 */
	private static void addOrUpdateActiveRisk(Long aws_auth_id, String entityName, String entityType, Long entityUid, Long riskUid,boolean status,String riskName,String riskDesc,String riskType,String riskSeverity,int riskPercentage) throws Exception {

		addOrUpdateActiveRisk(aws_auth_id, entityName, entityType, entityUid, riskUid, true, riskName, riskDesc,riskType,riskSeverity,riskPercentage,null,null,null,null);
		
	}
	
	
	/**
	 * Turns usage data into one or more policy strings and never returns null. The list is empty
	 * when both usage collections are empty or when AWSIAMPolicyExtractor returns null. Size is
	 * measured in UTF-8 bytes: a 2048-byte policy stays whole, while a 2049-byte one goes through
	 * splitPolicy.
	 */
	private static List<String> generateAndSplitIAMPolicy(List<String> policyDocuments,Map<String, Set<String>> actionsWithResource, Set<String> actionsWithoutResource) {
		List<String> policyFragments = new ArrayList<>();
		
		if(actionsWithResource.size()==0 &&  actionsWithoutResource.size()==0)
			return policyFragments;
		
		String policy = AWSIAMPolicyExtractor.getNewPolicy(policyDocuments,actionsWithResource,actionsWithoutResource);
		
		if(policy == null)
			return policyFragments;

		if(policy!=null && policy.getBytes(StandardCharsets.UTF_8).length > MAX_POLICY_SIZE) {
			policyFragments = splitPolicy(policy);		
		} else {
			policyFragments.add(policy);
		}
		
		return policyFragments;
	}
	
	
	
	/**
	 * Builds an Allow policy as JSON text, with one statement per action listing its resources,
	 * then one statement granting the resource-less actions on "*". It returns null when both
	 * inputs are empty. Each item is appended with a trailing ",\n" and the last two characters
	 * are then cut; for example, resources {a, b} produce lines ending in a comma that are trimmed
	 * so the list ends at "b".
	 */
	private static String generateIAMPolicy(Map<String, Set<String>> actionsByAction,
			Set<String> actionsWithoutResource) {
		
		if(actionsByAction.size()==0 &&  actionsWithoutResource.size()==0)
			return null;
		
		StringBuilder policyBuilder = new StringBuilder();

		policyBuilder.append("{\n");
		policyBuilder.append("  \"Version\": \"2012-10-17\",\n");
		policyBuilder.append("  \"Statement\": [\n");

		actionsByAction.forEach((action, services) -> {
			policyBuilder.append("    {\n");
			policyBuilder.append("      \"Effect\": \"Allow\",\n");
			policyBuilder.append("      \"Action\": [\n");
			policyBuilder.append("        \"" + action + "\"\n");
			policyBuilder.append("      ],\n");
			policyBuilder.append("      \"Resource\": [\n");
			services.forEach(service -> policyBuilder.append("        \"" + service + "\",\n"));
			policyBuilder.setLength(policyBuilder.length() - 2); // Remove the last comma and newline
			policyBuilder.append("\n      ]\n");
			policyBuilder.append("    },\n");
		});

		if (!actionsWithoutResource.isEmpty()) {
			policyBuilder.append("    {\n");
			policyBuilder.append("      \"Effect\": \"Allow\",\n");
			policyBuilder.append("      \"Action\": [\n");
			actionsWithoutResource
					.forEach(action -> policyBuilder.append("        \"" + action + "\",\n"));
			policyBuilder.setLength(policyBuilder.length() - 2); // Remove the last comma and newline
			policyBuilder.append("\n      ],\n");
			policyBuilder.append("      \"Resource\": [\n");
			policyBuilder.append("        \"*\"\n");
			policyBuilder.append("      ]\n");
			policyBuilder.append("    }\n");
		} else {
			// When no resource-less statement follows, this removes the ",\n" after the last
			// per-action statement so the array has no trailing comma.
			policyBuilder.setLength(policyBuilder.length() - 2); // Remove the last comma and newline
			policyBuilder.append("\n");
		}

		policyBuilder.append("  ]\n");
		policyBuilder.append("}\n");

		return policyBuilder.toString();
	}

	/**
	 * Cuts a policy into standalone documents by splitting the text at each "}," followed by
	 * optional whitespace and "{". The first piece keeps the original header and the last keeps
	 * the original closing brackets. Packing is greedy: each piece joins the current fragment
	 * while the sizes fit the limit; otherwise the fragment is closed and a new one starts with a
	 * fresh Version header. A single piece larger than the limit still becomes its own fragment.
	 */
	private static List<String> splitPolicy(String policy) {
		List<String> fragments = new ArrayList<>();
		String[] statements = policy.split("\\},\\s*\\{");
		
		for (int i = 0; i < statements.length; i++) 
		{
			// Restores the braces the split removed: every piece except the first gets a leading
			// "{", and every piece except the last gets a trailing "}". With three pieces this
			// gives header plus first statement plus "}", then "{" plus second plus "}", then "{"
			// plus third with the original tail.
			String statement = (i == 0 ? statements[i] : "{" + statements[i]) + (i == statements.length - 1 ? "" : "}");
			
			// Example: a 1500-byte fragment and a 600-byte statement need 1500+600+3 = 2103 bytes,
			// which exceeds 2048, so a new fragment starts; a 400-byte statement needs 1903 bytes
			// and is appended instead.
			if (!fragments.isEmpty() && (fragments.get(fragments.size() - 1).getBytes(StandardCharsets.UTF_8).length + statement.getBytes(StandardCharsets.UTF_8).length + 3 <= MAX_POLICY_SIZE)) // Adding 3 for ",\n"
			{
				// Strings are immutable, so the last fragment is removed, extended and added back.
				String lastFragment = fragments.remove(fragments.size() - 1);
				lastFragment += ",\n" + statement;
				fragments.add(lastFragment);
			} 
			else 
			{
				// Closes the array and object of the fragment being left behind. The final
				// fragment is never closed here because it already carries the original closing
				// text.
				if (!fragments.isEmpty()) 
				{
					String lastFragment = fragments.remove(fragments.size() - 1);
					lastFragment += "\n  ]\n}";
					fragments.add(lastFragment);
				}
				// Only the first piece already contains the original header; every later fragment
				// needs a new one.
				if (i == 0) 
				{
					fragments.add(statement);
				} 
				else 
				{
					fragments.add("{\n  \"Version\": \"2012-10-17\",\n  \"Statement\": [\n" + statement);
				}
			}
		}

		return fragments;
	}

	/**
	 * Delegates to a new AWSIAMPolicyAnalyzer and returns its verdict. shadowActionList is passed
	 * through, and callers read it afterwards as the list of matched actions.
	 */
	private static boolean isShadowAdmin(List<String> policyDocuments,List<String> shadowActionList) {
		AWSIAMPolicyAnalyzer analyzer =new AWSIAMPolicyAnalyzer();
		return analyzer.analyzePolicyWithCombination(policyDocuments,shadowActionList);
	}

	/**
	 * Looks up the role by account and ARN, not by entityUid, and reports it expired when its last
	 * activity is more than roleAge whole days ago. A missing role row gives false, and a zero
	 * timestamp is treated as no recorded activity.
	 */
	private static boolean isAwsRoleExpired(Long aws_auth_id, Long entityUid, String entityArn, int roleAge) throws Exception {
		boolean status=false;
		DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_ROLE", 
				new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL).and(
						new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE", "ARN"), entityArn, QueryConstants.EQUAL)));
		
		if(dobj.containsTable("CIEM_AWS_IAM_ROLE")) {
			Row row = dobj.getFirstRow("CIEM_AWS_IAM_ROLE");
			Timestamp last_activity_time =(Timestamp) row.get("LAST_ACTIVITY_TIME");
			long longTime = last_activity_time.getTime();
			
			if(longTime!=0 && isPasswordExpired(new Timestamp(longTime),roleAge)) {
				status=true;
			}
		}
		
		
		return status;

	}

	/**
	 * Reads the credential-report row for the ARN. The result is true when last use is 0 or -1, or
	 * when last use is older than passwordAge whole days. It is false when no report row exists or
	 * when last use is any other negative value.
	 */
	private static boolean isAwsIAMUserInactiveUser(Long aws_auth_id, Long entityUid, String entityArn, int passwordAge) throws Exception {
		boolean status=false;
		DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_CREDENTIAL_REPORT", 
				new Criteria(Column.getColumn("CIEM_AWS_IAM_CREDENTIAL_REPORT", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL).and(
						new Criteria(Column.getColumn("CIEM_AWS_IAM_CREDENTIAL_REPORT", "arn"), entityArn, QueryConstants.EQUAL)));
		
		if(dobj.containsTable("CIEM_AWS_IAM_CREDENTIAL_REPORT")) 
		{
			Row row = dobj.getFirstRow("CIEM_AWS_IAM_CREDENTIAL_REPORT");
			Long password_last_used=(Long) row.get("password_last_used");
			String password_enabled=(String) row.get("password_enabled");

			if("not_supported".equals(password_enabled) || "FALSE".equals(password_enabled) || password_last_used==0 || password_last_used==-1) //if password is not there then it's the inactive user
			{
				status=true;
			}
			else if(password_last_used>0)
			{
				if(isPasswordExpired(new Timestamp(password_last_used),passwordAge)) 
				{
					status=true;
				}
			}

		}
		
		
		return status;
	}

	/**
	 * True when the password was last changed more than passwordAge whole days ago. A value of 0
	 * means no change time is recorded and gives false, as does a missing report row.
	 */
	private static boolean isAwsIAMUserPasswordExpired(Long aws_auth_id, Long entityUid, String entityArn, int passwordAge) throws Exception {
		boolean status=false;
		DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_CREDENTIAL_REPORT", 
				new Criteria(Column.getColumn("CIEM_AWS_IAM_CREDENTIAL_REPORT", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL).and(
						new Criteria(Column.getColumn("CIEM_AWS_IAM_CREDENTIAL_REPORT", "arn"), entityArn, QueryConstants.EQUAL)));
		
		if(dobj.containsTable("CIEM_AWS_IAM_CREDENTIAL_REPORT")) {
			Row row = dobj.getFirstRow("CIEM_AWS_IAM_CREDENTIAL_REPORT");
			Long password_last_changed=(Long) row.get("password_last_changed");
			if(password_last_changed!=0 && isPasswordExpired(new Timestamp(password_last_changed),passwordAge)) {
				status=true;
			}
		}
		
		
		return status;
	}

	/**
	 * Checks both access-key rotation times independently: either one past the threshold makes the
	 * result true, and a value of 0 skips that key.
	 */
	private static boolean isAwsIAMUserAccessKeyExpired(Long aws_auth_id, Long entityUid, String entityArn, int passwordAge) throws Exception {
		boolean status=false;
		DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_CREDENTIAL_REPORT", 
				new Criteria(Column.getColumn("CIEM_AWS_IAM_CREDENTIAL_REPORT", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL).and(
						new Criteria(Column.getColumn("CIEM_AWS_IAM_CREDENTIAL_REPORT", "arn"), entityArn, QueryConstants.EQUAL)));
		
		if(dobj.containsTable("CIEM_AWS_IAM_CREDENTIAL_REPORT")) {
			Row row = dobj.getFirstRow("CIEM_AWS_IAM_CREDENTIAL_REPORT");
			Long access_key_1_last_rotated=(Long) row.get("access_key_1_last_rotated");
			Long access_key_2_last_rotated=(Long) row.get("access_key_2_last_rotated");
			
			if(access_key_1_last_rotated!=0 && isPasswordExpired(new Timestamp(access_key_1_last_rotated),passwordAge))
				status=true;
			if(access_key_2_last_rotated!=0 && isPasswordExpired(new Timestamp(access_key_2_last_rotated),passwordAge))
				status=true;
		}
		
		
		return status;
	}

	/**
	 * Age is measured in whole days by integer division of the millisecond difference, then
	 * compared strictly. With passwordAge 90, 90 days and 23 hours floors to 90 and gives false,
	 * while 91 days gives true. A created_on in the future gives a negative age and false.
	 */
	public static boolean isPasswordExpired(Timestamp created_on, int passwordAge) {
	    // Calculate the current timestamp
	    Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());

	    // Calculate the difference in milliseconds between the current timestamp and the password creation timestamp
	    long passwordAgeMillis = currentTimestamp.getTime() - created_on.getTime();

	    // Convert milliseconds to days
	    long passwordAgeDays = passwordAgeMillis / (1000 * 60 * 60 * 24);

	    // Check if the age exceeds the allowed number of days
	    return passwordAgeDays > passwordAge;
	}

	/**
	 * Upserts the active-risk row for the account, entity and risk UID found by getRiskDO. Every
	 * call rewrites the descriptive fields, STATUS and UPDATED_TIME. The four optional fields are
	 * written only when non-null, so null leaves an existing value in place while an empty string
	 * overwrites it.
	 */
	private static void addOrUpdateActiveRisk(Long aws_auth_id, String entityName, String entityType, Long entityUid, Long riskUid, boolean status,String riskName,String riskDesc,String riskType,String riskSeverity,int riskPercentage,String oldAwsInlinePolicy,String newAwsInlinePolicy,String links,String adminActions) throws Exception {
		
		DataObject dobj = getRiskDO(aws_auth_id,entityUid,riskUid);
		
		Row row;
		if(dobj.containsTable("CIEM_AWS_RISK_ACTIVE"))
	    {
	    	row=dobj.getFirstRow("CIEM_AWS_RISK_ACTIVE");
	    }
	    else
	    {
	    	// CREATED_TIME is set only on insert, so it keeps the first detection time across
	    	// later updates.
	    	row = new Row("CIEM_AWS_RISK_ACTIVE");
	    	row.set("CREATED_TIME", new Timestamp(System.currentTimeMillis()));
	    }
		
	    row.set("AWS_AUTH_UID",aws_auth_id);
		row.set("ENTITY_TYPE",entityType);
		row.set("ENTITY_NAME", entityName);
		row.set("ENTITY_UID",entityUid);
		row.set("RISK_UID",riskUid);
		row.set("RISK_NAME",riskName);
		row.set("DESCRIPTION",riskDesc);
		row.set("STATUS",status);
		row.set("SEVERITY",riskSeverity);
		row.set("PERCENTAGE",riskPercentage);
		row.set("RISK_TYPE",riskType);
		row.set("UPDATED_TIME", new Timestamp(System.currentTimeMillis()));
		
		if(oldAwsInlinePolicy!=null) {
			row.set("OLD_POLICY_DOCUMENT", oldAwsInlinePolicy);
		}
		if(newAwsInlinePolicy!=null) {
			row.set("NEW_POLICY_DOCUMENT", newAwsInlinePolicy);
		}
		if(links!=null) {
			row.set("ASSOCIATED_LINKS", links);
		}
		if(adminActions!=null) {
			row.set("ADMIN_ACTIONS", adminActions);
		}		
		
	    // The same table test chooses update or insert, because the row object came from dobj only
	    // in the first case.
	    if (dobj.containsTable("CIEM_AWS_RISK_ACTIVE")) {
	    	dobj.updateRow(row);
	    } else {
	    	dobj.addRow(row);
	    }
		
		CIEMLookupUtil.updateDO(dobj);
		
	}
	
	/**
	 * Fetches active-risk rows that match account, entity UID and risk UID together. Callers use
	 * only the first row, and an empty result means no row exists.
	 */
	public static DataObject getRiskDO(Long aws_auth_id, Long entityUid, Long riskUid) throws Exception
	{
		Criteria cri = new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "AWS_AUTH_UID"),aws_auth_id,QueryConstants.EQUAL)
		.and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "ENTITY_UID"),entityUid,QueryConstants.EQUAL));
		
		return CIEMLookupUtil.getObjects("CIEM_AWS_RISK_ACTIVE", cri.and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "RISK_UID"),riskUid,QueryConstants.EQUAL)));
	}
	
	/**
	 * Returns the report's mfa_active flag, forced to true when password_enabled is
	 * "not_supported" or "FALSE". With no report row the result is false, so processRisk records
	 * the risk.
	 */
	private static boolean isAwsIAMUserMFAConfigured(Long aws_auth_id, Long userUid, String entityArn) throws Exception {
		boolean status=false;
		DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_CREDENTIAL_REPORT", 
				new Criteria(Column.getColumn("CIEM_AWS_IAM_CREDENTIAL_REPORT", "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL).and(
						new Criteria(Column.getColumn("CIEM_AWS_IAM_CREDENTIAL_REPORT", "arn"), entityArn, QueryConstants.EQUAL)));
		
		if(dobj.containsTable("CIEM_AWS_IAM_CREDENTIAL_REPORT")) {
			Row row = dobj.getFirstRow("CIEM_AWS_IAM_CREDENTIAL_REPORT");
			status=(boolean) row.get("mfa_active");
			String password_enabled=(String) row.get("password_enabled");
			
			if("not_supported".equals(password_enabled) || "FALSE".equals(password_enabled)) //users without a console password are not flagged for missing MFA
			{
				status=true;
			}
		}
		
		
		return status;
	}
	
	/**
	 * Marks a risk as handled after remediation: it updates the active row's STATUS, links and
	 * UPDATED_TIME, copies the row's details into a new resolved-history row, persists both,
	 * writes a Remediated audit entry, re-syncs the entity from AWS and runs analyseRisk again. If
	 * no active row exists, no history is written, but the audit, sync and analysis still run.
	 */
	public static void riskResolvedAndUpdateActiveRisk(String accountName,String entityName,Long authId, Long entityUid, String entityType,String entityArn, Long riskUid, boolean status, Long currentTime, Long userId,String loginUser,String newlinks,Boolean mailCheckbox,String remfixReason) throws Exception
	{
		String risk_name="";
		DataObject dobj = getRiskDO(authId,entityUid,riskUid);
		if(dobj.containsTable("CIEM_AWS_RISK_ACTIVE"))
	    {
	    	Row row=dobj.getFirstRow("CIEM_AWS_RISK_ACTIVE");
	    	row.set("STATUS",status);
	    	row.set("ASSOCIATED_LINKS",newlinks);
	    	row.set("UPDATED_TIME", new Timestamp(System.currentTimeMillis()));
	    	dobj.updateRow(row);

	    	Row resolvedRow = new Row("CIEM_AWS_RISK_RESOLVED");
	    	
			resolvedRow.set("AWS_AUTH_UID",authId);
			resolvedRow.set("ENTITY_TYPE",(String)row.get("ENTITY_TYPE"));
			resolvedRow.set("ENTITY_UID",entityUid);
			resolvedRow.set("RISK_UID",(Long) row.get("RISK_UID"));
			risk_name = (String)row.get("RISK_NAME");
			resolvedRow.set("RISK_NAME",risk_name);
			resolvedRow.set("DESCRIPTION",(String)row.get("DESCRIPTION"));
			// The history row stores the negation of the given status; for example, a call with
			// status false stores true here.
			resolvedRow.set("STATUS",!status);
			resolvedRow.set("ACTIONS", I18N.getMsg("ciem.yalitable.remediated_risk_resolved"));
			resolvedRow.set("SEVERITY", (String)row.get("SEVERITY"));
			resolvedRow.set("PERCENTAGE", (int)row.get("PERCENTAGE"));
			resolvedRow.set("RISK_TYPE", (String)row.get("RISK_TYPE"));
			
			String oldAwsInlinePolicy=(String) row.get("OLD_POLICY_DOCUMENT");
			if(oldAwsInlinePolicy!=null) {
				resolvedRow.set("OLD_POLICY_DOCUMENT", oldAwsInlinePolicy);
			}
			
			String newAwsInlinePolicy=(String) row.get("NEW_POLICY_DOCUMENT");
			if(newAwsInlinePolicy!=null) {
				resolvedRow.set("NEW_POLICY_DOCUMENT", newAwsInlinePolicy);
			}
			String adminActions=(String) row.get("ADMIN_ACTIONS");
			if(adminActions!=null) {
				resolvedRow.set("ADMIN_ACTIONS", adminActions);
			}
			resolvedRow.set("ASSOCIATED_LINKS", newlinks);
			resolvedRow.set("USER_ID", userId);
			resolvedRow.set("USER_NAME", loginUser);
			resolvedRow.set("RESOLVED_TIME", new Timestamp(currentTime));
			resolvedRow.set("ENTITY_NAME",entityName);
			resolvedRow.set("REASON",remfixReason);

			// The RISK label is set only when DBUtils.RISKMAPI18N has an entry for this risk UID.
			if(DBUtils.RISKMAPI18N.containsKey(riskUid)) {
				resolvedRow.set("RISK", DBUtils.RISKMAPI18N.get(riskUid));
			}

			dobj.addRow(resolvedRow);
						
	    }
		
		// The row is persisted before the rescan so the analysis below reads the updated active
		// row; if the risk is still present, that analysis sets STATUS back to true.
		CIEMLookupUtil.updateDO(dobj);
		
		CIEMAudit.getInstance().addCIEMAudit(loginUser,authId,accountName,CIEMAuditConstant.AuditActions.Remediated,remfixReason,entityType,entityName);
		//get latest policy and update the tables
		IAMScanner iamScanner = new IAMScanner(null,authId); 
		// Fetches the entity's current state from AWS into the tables before analyseRisk reads
		// them.
		iamScanner.syncAWSEntity(authId,entityUid,entityArn,entityType);
		
		analyseRisk(authId, entityUid, entityArn, entityType, entityName);
		
		// For the literal type "GROUP", each member user found through the group map is also
		// re-synced and re-analysed as type "USER".
		if("GROUP".equals(entityType))
		{
			List<Map<String, Object>> userDetailsList=new ArrayList<Map<String, Object>>();
			getAllUserDetails(authId,entityUid,userDetailsList);
			for(Map<String, Object> row:userDetailsList)
			{
				Long userUid=(Long) row.get("UID");
				String arn=(String) row.get("ARN");
				String name=(String) row.get("USERNAME");
				iamScanner.syncAWSEntity(authId,userUid,arn,"USER");
				analyseRisk(authId, userUid, arn, "USER", name);
			}
		}
		
	}


	/**
	 * Collects the users mapped to the group entityUid through CIEM_AWS_IAM_USER_GROUP_MAP and
	 * appends one map with UID, ARN and USERNAME per user to the caller's list. Nothing is
	 * appended when the group has no members.
	 */
	private static void getAllUserDetails(Long authId, Long entityUid,List<Map<String, Object>> userDetailsList) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(new Table("CIEM_AWS_IAM_USER"));
		// Joins users to the group map on the user UID; the criteria on the map's group column
		// then restrict the result to members of this group.
		query.addJoin(new Join(new Table("CIEM_AWS_IAM_USER"), new Table("CIEM_AWS_IAM_USER_GROUP_MAP"), new Criteria(Column.getColumn("CIEM_AWS_IAM_USER", "UID"),Column.getColumn("CIEM_AWS_IAM_USER_GROUP_MAP", "AWS_IAM_USER_UID"),QueryConstants.EQUAL),2));
		
		query.addSelectColumn(Column.getColumn("CIEM_AWS_IAM_USER", "*" ));
		query.setCriteria(new Criteria(Column.getColumn("CIEM_AWS_IAM_USER_GROUP_MAP", "AWS_IAM_GROUP_UID"), entityUid,QueryConstants.EQUAL));
		
		DataObject userDobj= CIEMLookupUtil.getPersistence().get(query);
		if(userDobj.containsTable("CIEM_AWS_IAM_USER")) 
		{
			Iterator itr=userDobj.getRows("CIEM_AWS_IAM_USER");
			while(itr.hasNext()) 
			{
				Row row=(Row) itr.next();
				Long userUid=(Long) row.get("UID");
				String arn=(String) row.get("ARN");
				String entityName=(String) row.get("USERNAME");
				
				Map<String,Object> userDetails = new HashMap<String,Object>();
				
				userDetails.put(("UID"), userUid);
				userDetails.put(("ARN"), arn);
				userDetails.put(("USERNAME"), entityName);
				
				userDetailsList.add(userDetails);
					
			}
		}
	}
	
	/**
	 * Records that a remediation was reverted. It follows the same flow as
	 * riskResolvedAndUpdateActiveRisk, but the history row stores status as given, takes RISK_NAME
	 * and RISK_TYPE from the arguments, stamps REVERTED_TIME, and overwrites links only when
	 * newlinks is non-null. The audit entry is PermissionsReverted, with a message built from
	 * riskName.
	 */
	public static void revertResolvedAndUpdateActive(String accountName,String entityName,Long authId, Long entityUid, String entityArn,String entityType, Long riskUid, boolean status, Long currentTime, Long userId,String loginUser,String newlinks,String riskType,String riskName,Boolean mailCheckbox,String revertfixReason) throws Exception
	{
		DataObject dobj = getRiskDO(authId,entityUid,riskUid);
		if(dobj.containsTable("CIEM_AWS_RISK_ACTIVE"))
	    {
	    	Row row=dobj.getFirstRow("CIEM_AWS_RISK_ACTIVE");
	    	row.set("STATUS",status);
	    	// UPDATED_TIME uses the caller's currentTime here rather than the system clock.
	    	row.set("UPDATED_TIME", new Timestamp(currentTime));
	    	if(newlinks!=null) {
	    		row.set("ASSOCIATED_LINKS",newlinks);
		    }
	    	dobj.updateRow(row);

	    	Row resolvedRow = new Row("CIEM_AWS_RISK_RESOLVED");
	    	
			resolvedRow.set("AWS_AUTH_UID",authId);
			resolvedRow.set("ENTITY_TYPE",(String)row.get("ENTITY_TYPE"));
			resolvedRow.set("ENTITY_UID",entityUid);
			resolvedRow.set("RISK_UID",(Long) row.get("RISK_UID"));
			resolvedRow.set("RISK_NAME", riskName);
			resolvedRow.set("DESCRIPTION",(String)row.get("DESCRIPTION"));
			resolvedRow.set("STATUS",status);
			resolvedRow.set("ACTIONS", I18N.getMsg("ciem.yalitable.remediated_risk_reverted"));
			resolvedRow.set("SEVERITY", (String)row.get("SEVERITY"));
			resolvedRow.set("PERCENTAGE", (int)row.get("PERCENTAGE"));
			resolvedRow.set("RISK_TYPE", riskType);
			
			String oldAwsInlinePolicy=(String) row.get("OLD_POLICY_DOCUMENT");
			if(oldAwsInlinePolicy!=null) {
				resolvedRow.set("OLD_POLICY_DOCUMENT", oldAwsInlinePolicy);
			}
			
			String newAwsInlinePolicy=(String) row.get("NEW_POLICY_DOCUMENT");
			if(newAwsInlinePolicy!=null) {
				resolvedRow.set("NEW_POLICY_DOCUMENT", newAwsInlinePolicy);
			}
			if(newlinks!=null) {
				resolvedRow.set("ASSOCIATED_LINKS", newlinks);
			}

			String adminActions=(String) row.get("ADMIN_ACTIONS");
			if(adminActions!=null) {
				resolvedRow.set("ADMIN_ACTIONS", adminActions);
			}

			resolvedRow.set("USER_ID", userId);
			resolvedRow.set("USER_NAME", loginUser);
			resolvedRow.set("REVERTED_TIME", new Timestamp(currentTime));
			resolvedRow.set("ENTITY_NAME",entityName);
	        resolvedRow.set("REASON",revertfixReason);

			if(DBUtils.RISKMAPI18N.containsKey(riskUid)) {
				resolvedRow.set("RISK", DBUtils.RISKMAPI18N.get(riskUid));
			}
			
			dobj.addRow(resolvedRow);
						
	    }
		
		// Persisted before the re-sync and analysis below, so analyseRisk sees the updated row and
		// can set it active again if the risk is still found.
		CIEMLookupUtil.updateDO(dobj);
		//Add Audit
		CIEMAudit.getInstance().addCIEMAudit(loginUser,authId,accountName,CIEMAuditConstant.AuditActions.PermissionsReverted,I18N.getMsg("ciem.AuditActions.risk.reverted.reason", riskName),entityType,entityName);
		
		//get latest policy and update the tables
		IAMScanner iamScanner = new IAMScanner(null,authId); 
		iamScanner.syncAWSEntity(authId,entityUid,entityArn,entityType);
		analyseRisk(authId, entityUid, entityArn, entityType, entityName);
		// As in the resolve path, the literal "GROUP" type also re-syncs and re-analyses every
		// member user.
		if("GROUP".equals(entityType))
		{
			List<Map<String, Object>> userDetailsList=new ArrayList<Map<String, Object>>();
			getAllUserDetails(authId,entityUid,userDetailsList);
			for(Map<String, Object> row:userDetailsList)
			{
				Long userUid=(Long) row.get("UID");
				String arn=(String) row.get("ARN");
				String name=(String) row.get("USERNAME");
				iamScanner.syncAWSEntity(authId,userUid,arn,"USER");
				analyseRisk(authId, userUid, arn, "USER", name);
			}
		}
		
		
	}
}
