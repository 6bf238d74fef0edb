/*
 * Checks the program's read-only HTTP endpoints against one account that is saved once before all
 * tests, covering dashboards, entity lists, per-entity views, risk counts, account-name checks and
 * the edit form. Each request goes through TestServer, which starts the server on first use. Most
 * replies pass through payload, which asserts status true and parses the message text as a JSON
 * array, and names then takes one key from each row for list or set comparisons. No reset runs
 * between tests, so every test reads the state that onboard leaves.
 */
package com.calvodex.ciem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The read-only views over the AWS stand-in's account, onboarded once (account and auth UID 1). */
class ViewsTest {

    /**
     * Runs once for the class. The account saved here is the only one after
     * StandInAccount.emptyDatabase, and the fixed authid and uid of 1 used below depend on that.
     */
    @BeforeAll
    static void onboard() throws Exception {
        StandInAccount.emptyDatabase();
        StandInAccount.save("prod");
    }

    /** The reply's message, which carries the payload as JSON text. */
    private static JSONArray payload(JSONObject reply) {
        // The whole reply is the failure message, so a status of false shows the server's text
        // before any parsing is tried.
        assertTrue(reply.getBoolean("status"), reply.toString());
        // The message is a string that holds JSON, so it is parsed a second time; a message that
        // is not an array throws here.
        return new JSONArray(reply.getString("message"));
    }

    /**
     * Values go through toString, so numeric ids come back as text, e.g. riskUid 1 becomes "1".
     * That is why the expected lists below use strings.
     */
    private static List<String> names(JSONArray rows, String key) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            names.add(rows.getJSONObject(i).get(key).toString());
        }
        return names;
    }

    /**
     * rowId is the entity's UID within its type. In the user list ciem-scanner is 1 and alice is
     * 2, so temp(..., "users", 2) is alice, "usergroups" 2 is deployers and "roles" 2 is
     * data-reader.
     */
    private static JSONArray temp(String tempName, String entityName, int rowId) throws Exception {
        return payload(TestServer.post("/ciem/api/getTempDetails", "authid", "1", "rowId", String.valueOf(rowId), "tempName", tempName, "entityName", entityName));
    }

    @Test
    void mainDashBoardSummarisesTheAccount() throws Exception {
        // The reply array has one element, which holds both the per-account result rows and the
        // entityTableData ranking.
        JSONObject main = payload(TestServer.get("/ciem/api/getMainDashBoard?type=aws")).getJSONObject(0);
        JSONObject account = main.getJSONArray("result").getJSONObject(0);
        assertEquals("prod", account.getString("accountname"));
        // total is 9, the same 4 users + 2 groups + 3 roles that entitiesChart reports in the next
        // test.
        assertEquals(9, account.getInt("total"));
        assertEquals(7, account.getInt("riskTotal"));
        assertEquals("completed", account.getString("sync_status"));
        // Sorted by the sum of their risks' weights: bob and alice 10, ci-deployer 9, deployers 6, data-reader 3.
        List<String> top = names(main.getJSONArray("entityTableData"), "entityName");
        // bob and alice tie at 10, so their order is not fixed and they are compared as a set; the
        // three after them are compared in order.
        assertEquals(Set.of("bob", "alice"), Set.copyOf(top.subList(0, 2)));
        assertEquals(List.of("ci-deployer", "deployers", "data-reader"), top.subList(2, 5));
        assertTrue(main.getString("excessivePermissionsData").contains("Excessive Permissions"));
        // These are substring checks on chart text, so the exact formatting matters: ["prod",13]
        // must appear with no spaces.
        assertTrue(main.getString("topRemediatedData").contains("[\"prod\",13]"));
    }

    @Test
    void dashBoardShowsEntitiesRisksAndRecentActivity() throws Exception {
        JSONObject board = payload(TestServer.get("/ciem/api/getDashBoard?authid=1")).getJSONObject(0);
        // The counts sum to 9, matching total in the main dashboard.
        assertTrue(board.getString("entitiesChart").contains("[[[\"Users\",4],[\"User Groups\",2],[\"Roles\",3]]]"));
        assertTrue(board.getString("overAllExposureChart").contains("[\"Critical\",4]"));
        assertTrue(board.getJSONObject("recentActivityData").getString("htmlBuilder").contains("Account Added by <b>admin</b>"));
        assertEquals(7, board.getJSONArray("entityTableData").length());
    }

    @Test
    void dashBoardTilesListTheirRisksEntities() throws Exception {
        // tileId 1 to 4 picks tables[tile - 1]. Each expected entry is a space-separated list that
        // is split into a set, so row order is ignored.
        String[] tables = {"excessiveTable", "mfaTable", "shadowTable", "entitiesNotInSyncTable"};
        String[] entities = {"ci-deployer alice data-reader bob", "alice", "ci-deployer deployers bob", "ciem-scanner bob legacy-app"};
        for (int tile = 1; tile <= 4; tile++) {
            JSONArray rows = payload(TestServer.get("/ciem/api/getDashBoardTile?authid=1&tileId=" + tile)).getJSONObject(0).getJSONArray(tables[tile - 1]);
            assertEquals(Set.of(entities[tile - 1].split(" ")), Set.copyOf(names(rows, "entityName")), tables[tile - 1]);
        }
    }

    @Test
    void entityListsCarryTheSyncedEntities() throws Exception {
        // Users come back in UID order, 1 to 4, matching getEntity_id's [1,2,3,4] below, so index
        // 1 is alice.
        JSONArray users = payload(TestServer.get("/ciem/api/getUser?authid=1"));
        assertEquals(List.of("ciem-scanner", "alice", "bob", "carol"), names(users, "userName"));
        JSONObject aliceGroup = users.getJSONObject(1).getJSONArray("awsUserGroupDetails").getJSONObject(0);
        assertEquals("AGPADEVELOPERS000001", aliceGroup.getString("groupId"));
        assertEquals("arn:aws:iam::123456789012:group/developers", aliceGroup.getString("gArn"));
        JSONArray groups = payload(TestServer.get("/ciem/api/getGroup?authid=1"));
        assertEquals(List.of("developers", "deployers"), names(groups, "groupName"));
        // Group 2, deployers, has bob as its first member, which the details view of usergroups 2
        // also shows.
        assertEquals("bob", groups.getJSONObject(1).getJSONArray("awsUserDetails").getJSONObject(0).getString("userName"));
        assertEquals(List.of("ci-deployer", "data-reader", "legacy-app"), names(payload(TestServer.get("/ciem/api/getRole?authid=1")), "roleName"));
        assertEquals(List.of("DataReadPolicy", "AmazonS3ReadOnlyAccess"), names(payload(TestServer.get("/ciem/api/getPolicie?authid=1")), "policyName"));
        // These replies skip payload: the message is compared as raw text rather than parsed.
        assertEquals("[1,2,3,4]", TestServer.get("/ciem/api/getEntity_id?authid=1&entityName=users").getString("message"));
        assertEquals("[1,2]", TestServer.get("/ciem/api/getEntity_id?authid=1&entityName=usergroups").getString("message"));
        assertEquals("[1,2,3]", TestServer.get("/ciem/api/getEntity_id?authid=1&entityName=roles").getString("message"));
    }

    @Test
    void platformAnswersNothingAsWritten() throws Exception {
        // The message is expected to be the four-letter text "null" while status stays true.
        JSONObject reply = TestServer.get("/ciem/api/getPlatform?authid=1");
        assertEquals("null", reply.getString("message"));
        assertTrue(reply.getBoolean("status"));
    }

    @Test
    void accessMapShowsUsedActionsFromCloudTrail() throws Exception {
        // Root is the entity (alice), its children are her policies, and alice-work comes first.
        JSONObject alice = temp("accessmap", "users", 2).getJSONObject(0);
        assertEquals("alice", alice.getString("name"));
        JSONObject work = alice.getJSONArray("children").getJSONObject(0);
        assertEquals("alice-work", work.getString("name"));
        String graph = work.toString();
        // Each contains check looks at the whole graph text, so these lines prove only that the
        // count and the action each occur somewhere, not that they belong together.
        assertTrue(graph.contains("\"activity\":4") && graph.contains("\"name\":\"PutObject\""), graph);
        assertTrue(graph.contains("\"activity\":3") && graph.contains("\"name\":\"DescribeInstances\""), graph);
        // The JSON pointer reaches the first child of alice-work's first child, which must be
        // PutObject and marked used.
        JSONObject putObject = (JSONObject) work.query("/children/0/children/0");
        assertEquals("PutObject", putObject.getString("name"));
        assertTrue(putObject.getBoolean("used"), graph);
        assertEquals("deployers", temp("accessmap", "usergroups", 2).getJSONObject(0).getString("name"));
        // For a role the root is its trust principal, "Service: ec2", not the role name.
        JSONObject trust = temp("accessmap", "roles", 2).getJSONObject(0);
        assertEquals("Service: ec2", trust.getString("name"));
        assertTrue(trust.toString().contains("\"activity\":5"));
    }

    @Test
    void remediationViewListsTheEntitysActiveRisks() throws Exception {
        JSONArray alice = temp("remediation", "users", 2).getJSONObject(0).getJSONArray("Riskdata");
        // Alice's active risks are 1, 2, 3 and 5; risk 4 exists in the account (see
        // activeRisksAreCountedPerRisk) but is not hers.
        assertEquals(List.of("1", "2", "3", "5"), names(alice, "riskUid"));
        assertEquals("Stand-in AI", alice.getJSONObject(0).getString("AIDISPLAYNAME"));
        JSONObject deployers = temp("remediation", "usergroups", 2).getJSONObject(0).getJSONArray("Riskdata").getJSONObject(0);
        // Admin actions come back as one string joined by '$'.
        assertEquals("iam:PassRole$ec2:RunInstances", deployers.getString("ADMIN_ACTIONS"));
        JSONObject dataReader = temp("remediation", "roles", 2).getJSONObject(0).getJSONArray("Riskdata").getJSONObject(0);
        // The suggested policy names a single S3 object ARN.
        assertTrue(dataReader.getString("NEW_POLICY_DOCUMENT").contains("arn:aws:s3:::ciem-data/reports/day.csv"));
    }

    @Test
    void detailsShowPoliciesAndMembers() throws Exception {
        JSONObject alice = temp("details", "users", 2).getJSONObject(0);
        assertEquals("alice-work", alice.getJSONArray("inlinePolicy").getJSONObject(0).getString("policyName"));
        // The key spelling attachedUserGroupPolciy is as the server sends it.
        assertEquals("AmazonS3ReadOnlyAccess", alice.getJSONArray("usersGroupPolicy").getJSONObject(0).getJSONArray("attachedUserGroupPolciy").getJSONObject(0).getString("policyName"));
        assertEquals("bob", temp("details", "usergroups", 2).getJSONObject(0).getJSONArray("userList").getJSONObject(0).getString("name"));
        assertEquals("DataReadPolicy", temp("details", "roles", 2).getJSONObject(0).getJSONArray("awsManagePolicy").getJSONObject(0).getString("policyName"));
        assertTrue(temp("details", "policies", 1).getJSONObject(0).getJSONArray("awsManagePolicy").getJSONObject(0).getString("document").contains("dynamodb:GetItem"));
    }

    @Test
    void historyIsEmptyBeforeAnyFixAndUnknownViewsAreRefused() throws Exception {
        for (String entity : new String[]{"users", "usergroups", "roles"}) {
            // History of each entity type is an empty array on a freshly onboarded account.
            assertEquals(0, temp("history", entity, 2).length());
        }
        // "graph" is none of accessmap, remediation, details or history, so the refusal is posted
        // directly; payload would fail on its status of false.
        JSONObject unknown = TestServer.post("/ciem/api/getTempDetails", "authid", "1", "rowId", "2", "tempName", "graph", "entityName", "users");
        assertEquals("Invalid data", unknown.getString("message"));
        assertFalse(unknown.getBoolean("status"));
    }

    @Test
    void menuDetailsShowTheEntity() throws Exception {
        JSONObject alice = payload(TestServer.post("/ciem/api/getMenuTempDetails", "authid", "1", "rowId", "2", "entityName", "users")).getJSONObject(0);
        assertEquals("alice", alice.getString("USERNAME"));
        assertEquals("N/A", alice.getString("CONSOLE_ACCESS"));
        JSONObject role = payload(TestServer.post("/ciem/api/getMenuTempDetails", "authid", "1", "rowId", "3", "entityName", "roles")).getJSONObject(0);
        assertEquals("arn:aws:iam::123456789012:role/legacy-app", role.getString("ARN"));
    }

    @Test
    void activeRisksAreCountedPerRisk() throws Exception {
        JSONArray risks = payload(TestServer.post("/ciem/api/getActiveRisk", "authid", "1"));
        // Ten risk ids, with 7 absent. Index 4 is risk 5, which covers users 2 and 3 (alice and
        // bob); both are in the excessive tile's table.
        assertEquals(List.of("1", "2", "3", "4", "5", "6", "8", "9", "10", "11"), names(risks, "riskId"));
        JSONObject excessiveUsers = risks.getJSONObject(4);
        assertEquals("[2,3]", excessiveUsers.getJSONArray("entityUID").toString());
        assertEquals("Users", excessiveUsers.getString("entity"));
        // Risk 9 filtered to entity type ROLE gives role UIDs 1 and 2, ci-deployer and
        // data-reader.
        JSONObject ids = payload(TestServer.post("/ciem/api/getActiveRiskEntityID", "authid", "1", "riskFilterValue", "9", "entityName", "ROLE")).getJSONObject(0);
        assertEquals("[1,2]", ids.getJSONArray("entityUID").toString());
    }

    @Test
    void accountNameAndIdUniqueness() throws Exception {
        JSONObject fresh = TestServer.post("/ciem/api/isAccntnameUnique", "accountname", "staging", "accountId", "210987654321");
        // A name and an id that are both unused give neither key in the reply.
        assertFalse(fresh.has("isAccountNameUnique") || fresh.has("isAccountIdUnique"));
        assertEquals("true", TestServer.post("/ciem/api/isAccntnameUnique", "accountname", "prod", "accountId", "210987654321").getString("isAccountNameUnique"));
        assertEquals("true", TestServer.post("/ciem/api/isAccntnameUnique", "accountname", "staging", "accountId", "123456789012").getString("isAccountIdUnique"));
    }

    @Test
    void editFormAndSyncStateReadBackTheStoredAccount() throws Exception {
        // Reads back the account with uid 1. Regions come back as one comma-joined string, e.g.
        // "us-east-1,us-west-2".
        JSONObject account = payload(TestServer.post("/ciem/api/editcloudaccount", "uid", "1")).getJSONObject(0);
        assertEquals("123456789012", account.getString("accountId"));
        assertEquals(StandInAccount.ACCESS_KEY, account.getString("accesskey"));
        assertEquals("s3://ciem-athena-results/athena", account.getString("queryLocation"));
        assertEquals("us-east-1,us-west-2", account.getString("multiSelectRegion"));
        assertTrue(TestServer.post("/ciem/api/ifSync", "uid", "1").getBoolean("status"));
    }
}
