package com.calvodex.ciem.aws.general;

import java.util.Map;

/**
 * Maps a CloudTrail event name to the IAM action of its service, as the policy editor catalogue
 * spells it.
 */
public class AWSServiceMatcher {

    /**
     * Matches regardless of case, and without the API version some event names end with (for
     * example ListFunctions20150331). Returns null when the service or the action is not in the
     * catalogue.
     */
    public static String getClosestMatchingAction(String service, String eventName) {
        if (service == null || eventName == null) {
            return null;
        }
        Map<String, String> actions = AWSPolicyEditorConfiguration.getActions(service);
        if (actions == null) {
            return null;
        }
        String action = actions.get(eventName.toLowerCase());
        return action != null ? action : actions.get(eventName.replaceAll("\\d{8}(v\\d+)?$", "").toLowerCase());
    }
}
