/*
 * Turns an IAM entity's policy documents into a nested JSON tree for display: entity, then policy,
 * then service, then action, then resource. Each statement's Action values are split into a
 * service prefix and an action name. Wildcard names are expanded through a LIKE query over the
 * stored action catalog for the auth id, and a bare "*" expands to the set of used actions. Action
 * nodes are flagged as used or unused and carry activity and last-used counts taken from the
 * passed maps. When trusted entities are given, a trust node becomes the root and holds the entity
 * node.
 */
package com.calvodex.ciem.aws.general;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class IAMPolicyGraphGenerator {
	/**
	 * Display colors by node type; service and resource nodes share one value.
	 */
	private static String userColor = "#2F5C91";
	private static String policyColor = "#795391";
	private static String serviceColor = "#E8945B";
	private static String actionColor = "#7F3E4E";
	private static String resourceColor = "#E8945B";
	private static String trustColor = "#009E5E";
	/**
	 * Shared static counter, so ids keep increasing across calls unless resetNodeIdCounter runs.
	 */
	private static int nodeIdCounter = 1;

	/**
	 * Wraps the single root object in a one-element array.
	 */
	public static JSONArray generateAccessMap(Long authId,String userName, List<String> policyNames, List<String> policyDocuments,Set<String> usedAction,Set<String> usedService,Map<String, Long> usedActionWithCount,Map<String, Long> usedActionDayCount,List<String> trustedEntities,String entityName) throws Exception{
        JSONObject graph = generateGraph(authId,userName, policyNames, policyDocuments,usedAction,usedService,usedActionWithCount,usedActionDayCount,trustedEntities,entityName);
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(graph);
        return jsonArray;
    }
 
    // Method to reset node ID counter
    private static void resetNodeIdCounter() {
        nodeIdCounter = 1;
    }

    
    /**
     * Matches on both title and parent id, so the same title under different parents gives
     * separate nodes.
     */
    private static JSONObject findOrCreateNode(List<JSONObject> nodes, String title, String icon, int parentId) {
        for (JSONObject node : nodes) {
            if (node.getString("nodeTitle").equals(title) && node.getInt("nodeParentId") == parentId) {
                return node;
            }
        }
        JSONObject newNode = new JSONObject();
        newNode.put("nodeId", nodeIdCounter++);
        newNode.put("nodeParentId", parentId);
        newNode.put("nodeTitle", title);
        newNode.put("nodeIcon", icon);
        nodes.add(newNode);
        return newNode;
    }
 
    /**
     * policyNames and policyDocuments are parallel lists matched by index, so documents needs at
     * least as many entries as names. Each document must be JSON with a "Statement" array,
     * otherwise a JSONException propagates to the caller.
     */
    public static JSONObject generateGraph(Long authId, String userName, List<String> policyNames, List<String> policyDocuments,Set<String> usedAction,Set<String> usedService,Map<String, Long> usedActionWithCount,Map<String, Long> usedActionDayCount,List<String> trustedEntities,String entityName) throws Exception {

        JSONObject userNode = new JSONObject();
        userNode.put("name", userName);
		// The string "null" as parent marks the root; the entity only gets it when no trust node
		// will wrap it.
		if(trustedEntities.size() == 0){
			userNode.put("parent", "null");
		}
		userNode.put("color", userColor);
		userNode.put("entityType", entityName);

        JSONArray userChildren = new JSONArray();
 
        for (int i = 0; i < policyNames.size(); i++) {
            String policyName = policyNames.get(i);
            String policyDocument = policyDocuments.get(i);
 
            JSONObject policyNode = new JSONObject();
            policyNode.put("name", policyName);
            policyNode.put("color", policyColor);
			policyNode.put("entityType", "Policy");

            JSONArray serviceChildren = new JSONArray();
 
            // A Statement written as a single object instead of an array makes getJSONArray throw.
            JSONArray statements = new JSONObject(policyDocument).getJSONArray("Statement");
 
            for (int j = 0; j < statements.length(); j++) {
                JSONObject statement = statements.getJSONObject(j);
				boolean isallow = false;	
				Object effectObject = statement.has("Effect") ? statement.get("Effect") : null;
				// Only the exact string "Allow" sets the flag; "Deny", a missing Effect or a
				// non-string Effect all leave it false.
				if (effectObject != null && effectObject instanceof String && "Allow".equals(effectObject)) {
					isallow = true;
				}
                // Action may be a string or an array of strings. A statement without Action, or
                // with another type, adds nothing.
                Object actionObject = statement.has("Action") ? statement.get("Action") : null;
                if (actionObject != null) {
                    if (actionObject instanceof String) {
                        handleAction(authId,(String) actionObject, statement, serviceChildren,usedAction,usedService,usedActionWithCount,usedActionDayCount,isallow);
                    } else if (actionObject instanceof JSONArray actionsArray) {
						for (int k = 0; k < actionsArray.length(); k++) {
							String action = actionsArray.getString(k);
							handleAction(authId,action, statement, serviceChildren,usedAction,usedService,usedActionWithCount,usedActionDayCount,isallow);
						}
                    }
                }
            }
            policyNode.put("children", serviceChildren);
            userChildren.put(policyNode);
        }
        userNode.put("children", userChildren);

		// With trust entities present, the entity node becomes the only child of a trust root.
		if(trustedEntities.size() != 0){
			JSONArray serviceChildren = new JSONArray();
			serviceChildren.put(userNode);

			JSONObject trustNode = new JSONObject();
			// All trusted entities are joined into one comma-separated node name.
			trustNode.put("name", String.join(",", trustedEntities));
			trustNode.put("parent", "null");
			trustNode.put("color", trustColor);
			trustNode.put("entityType", "trust");
			trustNode.put("children", serviceChildren);
			return trustNode;
		}

        return userNode;
    }
	/**
	 * Deduplicates by name within one children array, and a node that already exists is returned
	 * unchanged. Its used, effect and count fields therefore keep the values from its first
	 * creation; for example, an action allowed in one statement and denied in a later one keeps
	 * effect true. Missing names in the count maps, or null maps, give 0. severity is always the
	 * inverse of used.
	 */
	public static JSONObject findOrCreateNode(JSONArray nodes, String name, String color, String entityType,boolean isNodeUsed,Map<String, Long> usedActionWithCount,Map<String, Long> usedActionDayCount,boolean isallow) {
		for (int i = 0; i < nodes.length(); i++) {
			JSONObject node = nodes.getJSONObject(i);
			if (node.getString("name").equals(name)) {
				return node;
			}
		}
		JSONObject newNode = new JSONObject();
		newNode.put("name", name);
		newNode.put("color", color);
		newNode.put("entityType", entityType);
		newNode.put("children", new JSONArray());
		if(name != null && usedActionWithCount != null && usedActionWithCount.containsKey(name)){
			long count = usedActionWithCount.get(name);
			newNode.put("activity", count);
		}else{
			newNode.put("activity", 0);
		}
		if(name != null && usedActionDayCount != null && usedActionDayCount.containsKey(name)){
			long count = usedActionDayCount.get(name);
			newNode.put("lastused", count);
		}else{
			newNode.put("lastused", 0);
		}
		newNode.put("used", isNodeUsed);
		newNode.put("severity", !isNodeUsed);
		newNode.put("effect", isallow);

		nodes.put(newNode);
		return newNode;
	}
 	/**
 	 * Splits the action on ":". "s3:GetObject" gives service s3 and action GetObject, "*" gives
 	 * "*" for both, and a value with no colon or with more than one leaves service null and adds
 	 * nothing.
 	 */
 	private static void handleAction(Long awsAuthUid,String action, JSONObject statement, JSONArray serviceChildren,Set<String> usedAction,Set<String> usedService,Map<String, Long> usedActionWithCount,Map<String, Long> usedActionDayCount,boolean isallow) throws Exception {
        String service = null;
        String actionName = "ALL Actions";
 
        String[] parts = action.split(":");
		if("*".equals(action))
		{
			service = "*";
			actionName = "*";
		}else if (parts.length == 2) {
            service = parts[0];
            actionName = parts[1];
        }
 
        if (service != null && actionName != null) {
			List<String> services = new ArrayList<>();
			Map<String, List<String>> serviceToActionsMap = new HashMap<>();
			Map<String, String> serviceToPrefixMap = new HashMap<>();
		
			services.add(service);
		
			for (String matchedService : services) {
				List<String> actions = new ArrayList<>();
				// A wildcard name inside a real service is expanded from the catalog. For example,
				// "s3:Get*" becomes service_prefix LIKE 's3' AND action_name LIKE 'Get%', limited
				// to this auth id. "s3:*" matches every catalog action of s3.
				if(!"*".equals(matchedService) && actionName.contains("*")){
					// quotes are doubled so policy text cannot break out of the SQL literals
					String actionQuery = "SELECT ca.action_name FROM ciem_aws_policy_editor_configuration capec INNER JOIN " +
											"ciem_aws_service_data casd ON capec.uid = casd.aws_pec_uid " +
											"INNER JOIN ciem_aws_actions ca ON casd.uid = ca.aws_service_data_uid " +
											"WHERE casd.service_prefix LIKE '" + matchedService.replace("'", "''").replace("*", "%") + "' " +
											"AND ca.action_name LIKE '" + actionName.replace("'", "''").replace("*", "%") + "' AND capec.aws_auth_uid = " + awsAuthUid;
									
					// An empty result leaves the service node with no action children.
					actions = queryActionDataFromDatabase(actionQuery,"action_name");
				}else{
					actions.add(actionName);
				}
				serviceToActionsMap.put(matchedService, actions);
			}
		
			for (Map.Entry<String, List<String>> entry : serviceToActionsMap.entrySet()) {
				String matchedService = entry.getKey();
				List<String> actions = entry.getValue();
				String prefix = matchedService;
		
				boolean isServiceUsed = usedService.contains(prefix);
				JSONObject serviceNode = findOrCreateNode(serviceChildren, prefix, serviceColor, "Service", isServiceUsed, null, null,isallow);
		
				// Only the "*:*" case reaches here with "*"; it is replaced by every used action,
				// so that branch lists used actions only.
				if(actions.contains("*")){
					actions.clear();
					actions.addAll(usedAction);
				}
				for (String matchedAction : actions) {
					boolean isActionUsed = usedAction.contains(matchedAction);
					JSONObject actionNode = findOrCreateNode(serviceNode.getJSONArray("children"), matchedAction, actionColor, "Action", isActionUsed, usedActionWithCount, usedActionDayCount,isallow);
		
					// Every resource of the statement is attached under each matched action,
					// deduplicated by name. Resource leaves are always marked unused.
					Object resourceObject = statement.has("Resource") ? statement.get("Resource") : null;
					if (resourceObject != null) {
						if (resourceObject instanceof String) {
							findOrCreateNode(actionNode.getJSONArray("children"), (String) resourceObject, resourceColor, "Resource", false, null, null,isallow);
						} else if (resourceObject instanceof JSONArray) {
							JSONArray resourceArray = (JSONArray) resourceObject;
							for (int r = 0; r < resourceArray.length(); r++) {
								findOrCreateNode(actionNode.getJSONArray("children"), resourceArray.getString(r), resourceColor, "Resource", false, null, null,isallow);
							}
						}
					}
				}
			}
        }
	}
	/**
	 * Collects one column of every row as strings; the connection is closed by try-with-resources,
	 * and any failure is rethrown wrapped in a plain Exception.
	 */
	private static List<String> queryActionDataFromDatabase(String query, String columnName) throws Exception{
        List<String> result = new ArrayList<>();
        RelationalAPI relAPI = RelationalAPI.getInstance();
        
        try (Connection conn = relAPI.getConnection())
        {
            DataSet dataSet = relAPI.executeQuery(query,conn);

            while (dataSet.next())
            {
                String resultString = dataSet.getAsString(columnName);

                result.add(resultString);
            }

            dataSet.close();
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
		return result;
    }
	/**
	 * Appends each row's prefix to the caller's list and records its name-to-prefix pair in the
	 * caller's map, then returns that same list.
	 */
	public static List<String> queryServiceDataFromDatabase(List<String> result,Map<String, String> serviceToPrefixMap,String query,String service_name,String service_prefix) throws Exception{
        RelationalAPI relAPI = RelationalAPI.getInstance();
        try (Connection conn = relAPI.getConnection())
        {

            DataSet dataSet = relAPI.executeQuery(query,conn);

            while (dataSet.next())
            {
				String resultPrefix = dataSet.getAsString(service_prefix);
				String resultName = dataSet.getAsString(service_name);

				serviceToPrefixMap.put(resultName,resultPrefix);
                result.add(resultPrefix);
            }

            dataSet.close();
        }
        catch (Exception e)
        {
            throw new Exception(e);
        }
        return result;
    }
}
