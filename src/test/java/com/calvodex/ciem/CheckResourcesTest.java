/*
 * Tests the onboarding account check (checkResources) and the internet check against the account
 * described in stubs/aws-account.json. check keeps every request field fixed except the key,
 * account id, workgroup and query location, so each call varies one of those and shows which check
 * answers. The tests need no database set-up.
 */
package com.calvodex.ciem;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The account check of onboarding, against the AWS stand-in's account (stubs/aws-account.json). */
class CheckResourcesTest {

    /**
     * The trail, the regions and the account name never change here; only the access key and the
     * three values after it vary between calls.
     */
    private static JSONObject check(String accessKey, String accountId, String workgroup, String queryLocation) throws Exception {
        return TestServer.post("/ciem/api/checkResources", "access_key", accessKey, "secret_key", StandInAccount.SECRET_KEY, "accountId", accountId,
                "awsCloudTrial", "ciem-trail", "athenaWorkGroup", workgroup, "queryLocation", queryLocation,
                "selectedRegion", "us-east-1", "multiSelectRegion", "us-east-1", "accountname", "prod");
    }

    @Test
    void internetCheckReachesTheAwsStandIn() throws Exception {
        JSONObject reply = TestServer.get("/ciem/api/isInternetAccessible");
        assertTrue(reply.getBoolean("status"));
        // On success the message is empty, not missing.
        assertEquals("", reply.getString("message"));
    }

    @Test
    void standInAccountPassesEveryCheck() throws Exception {
        JSONObject reply = check(StandInAccount.ACCESS_KEY, "123456789012", "primary", "s3://ciem-athena-results/athena");
        assertTrue(reply.getBoolean("status"));
        assertEquals("Success", reply.getString("message"));
        assertEquals("123456789012", reply.getString("AWS Account ID"));
        assertEquals("primary", reply.getString("Athena Workgroup"));
        assertEquals("ciem-trail", reply.getString("CloudTrail"));
        assertEquals("ciem-athena-results/athena", reply.getString("S3 Query Result Location"));
    }

    @Test
    void eachFailingCheckStopsWithItsMessage() throws Exception {
        assertEquals("Wrong Account ID", check(StandInAccount.ACCESS_KEY, "999999999999", "primary", "s3://ciem-athena-results/athena").getString("message"));
        JSONObject workgroup = check(StandInAccount.ACCESS_KEY, "123456789012", "reports", "s3://ciem-athena-results/athena");
        // A failing workgroup reply has no CloudTrail entry, so the trail check is not reached
        // once an earlier check fails.
        assertEquals("Athena Workgroup not found: WorkGroup reports is not found.", workgroup.getString("message"));
        assertFalse(workgroup.has("CloudTrail"));
        assertEquals("S3 prefix not found or empty: ciem-empty-results/athena",
                check(StandInAccount.ACCESS_KEY, "123456789012", "primary", "s3://ciem-empty-results/athena").getString("message"));
        // An unknown access key fails with status false and the key message, while the account id
        // and locations stay valid.
        JSONObject keys = check("AKIAUNKNOWN000000000", "123456789012", "primary", "s3://ciem-athena-results/athena");
        assertEquals("The access key or secret key is not valid.", keys.getString("message"));
        assertFalse(keys.getBoolean("status"));
    }
}
