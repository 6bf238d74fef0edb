package com.calvodex.ciem.aws.general;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ciem.pmp.PMPCIEMConnector;
import com.calvodex.ciem.util.CIEMLookupUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pulls the AWS policy editor configuration (every service with its IAM prefix and actions) for an
 * account into CIEM_AWS_POLICY_EDITOR_CONFIGURATION, CIEM_AWS_SERVICE_DATA and CIEM_AWS_ACTIONS, and
 * keeps in memory the actions of each prefix that AWSServiceMatcher looks up.
 */
public class AWSPolicyEditorConfiguration {

    private static Logger logger = Logger.getLogger(AWSPolicyEditorConfiguration.class.getName());
    private static final String POLICY_EDITOR_CONFIG_URL = "https://awspolicygen.s3.amazonaws.com/js/policies.js";
    /** Lower-case prefix → lower-case action → the action as the catalogue spells it. */
    private static volatile Map<String, Map<String, String>> actionsByPrefix = new HashMap<>();
    Long userId;
    Long awsAuthUid;

    public AWSPolicyEditorConfiguration(Long userId, Long awsAuthUid) {
        this.userId = userId;
        this.awsAuthUid = awsAuthUid;
    }

    /**
     * Loads the stored actions of every prefix. It runs in AWSAPIUtils' static block, so a failure
     * is only logged and the catalogue stays as it was.
     */
    public static void init() {
        Map<String, Map<String, String>> catalogue = new HashMap<>();
        RelationalAPI relapi = RelationalAPI.getInstance();
        try (Connection conn = relapi.getConnection();
             DataSet dataSet = relapi.executeQuery("SELECT DISTINCT casd.service_prefix, ca.action_name FROM ciem_aws_service_data casd JOIN ciem_aws_actions ca ON casd.uid = ca.aws_service_data_uid", conn)) {
            while (dataSet.next()) {
                String action = dataSet.getAsString(2);
                catalogue.computeIfAbsent(dataSet.getAsString(1).toLowerCase(), k -> new HashMap<>()).put(action.toLowerCase(), action);
            }
            actionsByPrefix = catalogue;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while loading the AWS actions catalogue", e);
        }
    }

    static Map<String, String> getActions(String servicePrefix) {
        return actionsByPrefix.get(servicePrefix.toLowerCase());
    }

    /**
     * The file is a JavaScript assignment of one JSON object whose serviceMap holds each service's
     * StringPrefix and Actions. Failures are logged and the stored configuration is kept.
     */
    public void pullPolicyEditorConfig() {
        try {
            String text;
            try (InputStream in = PMPCIEMConnector.pmpciemaccess.getHTTPSURLConnection(new URL(POLICY_EDITOR_CONFIG_URL)).getInputStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JSONObject serviceMap = new JSONObject(text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1)).getJSONObject("serviceMap");
            DataObject dobj = CIEMLookupUtil.getNewDO();
            Row config = new Row("CIEM_AWS_POLICY_EDITOR_CONFIGURATION");
            config.set("AWS_AUTH_UID", awsAuthUid);
            dobj.addRow(config);
            for (String serviceName : serviceMap.keySet()) {
                JSONObject service = serviceMap.getJSONObject(serviceName);
                Row serviceRow = new Row("CIEM_AWS_SERVICE_DATA");
                serviceRow.set("AWS_PEC_UID", config.get("UID"));
                serviceRow.set("SERVICE_NAME", serviceName);
                serviceRow.set("SERVICE_PREFIX", service.getString("StringPrefix"));
                dobj.addRow(serviceRow);
                JSONArray actions = service.optJSONArray("Actions");
                for (int i = 0; actions != null && i < actions.length(); i++) {
                    Row action = new Row("CIEM_AWS_ACTIONS");
                    action.set("AWS_SERVICE_DATA_UID", serviceRow.get("UID"));
                    action.set("ACTION_NAME", actions.getString(i));
                    dobj.addRow(action);
                }
            }
            // The account's earlier configuration goes with its services and actions.
            AWSDBUtils.deleteDetailsFromDB(awsAuthUid, "AWS_AUTH_UID", "CIEM_AWS_POLICY_EDITOR_CONFIGURATION");
            CIEMLookupUtil.updateDO(dobj);
            init();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while pulling the policy editor configuration of account " + awsAuthUid, e);
        }
    }
}
