/*
 * Tests the web API's remediation, revert, row delete, account delete, pause/resume and AI
 * endpoints against an account saved as "prod" before each test. The checks read the IAM changes
 * from StandInAccount's held data, the risk rows, the history and the dashboard's recent activity.
 * Every test starts from an emptied database and restores the held account afterwards, so the
 * users, groups and inline policies one test changes do not reach the next. fix sends the
 * parameter set shared by remediationFix and revertFix, and the other helpers read rows and API
 * replies.
 */
package com.calvodex.ciem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.ciem.util.CIEMLookupUtil;
import host.TaskScheduler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The changes the web API makes to an onboarded account and to the AWS stand-in, with their audit trail. */
class ChangesTest {
    /**
     * The held account as it was before this test's onboarding, for restoring once the test has
     * run.
     */
    private JSONObject standIn;

    /**
     * The snapshot is taken before save, so the restore also undoes anything onboarding or the
     * test does to the held data.
     */
    @BeforeEach
    void onboard() throws Exception {
        StandInAccount.emptyDatabase();
        standIn = StandInAccount.snapshot();
        StandInAccount.save("prod");
    }

    /**
     * Runs even when a test fails, so a removed user or an added deny policy never leaks into
     * later tests.
     */
    @AfterEach
    void putTheStandInBack() throws Exception {
        StandInAccount.restore(standIn);
    }

    /**
     * Linear search of one held list ("users", "groups" or "roles") by its "name" field. It
     * returns null when the name is absent, so a caller that chains getJSONObject on the result
     * would fail there.
     */
    private static JSONObject held(String list, String name) throws Exception {
        for (Object entity : StandInAccount.held().getJSONArray(list)) {
            if (((JSONObject) entity).getString("name").equals(name)) {
                return (JSONObject) entity;
            }
        }
        return null;
    }

    /**
     * Finds the row with both this entity name and this risk number. The same helper reads
     * CIEM_AWS_RISK_ACTIVE and CIEM_AWS_RISK_RESOLVED, and a fix links the two tables.
     */
    private static Row risk(String table, String entityName, long riskUid) throws Exception {
        return CIEMLookupUtil.getObjects(table, new Criteria(Column.getColumn(table, "ENTITY_NAME"), entityName, 0)
                .and(new Criteria(Column.getColumn(table, "RISK_UID"), riskUid, 0))).getRow(table);
    }

    /**
     * Callers pass the entity type as entityName and the entity's row number as rowId, for example
     * ("roles", 2) for data-reader. The tests read index 0 as the latest entry.
     */
    private static JSONArray history(String entityName, int rowId) throws Exception {
        return new JSONArray(TestServer.post("/ciem/api/getTempDetails", "authid", "1", "rowId", String.valueOf(rowId), "tempName", "history",
                "entityName", entityName).getString("message"));
    }

    /**
     * The reply's message is itself a JSON array as text, and its first element holds the
     * dashboard data.
     */
    private static JSONObject dashBoard() throws Exception {
        return new JSONArray(TestServer.get("/ciem/api/getDashBoard?authid=1").getString("message")).getJSONObject(0);
    }

    private static String recentActivity() throws Exception {
        return dashBoard().getJSONObject("recentActivityData").getString("htmlBuilder");
    }

    /**
     * The row supplies ENTITY_UID, RISK_UID and UID. uidName is the name of the reason parameter
     * (remfixReason or revertfixReason), and the reason sent is always "tested". The parameter
     * here is authId, unlike the authid the other endpoints take.
     */
    private static JSONObject fix(String operation, String uidName, Row row, String entityType, String entityName) throws Exception {
        return TestServer.post("/ciem/api/" + operation, "entityUid", row.get("ENTITY_UID").toString(), "riskUid", row.get("RISK_UID").toString(),
                "uid", row.get("UID").toString(), "authId", "1", "entityName", entityName, "entityType", entityType, "accountName", "prod",
                uidName, "tested");
    }

    @Test
    void excessivePrivilegesFixPutsTheUsedActionsAndRevertPutsThePoliciesBack() throws Exception {
        // Risk 9 on data-reader is the one its history reports as Excessive Permission once fixed.
        Row active = risk("CIEM_AWS_RISK_ACTIVE", "data-reader", 9);
        assertTrue(fix("remediationFix", "remfixReason", active, "roles", "data-reader").getBoolean("status"));
        JSONObject role = held("roles", "data-reader");
        // The fix detaches every managed policy and writes one inline policy from the used
        // actions. It must name the exact object ARN that was read and leave out the unused
        // dynamodb actions.
        assertEquals(0, role.getJSONArray("attached").length());
        String fixPolicy = role.getJSONObject("inline").getString("pam360_ciem_role_policy");
        assertTrue(fixPolicy.contains("s3:GetObject") && fixPolicy.contains("arn:aws:s3:::ciem-data/reports/day.csv") && !fixPolicy.contains("dynamodb"), fixPolicy);
        // A fixed risk keeps its active row, with STATUS false, rather than deleting it.
        assertEquals(false, risk("CIEM_AWS_RISK_ACTIVE", "data-reader", 9).get("STATUS"));
        JSONObject resolved = history("roles", 2).getJSONObject(0);
        assertEquals("Excessive Permission", resolved.getString("RISK_TYPE"));

        // A revert is addressed by the RESOLVED row of the same risk, not the active one.
        assertTrue(fix("revertFix", "revertfixReason", risk("CIEM_AWS_RISK_RESOLVED", "data-reader", 9), "roles", "data-reader").getBoolean("status"));
        // The same role object is checked again: DataReadPolicy is attached again and the fix's
        // inline policy is gone.
        assertEquals(List.of("arn:aws:iam::123456789012:policy/DataReadPolicy"), role.getJSONArray("attached").toList());
        assertEquals(0, role.getJSONObject("inline").length());
        assertEquals(true, risk("CIEM_AWS_RISK_ACTIVE", "data-reader", 9).get("STATUS"));
        assertEquals("REVERT", history("roles", 2).getJSONObject(0).getString("RISK_TYPE"));
        String activity = recentActivity();
        assertTrue(activity.contains("Remediated for <b>data-reader</b>") && activity.contains("Permissions Reverted for <b>data-reader</b>"), activity);

        // Fixing alice's risk 5 must take epu-risk off her row in the dashboard's entity table.
        // Any other row may still list it.
        assertTrue(fix("remediationFix", "remfixReason", risk("CIEM_AWS_RISK_ACTIVE", "alice", 5), "users", "alice").getBoolean("status"));
        for (Object row : dashBoard().getJSONArray("entityTableData")) {
            String risks = ((JSONObject) row).getString("riskname");
            assertFalse(((JSONObject) row).getString("entityName").equals("alice") && risks.contains("epu-risk"), risks);
        }
    }

    @Test
    void shadowAdminFixDeniesEscalationAndRevertRemovesTheDeny() throws Exception {
        assertTrue(fix("remediationFix", "remfixReason", risk("CIEM_AWS_RISK_ACTIVE", "deployers", 6), "usergroups", "deployers").getBoolean("status"));
        JSONObject group = held("groups", "deployers");
        // The fix adds a Deny inline policy and must keep the group's own inline policy,
        // deploy-instances.
        assertTrue(group.getJSONObject("inline").getString("PAM360_ShadowAdmin_Fix").contains("\"Effect\": \"Deny\""));
        assertTrue(group.getJSONObject("inline").has("deploy-instances"));
        assertEquals(false, risk("CIEM_AWS_RISK_ACTIVE", "deployers", 6).get("STATUS"));
        // Exactly one history entry after one fix.
        assertEquals(1, history("usergroups", 2).length());

        assertTrue(fix("revertFix", "revertfixReason", risk("CIEM_AWS_RISK_RESOLVED", "deployers", 6), "usergroups", "deployers").getBoolean("status"));
        // The revert removes only the deny policy.
        assertFalse(group.getJSONObject("inline").has("PAM360_ShadowAdmin_Fix"));
        assertEquals(true, risk("CIEM_AWS_RISK_ACTIVE", "deployers", 6).get("STATUS"));
        assertEquals("REVERT", history("usergroups", 2).getJSONObject(0).getString("RISK_TYPE"));
        assertTrue(recentActivity().contains("Permissions Reverted for <b>deployers</b>"));
    }

    /**
     * Risk 1 on alice is fixed and reverted without her inline policy alice-work being removed,
     * and the risk comes back active.
     */
    @Test
    void revertOfARiskFixedWithoutIamChangesKeepsTheEntitysPolicies() throws Exception {
        assertTrue(fix("remediationFix", "remfixReason", risk("CIEM_AWS_RISK_ACTIVE", "alice", 1), "users", "alice").getBoolean("status"));
        assertTrue(fix("revertFix", "revertfixReason", risk("CIEM_AWS_RISK_RESOLVED", "alice", 1), "users", "alice").getBoolean("status"));
        assertTrue(held("users", "alice").getJSONObject("inline").has("alice-work"));
        assertEquals(true, risk("CIEM_AWS_RISK_ACTIVE", "alice", 1).get("STATUS"));
    }

    @Test
    void deleteRowRemovesAUserGoneFromAwsWithItsRisks() throws Exception {
        // Index 2 is bob, given the order ciem-scanner, alice, bob, carol that OnboardingTest
        // reads back.
        StandInAccount.held().getJSONArray("users").remove(2);
        TestServer.post("/ciem/api/syncCloud", "uid", "1");
        // A sync only flags a user that has gone from AWS with ISSYNC false, which is why
        // deleteRow is needed to remove it.
        assertEquals(false, OnboardingTest.row("CIEM_AWS_IAM_USER", "USERNAME", "bob").get("ISSYNC"));
        // rowId 3 is bob's UID, the same value the group-map check below looks for.
        JSONObject reply = TestServer.post("/ciem/api/deleteRow", "authid", "1", "accountName", "prod", "rowId", "3", "tableName", "CIEM_AWS_IAM_USER", "entityName", "bob");
        assertTrue(reply.getBoolean("IS_SUCCESS"));
        assertNull(OnboardingTest.row("CIEM_AWS_IAM_USER", "USERNAME", "bob"));
        assertNull(OnboardingTest.row("CIEM_AWS_IAM_USER_GROUP_MAP", "AWS_IAM_USER_UID", 3L));
        assertFalse(OnboardingTest.activeRisks().stream().anyMatch(r -> r.startsWith("bob:")));
        assertTrue(recentActivity().contains("Row Deleted for <b>bob</b>"));
    }

    @Test
    void deleteCloudAccountRemovesTheAccountAndStopsItsSchedule() throws Exception {
        JSONObject reply = TestServer.post("/ciem/api/deletecloudaccount", "uid", "1");
        assertTrue(reply.getBoolean("IS_SUCCESS"));
        // Every listed table must be empty afterwards, including the scheduler's Schedule,
        // Task_Input and TaskEngine_Task rows.
        for (String table : new String[]{"CIEM_CLOUD_ACCOUNTS", "CIEM_AWS_AUTH", "CIEM_AWS_IAM_USER", "CIEM_AWS_RISK_ACTIVE", "CIEM_AWS_ACCESS_MAP",
                "CIEM_AWS_ATHENA_QUERY_DETAILS", "CIEM_AWS_SERVICE_DATA", "CIEM_SCHEDULE_USER_MAP", "Schedule", "Task_Input", "TaskEngine_Task"}) {
            assertFalse(CIEMLookupUtil.getObjects(table, null).containsTable(table), table);
        }
        assertEquals("Account Removed", OnboardingTest.row("CIEM_AUDIT", "OPERATION_ID", 10).get("OPERATIONTYPE"));
    }

    @Test
    void pausedAccountIsSkippedByTheDailyTaskUntilResumed() throws Exception {
        assertTrue(TestServer.post("/ciem/api/pauseCloud", "uid", "1").getBoolean("status"));
        // Pausing changes the task's ADMIN_STATUS from the 3 that resume sets to 4.
        assertEquals(4, OnboardingTest.row("Task_Input", "INSTANCE_ID", 1L).get("ADMIN_STATUS"));
        assertEquals("paused", OnboardingTest.row("CIEM_CLOUD_ACCOUNTS", "UID", 1L).get("SYNC_STATUS"));
        // gina is added to the held users only to show whether the daily task ran.
        StandInAccount.held().getJSONArray("users").put(StandInAccount.user("gina", "AIDAGINA000000000001"));
        LocalDateTime now = LocalDateTime.now();
        try {
            // The offset may be negative; either way the shifted clock reads 01:59:59 today. The
            // daily 2 o'clock run then falls inside the four-second sleep.
            TaskScheduler.getInstance().setClock(Clock.offset(Clock.systemDefaultZone(), Duration.between(now, now.toLocalDate().atTime(1, 59, 59))));
            Thread.sleep(4000);
        } finally {
            TaskScheduler.getInstance().setClock(Clock.systemDefaultZone());
        }
        // No gina row means the paused account was skipped.
        assertNull(OnboardingTest.row("CIEM_AWS_IAM_USER", "USERNAME", "gina"));
        assertEquals("paused", OnboardingTest.row("CIEM_CLOUD_ACCOUNTS", "UID", 1L).get("SYNC_STATUS"));

        assertTrue(TestServer.post("/ciem/api/resumeCloud", "uid", "1").getBoolean("status"));
        assertEquals(3, OnboardingTest.row("Task_Input", "INSTANCE_ID", 1L).get("ADMIN_STATUS"));
        // Resuming puts the sync status back to completed without a run of the task.
        assertEquals("completed", OnboardingTest.row("CIEM_CLOUD_ACCOUNTS", "UID", 1L).get("SYNC_STATUS"));
        String activity = recentActivity();
        assertTrue(activity.contains("Account Sync Paused by <b>admin</b>") && activity.contains("Account Sync Resumed by <b>admin</b>"), activity);
    }

    @Test
    void aiAnswersForAnExcessivePrivilegesRiskOnly() throws Exception {
        // The chat and summary categories for data-reader (role row 2) must both answer with
        // actions that include s3:GetObject.
        for (String[] ask : new String[][]{{"Chat", "CIEM_POLICY_GENERATION"}, {"Summary", "CIEM_POLICY_SUMMARY"}}) {
            JSONObject answer = TestServer.post("/ciem/api/generateCIEMPolicyAIResponse", "authid", "1", "CATEGORY", ask[0], "rowId", "2",
                    "entityType", "roles", "PROMPTTEMPLATE", ask[1]);
            assertTrue(answer.getBoolean("status"));
            assertEquals("Stand-in AI", answer.getString("aiDisplayName"));
            assertTrue(answer.getJSONArray("actions").toList().contains("s3:GetObject"), answer.toString());
        }
        // Group 2, deployers, has no excessive-privileges risk; user 2, alice, has one.
        JSONObject none = TestServer.post("/ciem/api/generateCIEMPolicyAIResponse", "authid", "1", "CATEGORY", "Summary", "rowId", "2",
                "entityType", "usergroups", "PROMPTTEMPLATE", "CIEM_POLICY_SUMMARY");
        // With no excessive-privileges risk, the reply sets INSUFFICIENT_DATA instead of calling
        // the AI.
        assertTrue(none.getBoolean("INSUFFICIENT_DATA"));
        assertEquals("AI Policy Generation", OnboardingTest.row("CIEM_AUDIT", "OPERATION_ID", 20).get("OPERATIONTYPE"));
        assertEquals("AI Policy Summary", OnboardingTest.row("CIEM_AUDIT", "OPERATION_ID", 22).get("OPERATIONTYPE"));
    }
}
