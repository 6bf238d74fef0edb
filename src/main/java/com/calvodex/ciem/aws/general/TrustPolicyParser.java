/*
 * Reads IAM policy JSON with Jackson in two ways. getTrustedEntities walks each statement's
 * Principal and builds one comma-separated string of typed entries, cutting service principals
 * down to the text before the first dot. analyzePolicies walks the Action and Resource entries of
 * several documents and collects distinct actions, resources and services into sets. A service
 * part containing "*" becomes a LIKE pattern, which queryServicesByPrefix resolves to service
 * names stored for the given auth id. queryServiceDataFromDatabase is a separate helper that runs
 * caller-supplied SQL and collects one named column.
 */
package com.calvodex.ciem.aws.general;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TrustPolicyParser {
    private static Logger logger = Logger.getLogger(TrustPolicyParser.class.getName());


    /**
     * Parses an AWS trust policy document to extract trusted entities.
     * Handles service principals, AWS accounts and federated identities.
     * Formats output with type prefix and simplifies service endpoints.
     *
     * Example inputs:
     * Service: "lambda.amazonaws.com" -> "Service: lambda"
     * AWS: "arn:aws:iam::123456789:role/role1" -> "AWS: arn:aws:iam::123456789:role/role1"
     * Multiple: "Service: lambda, AWS: arn1, Federated: saml2"
     */

    public static String getTrustedEntities(String policyDocument) {

        // Entries are filled in statement order and, within a statement, in the order Service,
        // AWS, Federated; duplicates are kept.
        List<String> trustedEntities = new ArrayList<>();

        // Any failure while reading the JSON lands in the catch below, including a missing
        // Statement key, where get returns null. The method therefore never throws and returns
        // whatever entries were added before the failure, possibly an empty string.
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode policyJson = objectMapper.readTree(policyDocument);

            JsonNode statementNode = policyJson.get("Statement");
            // Only an array Statement is walked; a policy whose Statement is a single object
            // yields no entries.
            if (statementNode.isArray()) {
                for (JsonNode statement : statementNode) {
                    JsonNode principalNode = statement.get("Principal");

                    // A Principal that is a plain string such as "*" has no fields, so none of the
                    // three has() checks below match and the statement adds nothing.
                    if (principalNode != null) {
                        if (principalNode.has("Service")) {
                            JsonNode serviceNode = principalNode.get("Service");
                            // Only a string or an array is read; a Service value of any other JSON
                            // type adds nothing, and the same holds for AWS and Federated below.
                            if (serviceNode.isTextual()) {

                                // Keeps the text before the first dot: "lambda.amazonaws.com"
                                // splits into ["lambda", "amazonaws", "com"] and becomes "Service:
                                // lambda"; a value with no dot is kept whole.
                                trustedEntities.add("Service: " + serviceNode.asText().split("\\.")[0]);

                            } else if (serviceNode.isArray()) {
                                // An array of services adds one entry per element, in array order.
                                for (JsonNode service : serviceNode) {
                                    trustedEntities.add("Service: " + service.asText().split("\\.")[0]);
                                }
                            }

                        }

                        if (principalNode.has("AWS")) {

                            JsonNode awsNode = principalNode.get("AWS");
                            if (awsNode.isTextual()) {
                                // Account and role ARNs are kept verbatim, with no shortening.
                                trustedEntities.add("AWS: " + awsNode.asText());
                            } else if (awsNode.isArray()) {
                                for (JsonNode aws : awsNode) {
                                    trustedEntities.add("AWS: " + aws.asText());
                                }
                            }


                        }

                        if (principalNode.has("Federated")) {

                            JsonNode federatedNode = principalNode.get("Federated");
                            if (federatedNode.isTextual()) {
                                // Federated providers are also kept verbatim.
                                trustedEntities.add("Federated: " + federatedNode.asText());
                            } else if (federatedNode.isArray()) {
                                for (JsonNode federated : federatedNode) {
                                    trustedEntities.add("Federated: " + federated.asText());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception exp) {
            logger.log(Level.INFO, "Exception in parsing trust policy", exp.toString());
        }
        // Joins with ", ", so entries [Service: lambda, AWS: arn1] give "Service: lambda, AWS:
        // arn1", and no entries give "".
        return String.join(", ", trustedEntities);
    }


    /**
     * Analyzes AWS policy documents to extract unique services, actions and resources.
     * Uses database lookups to expand wildcard service prefixes to service names.
     * Maintains uniqueness through Set collections.
     * Returns aggregated counts and lists in JSON format.
     *
     * Example:
     * Input policy actions: ["s3:GetObject", "s3:PutObject", "dynamodb:Query"]
     * Output: {
     *   unique_services_count: 2,  // ["s3", "dynamodb"]
     *   unique_actions_count: 3,   // same as input actions
     *   unique_resources_count: 1  // ["arn:aws:s3:::bucket/*"]
     * }
     */

    public static ObjectNode analyzePolicies(Long aws_auth_id, List<String> policyDocuments) throws Exception {
        // Use Sets to ensure uniqueness
        Set<String> uniqueServices = new HashSet<>();
        // Comparison is exact, so "s3:GetObject" and "S3:GetObject" count as two actions.
        Set<String> uniqueActions = new HashSet<>();
        Set<String> uniqueResources = new HashSet<>();

        // ObjectMapper to parse JSON documents
        ObjectMapper mapper = new ObjectMapper();

        // Each document is parsed on its own. An exception in one, whether bad JSON or a database
        // error from the prefix lookup, is swallowed by the empty catch below. It stops only the
        // rest of that document, and whatever the document already added to the sets stays.
        for (String policyDocument : policyDocuments) {
            try {
                // Parse the policy document
                JsonNode rootNode = mapper.readTree(policyDocument);
                // path() returns a missing node rather than null, so a document without Statement
                // becomes one statement with no Action or Resource and contributes nothing.
                JsonNode statementsNode = rootNode.path("Statement");

                List<JsonNode> statements;

                // Handle "Statement" as either an array or a single object
                if (statementsNode.isArray()) {
                    statements = new ArrayList<>();
                    statementsNode.forEach(statements::add);
                } else {
                    // Single statement case
                    statements = Collections.singletonList(statementsNode);
                }

                for (JsonNode statement : statements) {

                    // Extract actions from the statement
                    JsonNode actionsNode = statement.path("Action");

                    // Action may be a string or an array; any other type, or an absent key, gives
                    // an empty list.
                    List<String> actions = new ArrayList<>();
                    if (actionsNode.isArray()) {
                        for (JsonNode actionNode : actionsNode) {
                            actions.add(actionNode.asText());
                        }
                    } else if (actionsNode.isTextual()) {
                        actions.add(actionsNode.asText());
                    }

                    // Process each action
                    for (String action : actions) {

                        // Every action string is counted, even one from which no service can be
                        // derived.
                        uniqueActions.add(action);
                        List<String> services = new ArrayList<>();
                        String service = null;

                        // Extract service and actions
                        String[] parts = action.split(":");

                        // "*" alone means every service. "s3:GetObject" splits into exactly two
                        // parts and gives "s3". Text with no colon, or with more than one colon,
                        // leaves service null and adds no service.
                        if ("*".equals(action)) {
                            service = "*";
                        } else if (parts.length == 2) {
                            // Extract service and actions
                            service = parts[0];
                        }

                        if (service != null) {
                            // A service part with "*" becomes a SQL LIKE pattern: "*" becomes "%",
                            // matching all prefixes configured for this auth id, and "ec2*"
                            // becomes "ec2%". Matching rows add their service_name values, not the
                            // prefix, while a plain prefix such as "s3" is added as is.
                            if (service.contains("*")) {

                                // Prepare the query clause for prefixes; the pattern is passed as a bound parameter
                                queryServicesByPrefix(services, aws_auth_id, service.replace("*", "%"));

                            } else
                                services.add(service);
                        }

                        uniqueServices.addAll(services);
                    }

                    // Extract resources from the statement
                    JsonNode resourcesNode = statement.path("Resource");

                    // Resource is read the same way as Action, and its strings are counted
                    // verbatim, wildcards included.
                    List<String> resources = new ArrayList<>();
                    if (resourcesNode.isArray()) {
                        for (JsonNode resourceNode : resourcesNode) {
                            resources.add(resourceNode.asText());
                        }
                    } else if (resourcesNode.isTextual()) {
                        resources.add(resourcesNode.asText());
                    }
                    uniqueResources.addAll(resources);
                }
            } catch (Exception e) {
            }
        }

        // Prepare the result JSON object
        ObjectNode result = mapper.createObjectNode();
        // Counts equal the sizes of the lists set below; HashSet order is unspecified, so list
        // order can differ between calls.
        result.put("unique_services_count", uniqueServices.size());
        result.put("unique_actions_count", uniqueActions.size());
        result.put("unique_resources_count", uniqueResources.size());

        // Include detailed lists
        result.set("unique_services", mapper.valueToTree(uniqueServices));
        result.set("unique_actions", mapper.valueToTree(uniqueActions));
        result.set("unique_resources", mapper.valueToTree(uniqueResources));

        return result;
    }

    /**
     * Appends to the caller's list rather than returning one. The LIKE pattern is bound to
     * service_prefix and the auth id to aws_auth_uid, so only service data linked through that
     * auth's policy editor configuration matches. Any failure, including getting the connection,
     * is rethrown wrapped in a checked Exception.
     */
    private static void queryServicesByPrefix(List<String> result, Long aws_auth_id, String prefixPattern) throws Exception {
        String query = "SELECT casd.service_name, casd.service_prefix FROM ciem_aws_policy_editor_configuration capec INNER JOIN ciem_aws_service_data casd ON capec.uid = casd.aws_pec_uid WHERE casd.service_prefix LIKE ? AND capec.aws_auth_uid = ?";
        // Try-with-resources closes the statement and the connection on both normal and failing
        // exits.
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement(query)) {
            ps.setString(1, prefixPattern);
            ps.setLong(2, aws_auth_id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getString("service_name"));
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Helper method to query service data from the database
     */
    public static List<String> queryServiceDataFromDatabase(List<String> result, String query,
                                                            String service_name, String service_prefix) throws Exception {
        // Runs the query text exactly as given through RelationalAPI. For each row it appends to
        // result the value of the column named by service_name. The same list is returned, so it
        // accumulates across calls that share it.
        RelationalAPI relAPI = RelationalAPI.getInstance();
        try (Connection conn = relAPI.getConnection()) {
            DataSet dataSet = relAPI.executeQuery(query, conn);
            while (dataSet.next()) {
                   String resultName = dataSet.getAsString(service_name);
                   result.add(resultName);
               }
            dataSet.close();
            return result;

        }catch (Exception e) {
            // Failures are rethrown wrapped, with the original exception as cause.
            throw new Exception(e);
        }
    }
}
