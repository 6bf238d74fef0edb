/* Stand-in for the host's AI connector type. Its defaults answer as when no AI provider is set up. */
package com.calvodex.pamai.connector;

import org.json.JSONObject;

public interface PAMAIAccessInterface {
    /** The active AI's name and display name. */
    default String[] getActiveAIInfo() {
        return new String[]{null, null};
    }

    default JSONObject generateAIResponse(JSONObject input) {
        return new JSONObject();
    }

    default boolean isAIEnabledFeature(String feature) {
        return false;
    }

    default String getPromptTemplate(String name) {
        return null;
    }
}
