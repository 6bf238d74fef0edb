/*
 * Rebuilds an AWS IAM policy from existing policy documents parsed with org.json. getNewPolicy
 * scans each Allow or Deny statement for the actions the caller listed as having no resource. It
 * groups the resources and Condition found for each such action, removes the scoped actions from
 * the caller's set, and passes the groups to generatePolicyJson. That method writes the policy
 * text by hand: one Allow statement per entry of actionsWithResource, then Allow and Deny
 * statements per action and Condition, then one Allow on "*" for the actions left over.
 * getAllActionsFromPolicy and isActionPresent are separate helpers that collect allowed actions
 * and test an action against wildcard patterns.
 */
package com.calvodex.ciem.aws.general;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls affect each other only through the collections
 * the caller passes in.
 */
public class AWSIAMPolicyExtractor {

    /**
     * Only actions found in actionsWithoutResource by exact string match are examined, so a
     * statement naming "s3:*" does not match "s3:GetObject". actionsWithResource is passed on
     * unchanged, while actionsWithoutResource is edited in place. Returns null when all three
     * collections handed to generatePolicyJson are empty.
     */
    public static String getNewPolicy(List<String> policyDocuments, Map<String, Set<String>> actionsWithResource, Set<String> actionsWithoutResource) {

        Set<String> targetActionsFound = new HashSet<>();
        Set<String> starAllowed = new HashSet<>();
        Map<String, ActionData> actionMap = new HashMap<>();

        for (String policyDocument : policyDocuments) {
            // A document that is not a JSON object makes the constructor throw JSONException. This
            // ends the call before the caller's set is changed, because removal happens only after
            // the loop.
            JSONObject policy = new JSONObject(policyDocument);
            JSONArray statements = policy.optJSONArray("Statement");

            if (statements != null) {
                for (int i = 0; i < statements.length(); i++) {
                    JSONObject statement = statements.optJSONObject(i);

                    if (statement != null) {
                        String effect = statement.optString("Effect");

                        // Effect is compared case-sensitively here, so "allow" is skipped.
                        // Statements with any other effect, or with no Action, contribute nothing.
                        if ("Allow".equals(effect) || "Deny".equals(effect)) {
                            if (!statement.has("Action")) {
                                continue;
                            }
                            Object actionObj = statement.get("Action");
                            Set<String> currentActions = extractActions(actionObj);

                            for (String action : currentActions) {
                                if (!actionsWithoutResource.contains(action)) {
                                    continue;
                                }
                                boolean found = false;
                                // Entries are kept per action and Condition, so each Condition
                                // stays with the resources of its own statements. A fresh entry
                                // is kept only when this statement carries a Resource.
                                String key = action + "\n" + statement.opt("Condition");
                                // An entry that is already stored is changed in place, so
                                // Condition text is recorded on it even when this statement has no
                                // Resource.
                                ActionData actionData = actionMap.getOrDefault(key, new ActionData());

                                if (statement.has("Resource")) {
                                    Object resourceObj = statement.get("Resource");
                                    if ("Deny".equals(effect)) {
                                        // Deny keeps "*" as a resource, so a Deny on "*" still
                                        // creates an entry and produces a Deny statement on "*".
                                        actionData.denyResources.addAll(extractResources(resourceObj, false));
                                    } else {
                                        // Allow drops "*" from the scoped resources. An Allow on
                                        // "*" is recorded in starAllowed instead, which keeps the
                                        // action in the closing "*" statement.
                                        actionData.allowResources.addAll(extractResources(resourceObj, true));
                                        if (extractResources(resourceObj, false).contains("*")) {
                                            starAllowed.add(action);
                                        }
                                    }
                                    found = true;
                                }

                                if (statement.has("Condition")) {
                                    JSONObject conditionObj = statement.optJSONObject("Condition");

                                    // A Condition that is not a JSON object is not recorded,
                                    // though it still forms part of the key. Because the key is
                                    // built from the same object's text, each entry's
                                    // allowConditions and denyConditions hold at most one distinct
                                    // string each, so generatePolicyJson writes a single Condition
                                    // object per statement.
                                    if (conditionObj != null) {
                                        if ("Deny".equals(effect)) {
                                            actionData.denyConditions.add(conditionObj.toString());
                                        } else {
                                            actionData.allowConditions.add(conditionObj.toString());
                                        }
                                    }
                                }

                                if(found && (!actionData.denyResources.isEmpty() || !actionData.allowResources.isEmpty())) {
                                    targetActionsFound.add(action);
                                    actionMap.put(key, actionData);
                                }
                            }
                        }
                    }
                }
            }
        }

        // This removes entries from the caller's set. Actions that received resource-scoped
        // statements are removed so they are not granted again in the closing statement with the
        // "*" resource, unless a statement allows them on "*".
        targetActionsFound.removeAll(starAllowed);
        actionsWithoutResource.removeAll(targetActionsFound);

        // Example: with actionsWithoutResource {s3:GetObject, s3:ListBucket} and one Allow of
        // s3:GetObject on a bucket ARN, the result has a GetObject statement on that ARN and a
        // closing statement granting only s3:ListBucket on "*".
        return generatePolicyJson(actionMap, actionsWithoutResource, actionsWithResource);
    }

    /**
     * Unlike getNewPolicy, Effect is matched ignoring case, and actions are not filtered against
     * any caller set. Deny statements add nothing. Action entries are collected as written,
     * wildcards included, and an Action that is neither a string nor an array is ignored.
     */
    public static Set<String> getAllActionsFromPolicy(List<String> policyDocuments) {
        Set<String> actionsSet = new HashSet<>();
        for (String policyDocument : policyDocuments) {
            JSONObject policy = new JSONObject(policyDocument);
            JSONArray statements = policy.optJSONArray("Statement");
            if (statements == null) {
                continue;
            }

            for (int i = 0; i < statements.length(); i++) {
                JSONObject statement = statements.optJSONObject(i);
                if (statement != null) {
                    String effect = statement.optString("Effect", "");
                    if ("Allow".equalsIgnoreCase(effect)) {
                        Object actionsObj = statement.opt("Action");

                        if (actionsObj instanceof JSONArray) {
                            JSONArray actionsArray = (JSONArray) actionsObj;
                            for (int j = 0; j < actionsArray.length(); j++) {
                                actionsSet.add(actionsArray.optString(j));
                            }
                        } else if (actionsObj instanceof String) {
                            actionsSet.add((String) actionsObj);
                        }
                    }
                }
            }
        }
        return actionsSet;
    }

    /**
     * The set's entries act as patterns and actionToCheck is the concrete name. So {"s3:Get*"}
     * reports "s3:GetObject" as present, but {"s3:GetObject"} does not match "s3:Get*". A lone "*"
     * matches everything, and matching is case-sensitive.
     */
    public static boolean isActionPresent(Set<String> actions, String actionToCheck) {
        if (actions.contains("*")) {
            return true;
        }
        for (String action : actions) {
            if (action.equals("*")) {
                return true;
            }
            if (action.equals(actionToCheck) || matchesWildcard(action, actionToCheck)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesWildcard(String pattern, String action) {
        // Only ".", "*" and "?" are translated. For example, "s3:Get*" becomes "s3:Get.*". matches()
        // must cover the whole string, so that pattern matches "s3:GetObject" but not
        // "xs3:GetObject".
        String regexPattern = pattern.replace(".", "\\.").replace("*", ".*").replace("?", ".");
        return action.matches(regexPattern);
    }

    /**
     * Holds the resources and Condition texts gathered for one action-and-Condition key. The allow
     * set never contains "*", while the deny set may.
     */
    static class ActionData {
        Set<String> allowResources = new HashSet<>();
        Set<String> denyResources = new HashSet<>();
        Set<String> allowConditions = new HashSet<>();
        Set<String> denyConditions = new HashSet<>();
    }

    /**
     * Accepts the string or array form of an IAM Action value. Any other type yields an empty set,
     * so the statement contributes nothing.
     */
    private static Set<String> extractActions(Object actionObj) {
        Set<String> actions = new HashSet<>();
        if (actionObj instanceof JSONArray) {
            JSONArray actionArray = (JSONArray) actionObj;
            for (int j = 0; j < actionArray.length(); j++) {
                actions.add(actionArray.optString(j));
            }
        } else if (actionObj instanceof String) {
            actions.add((String) actionObj);
        }
        return actions;
    }

    // With checkStar set, the "*" resource is left out.
    private static Set<String> extractResources(Object resourceObj, boolean checkStar) {
        // A Resource of any other type, such as an object, gives an empty set. With checkStar
        // false, getNewPolicy uses the result both for Deny resources and to test an Allow for
        // "*".
        Set<String> resources = new HashSet<>();
        if (resourceObj instanceof JSONArray) {
            JSONArray resourceArray = (JSONArray) resourceObj;
            for (int j = 0; j < resourceArray.length(); j++) {
                String resource = resourceArray.optString(j);
                if (!checkStar || !"*".equals(resource)) {
                    resources.add(resource);
                }
            }
        } else if (resourceObj instanceof String) {
            String resource = (String) resourceObj;
            if (!checkStar || !"*".equals(resource)) {
                resources.add(resource);
            }
        }
        return resources;
    }

    /**
     * Builds the JSON text by appending strings, following each statement with ",\n", and trims
     * trailing separators with setLength. Returns null when there is nothing to write.
     */
    private static String generatePolicyJson(Map<String, ActionData> actionsByAction, Set<String> actionsWithoutResource, Map<String, Set<String>> actionsWithResource) {
        if (actionsByAction.isEmpty() && actionsWithoutResource.isEmpty() && actionsWithResource.isEmpty()) {
            return null;
        }

        StringBuilder policyBuilder = new StringBuilder();
        policyBuilder.append("{\n");
        policyBuilder.append("  \"Version\": \"2012-10-17\",\n");
        policyBuilder.append("  \"Statement\": [\n");

        // Writes one Allow statement per resource key, granting every action in its set. An empty
        // action set gives an empty Action array.
        actionsWithResource.forEach((resource, actions) -> {
            policyBuilder.append("    {\n");
            policyBuilder.append("      \"Effect\": \"Allow\",\n");
            policyBuilder.append("      \"Action\": [\n");
            actions.forEach(action -> policyBuilder.append("        \"" + action + "\",\n"));
            // Drop the trailing ",\n" after the last entry
            if(!actions.isEmpty()) {
                policyBuilder.setLength(policyBuilder.length() - 2);
            }
            policyBuilder.append("\n      ],\n");
            policyBuilder.append("      \"Resource\": [\n");
            policyBuilder.append("        \"" + resource + "\"\n");
            policyBuilder.append("      ]\n");
            policyBuilder.append("    },\n");
        });

        // HashMap iteration order decides the order of these statements in the output. Each key
        // is an action and a Condition, joined by a newline.
        actionsByAction.forEach((action, actionData) -> {
            if (!actionData.allowResources.isEmpty()) {
                policyBuilder.append("    {\n");
                policyBuilder.append("      \"Effect\": \"Allow\",\n");
                policyBuilder.append("      \"Action\": [\n");
                // split recovers the action from the key, which is the action, a newline and the
                // Condition text.
                policyBuilder.append("        \"" + action.split("\n")[0] + "\"\n");
                policyBuilder.append("      ],\n");
                policyBuilder.append("      \"Resource\": [\n");
                actionData.allowResources.forEach(resource -> {
                    policyBuilder.append("        \"" + resource + "\",\n");
                });
                // Trimming is sound because only entries with a non-empty allowResources set reach
                // here, so at least one ",\n" was appended.
                policyBuilder.setLength(policyBuilder.length() - 2);
                if (!actionData.allowConditions.isEmpty()) {
                    policyBuilder.append("\n      ],\n");
                    policyBuilder.append("      \"Condition\": \n");
                    actionData.allowConditions.forEach(condition -> {
                        policyBuilder.append("        ").append(condition).append(",\n");
                    });
                    policyBuilder.setLength(policyBuilder.length() - 2);
                    // The Resource array was closed above with a comma, so Condition is the last
                    // member and this line only adds layout before the closing brace.
                    policyBuilder.append("\n      \n");
                } else {
                    policyBuilder.append("\n      ]\n");
                }
                policyBuilder.append("    },\n");
            }
            // An entry may produce both an Allow and a Deny statement, each carrying only its own
            // resources and conditions.
            if (!actionData.denyResources.isEmpty()) {
                policyBuilder.append("    {\n");
                policyBuilder.append("      \"Effect\": \"Deny\",\n");
                policyBuilder.append("      \"Action\": [\n");
                policyBuilder.append("        \"" + action.split("\n")[0] + "\"\n");
                policyBuilder.append("      ],\n");
                policyBuilder.append("      \"Resource\": [\n");
                actionData.denyResources.forEach(resource -> {
                    policyBuilder.append("        \"" + resource + "\",\n");
                });
                policyBuilder.setLength(policyBuilder.length() - 2);
                if (!actionData.denyConditions.isEmpty()) {
                    policyBuilder.append("\n      ],\n");  
                    policyBuilder.append("      \"Condition\": \n");
                    actionData.denyConditions.forEach(condition -> {
                        policyBuilder.append("        ").append(condition).append(",\n");
                    });
                    policyBuilder.setLength(policyBuilder.length() - 2);
                    policyBuilder.append("\n      \n");
                } else {
                    policyBuilder.append("\n      ]\n");
                }
                policyBuilder.append("    },\n");
            }
        });

        // By now actionsWithoutResource is the caller's set minus the scoped actions. What remains
        // is granted on "*" in the last statement, written without a trailing comma.
        if (!actionsWithoutResource.isEmpty()) {
            policyBuilder.append("    {\n");
            policyBuilder.append("      \"Effect\": \"Allow\",\n");
            policyBuilder.append("      \"Action\": [\n");
            actionsWithoutResource.forEach(action -> {
                policyBuilder.append("        \"" + action + "\",\n");
            });
            policyBuilder.setLength(policyBuilder.length() - 2);
            policyBuilder.append("\n      ],\n");
            policyBuilder.append("      \"Resource\": [\n");
            policyBuilder.append("        \"*\"\n");
            policyBuilder.append("      ]\n");
            policyBuilder.append("    }\n");
        } else {
            // Remove the comma after the last statement
            policyBuilder.setLength(policyBuilder.length() - 2);
            // The trim above always removes a statement's ",\n". At least one statement was
            // written, since the method did not return null, and every stored entry and every
            // resource key emits one.
            policyBuilder.append("\n");
        }

        policyBuilder.append("  ]\n");
        policyBuilder.append("}\n");

        return policyBuilder.toString();
    }
}
