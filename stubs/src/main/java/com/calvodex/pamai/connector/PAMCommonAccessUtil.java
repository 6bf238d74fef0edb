/* Stand-in for the host's AI provider access. */
package com.calvodex.pamai.connector;

public class PAMCommonAccessUtil implements PAMAIAccessInterface {
    private static final PAMCommonAccessUtil INSTANCE = new PAMCommonAccessUtil();

    public static PAMCommonAccessUtil getInstance() {
        return INSTANCE;
    }
}
