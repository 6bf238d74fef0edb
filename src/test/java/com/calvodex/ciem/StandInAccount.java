package com.calvodex.ciem;

import host.CIEMServer;
import org.json.JSONObject;

/** The AWS stand-in's account: onboarded through the program, and changed by tests that put it back. */
public final class StandInAccount {
    static final String ACCESS_KEY = "AKIACIEMSTANDIN00001";
    static final String SECRET_KEY = "ciemStandInSecretKey0000000000000000000";

    private StandInAccount() {
    }

    /** The account the running AWS stand-in holds. */
    public static JSONObject held() throws Exception {
        TestServer.base();
        return CIEMServer.aws.account;
    }

    public static JSONObject snapshot() throws Exception {
        return new JSONObject(held().toString());
    }

    public static void restore(JSONObject snapshot) throws Exception {
        JSONObject held = held();
        synchronized (CIEMServer.aws) {
            for (String key : snapshot.keySet()) {
                held.put(key, snapshot.get(key));
            }
        }
    }

    /** An empty database with the risk catalogue the start seeds. */
    public static void emptyDatabase() throws Exception {
        TestDatabase.reset();
        new CIEMServiceStarter().start();
    }

    /** Onboards the stand-in's account under the name, as the account form posts it. */
    public static JSONObject save(String name) throws Exception {
        return configure("save", name, SECRET_KEY, null, "7");
    }

    static JSONObject configure(String type, String name, String secretKey, String authId, String syncData) throws Exception {
        return TestServer.post("/ciem/AWSAccountsManualConfigure", "type", type, "authId", String.valueOf(authId), "access_key", ACCESS_KEY,
                "secret_key", secretKey, "accountname", name, "accountId", "123456789012", "syncData", syncData, "awsCloudTrial", "ciem-trail",
                "athenaWorkGroup", "primary", "queryLocation", "s3://ciem-athena-results/athena", "selectedRegion", "us-east-1",
                "multiSelectRegion", "us-east-1,us-west-2", "userInput", "all", "userGroupInput", "all", "roleInput", "all");
    }

    /** A user for the held account's users, with no policies, groups, password or keys. */
    static JSONObject user(String name, String id) {
        return new JSONObject().put("name", name).put("id", id).put("path", "/").put("created", 1).put("groups", new org.json.JSONArray())
                .put("inline", new JSONObject()).put("attached", new org.json.JSONArray()).put("mfa", false).put("accessKeys", new org.json.JSONArray());
    }
}
