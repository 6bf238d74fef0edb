/* Stand-in for the host's AI provider. It names itself "standin" ("Stand-in AI"); its features are on
   while the setting ciem.ai.enabled is (on by default); its prompt templates take the two texts the
   module fills in; and it answers a prompt with what it reads in it: the IAM actions the prompt names. */
package com.calvodex.pamai.connector;

import org.json.JSONObject;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PAMCommonAccessUtil implements PAMAIAccessInterface {
    private static final PAMCommonAccessUtil INSTANCE = new PAMCommonAccessUtil();
    private static final Pattern ACTION = Pattern.compile("\"([a-z0-9-]+:[A-Za-z0-9*]+)\"");

    public static PAMCommonAccessUtil getInstance() {
        return INSTANCE;
    }

    @Override
    public String[] getActiveAIInfo() {
        return new String[]{"standin", "Stand-in AI"};
    }

    @Override
    public boolean isAIEnabledFeature(String feature) {
        return Boolean.parseBoolean(System.getProperty("ciem.ai.enabled", "true"));
    }

    @Override
    public String getPromptTemplate(String name) {
        return "CIEM_POLICY_SUMMARY".equals(name)
                ? "Summarise the change from the current IAM policy %s to the new policy %s."
                : "Suggest a least-privilege IAM policy to replace %s, given the actions used: %s";
    }

    @Override
    public JSONObject generateAIResponse(JSONObject input) {
        Set<String> actions = new TreeSet<>();
        Matcher matcher = ACTION.matcher(input.getString("INPUTPROMPT"));
        while (matcher.find()) {
            actions.add(matcher.group(1));
        }
        JSONObject answer = new JSONObject();
        answer.put("response", actions.isEmpty() ? "The prompt names no IAM action." : "The prompt names these IAM actions: " + String.join(", ", actions) + ".");
        answer.put("actions", actions);
        return answer;
    }
}
