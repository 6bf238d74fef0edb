/*
 * Tests onboarding through StandInAccount.save and configure, the syncCloud endpoint, AwsMain and
 * the daily scheduled task, then reads back the tables these fill. Those include the IAM entities
 * and maps, the credential report, Athena query details, the access map, service data, active
 * risks, the schedule and the sync status. Every test starts from an emptied database and restores
 * the held account snapshot afterwards. column, row and activeRisks are static so that ChangesTest
 * reuses them.
 */
package com.calvodex.ciem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ciem.crypto.CIEMAPIUtil;
import com.calvodex.ciem.util.CIEMLookupUtil;
import host.TaskScheduler;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Onboarding and the syncs of the AWS stand-in's account. */
class OnboardingTest {
    private JSONObject standIn;

    @BeforeEach
    void emptyDatabase() throws Exception {
        StandInAccount.emptyDatabase();
        standIn = StandInAccount.snapshot();
    }

    @AfterEach
    void putTheStandInBack() throws Exception {
        StandInAccount.restore(standIn);
    }

    /**
     * Returns the column's values as strings in the order getRows gives them, with null turned
     * into "null". The tests compare the result with List.of, so they depend on that order.
     */
    static List<String> column(String table, String column, Criteria criteria) throws Exception {
        List<String> values = new ArrayList<>();
        Iterator rows = CIEMLookupUtil.getObjects(table, criteria).getRows(table);
        while (rows.hasNext()) {
            values.add(String.valueOf(((Row) rows.next()).get(column)));
        }
        return values;
    }

    /**
     * Returns the first row whose column equals the value. The tests assert null from it when no
     * row matches.
     */
    static Row row(String table, String column, Object value) throws Exception {
        return CIEMLookupUtil.getObjects(table, new Criteria(Column.getColumn(table, column), value, 0)).getRow(table);
    }

    /**
     * Only rows with STATUS true count, each as "entity:riskUid", for example "bob:10". The sorted
     * set lets the tests compare it with a set literal whatever the row order.
     */
    static TreeSet<String> activeRisks() throws Exception {
        TreeSet<String> risks = new TreeSet<>();
        Iterator rows = CIEMLookupUtil.getObjects("CIEM_AWS_RISK_ACTIVE", new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "STATUS"), true, 0)).getRows("CIEM_AWS_RISK_ACTIVE");
        while (rows.hasNext()) {
            Row risk = (Row) rows.next();
            risks.add(risk.get("ENTITY_NAME") + ":" + risk.get("RISK_UID"));
        }
        return risks;
    }

    @Test
    void saveOnboardsAndSyncsTheAccount() throws Exception {
        JSONObject reply = StandInAccount.save("prod");
        assertTrue(reply.getBoolean("status"));
        assertEquals("saved", reply.getString("message"));

        assertEquals(List.of("ciem-scanner", "alice", "bob", "carol"), column("CIEM_AWS_IAM_USER", "USERNAME", null));
        assertEquals(List.of("developers", "deployers"), column("CIEM_AWS_IAM_GROUP", "GROUP_NAME", null));
        assertEquals(List.of("ci-deployer", "data-reader", "legacy-app"), column("CIEM_AWS_IAM_ROLE", "ROLE_NAME", null));
        assertEquals(List.of("DataReadPolicy", "AmazonS3ReadOnlyAccess"), column("CIEM_AWS_IAM_POLICIE", "POLICY_NAME", null));

        // password_enabled stays the text "true", while mfa_active is stored as a Boolean.
        Row alice = row("CIEM_AWS_IAM_CREDENTIAL_REPORT", "arn", "arn:aws:iam::123456789012:user/alice");
        assertEquals("true", alice.get("password_enabled"));
        assertEquals(false, alice.get("mfa_active"));
        // AWSCredentialReport stores a password_enabled of false as the upper-case FALSE.
        assertEquals("FALSE", row("CIEM_AWS_IAM_CREDENTIAL_REPORT", "arn", "arn:aws:iam::123456789012:user/ciem-scanner").get("password_enabled"));

        // Only the query rows marked READ_DONE are counted; there must be 14 of them.
        assertEquals(14, column("CIEM_AWS_ATHENA_QUERY_DETAILS", "STATUS", null).stream().filter("READ_DONE"::equals).count());
        // The PutObject events are stored as one access-map row with a count of 4.
        assertEquals(List.of("4"), column("CIEM_AWS_ACCESS_MAP", "EVENT_COUNT",
                new Criteria(Column.getColumn("CIEM_AWS_ACCESS_MAP", "EVENT_NAME"), "PutObject", 0)));
        assertEquals(List.of("arn:aws:iam::123456789012:role/data-reader"), column("CIEM_AWS_ACCESS_MAP", "REAL_ARN",
                new Criteria(Column.getColumn("CIEM_AWS_ACCESS_MAP", "EVENT_NAME"), "GetObject", 0)));
        assertEquals(new TreeSet<>(List.of("dynamodb", "ec2", "iam", "s3", "sts")), new TreeSet<>(column("CIEM_AWS_SERVICE_DATA", "SERVICE_PREFIX", null)));

        // Thirteen active risks in all, the same number the dashboard chart shows for the account
        // in a later test.
        assertEquals(new TreeSet<>(List.of("alice:1", "alice:2", "alice:3", "alice:5", "bob:4", "bob:5", "bob:10", "ciem-scanner:10",
                "deployers:6", "ci-deployer:8", "ci-deployer:9", "data-reader:9", "legacy-app:11")), activeRisks());

        Row schedule = row("Schedule", "SCHEDULE_NAME", "CIEMAwsDiscovery_1");
        Row calendar = row("Calendar", "SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        assertEquals("Daily", calendar.get("REPEAT_FREQUENCY"));
        // The daily run at hour 2 is the time the scheduler tests move the clock to just before.
        assertEquals(2, calendar.get("TIME_OF_DAY"));
        assertEquals("completed", row("CIEM_CLOUD_ACCOUNTS", "UID", 1L).get("SYNC_STATUS"));
    }

    @Test
    void aSecondAccountMapsItsUsersAndRolesWithinItself() throws Exception {
        StandInAccount.save("prod");
        // The comments below give the UIDs in each account. The maps must join each entity only
        // with entities of its own account, not with rows of the other account that share its
        // name.
        StandInAccount.save("staging");
        // developers is group 1 of account 1, with alice (user 2; user 6 in account 2).
        assertEquals(List.of("2"), column("CIEM_AWS_IAM_USER_GROUP_MAP", "AWS_IAM_USER_UID",
                new Criteria(Column.getColumn("CIEM_AWS_IAM_USER_GROUP_MAP", "AWS_IAM_GROUP_UID"), 1L, 0)));
        // data-reader is role 5 of account 2, and its DataReadPolicy is policy 3 (policy 1 in account 1).
        assertEquals(List.of("3"), column("CIEM_AWS_IAM_ROLE_AWS_MANAGED_POLICIE_MAP", "AWS_IAM_POLICIE_UID",
                new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE_AWS_MANAGED_POLICIE_MAP", "AWS_IAM_ROLE_UID"), 5L, 0)));
    }

    @Test
    void saveIsRefusedPastTheLicenceLimit() throws Exception {
        // The five accounts are added straight to the database, so the sixth save is the one past
        // the limit.
        for (int i = 1; i <= 5; i++) {
            TestDatabase.addAccount("account" + i);
        }
        JSONObject reply = StandInAccount.save("sixth");
        assertFalse(reply.getBoolean("status"));
        assertEquals("License limit exceeded", reply.getString("message"));
        // A refused save leaves the account count at 5.
        assertEquals(5, CIEMLookupUtil.getObjects("CIEM_CLOUD_ACCOUNTS", null).size("CIEM_CLOUD_ACCOUNTS"));
    }

    @Test
    void saveAnswersAFailureWhenTheSyncFails() throws Exception {
        // A non-numeric "seven" as the last argument makes the save fail, and the reply carries
        // the exception's text.
        JSONObject reply = StandInAccount.configure("save", "prod", StandInAccount.SECRET_KEY, null, "seven");
        assertFalse(reply.getBoolean("status"));
        assertEquals("java.lang.NumberFormatException: For input string: \"seven\"", reply.getString("message"));
    }

    @Test
    void nonLatinAccountNameReadsBackThroughGetAndPost() throws Exception {
        StandInAccount.save("prod-Ω");
        // The name must come back intact through both a GET and a POST endpoint.
        assertTrue(TestServer.get("/ciem/api/getMainDashBoard?type=aws").getString("message").contains("\"accountname\":\"prod-Ω\""));
        assertTrue(TestServer.post("/ciem/api/editcloudaccount", "uid", "1").getString("message").contains("\"accountname\":\"prod-Ω\""));
    }

    @Test
    void editStoresTheNewValuesAndKeyPair() throws Exception {
        StandInAccount.save("prod");
        JSONObject reply = StandInAccount.configure("edit", "production", "rotatedSecret", "1", "7");
        assertTrue(reply.getBoolean("status"));
        assertEquals("saved", reply.getString("message"));
        Row auth = row("CIEM_AWS_AUTH", "UID", 1L);
        assertEquals("production", auth.get("ACCOUNT_NAME"));
        // The stored keys are encrypted, so they are decrypted before comparing. The access key is
        // unchanged and only the secret is replaced.
        assertEquals(StandInAccount.ACCESS_KEY, CIEMAPIUtil.decryptPassword((String) auth.get("ACCESS_KEY")));
        assertEquals("rotatedSecret", CIEMAPIUtil.decryptPassword((String) auth.get("SECRET_KEY")));
        assertEquals("production", row("CIEM_CLOUD_ACCOUNTS", "UID", 1L).get("ACCOUNT_NAME"));
    }

    @Test
    void syncCloudMarksRemovedUsersAndAddsNewOnes() throws Exception {
        StandInAccount.save("prod");
        // Index 3 is carol.
        StandInAccount.held().getJSONArray("users").remove(3);
        StandInAccount.held().getJSONArray("users").put(StandInAccount.user("dave", "AIDADAVE000000000001"));
        assertTrue(TestServer.post("/ciem/api/syncCloud", "uid", "1").getBoolean("status"));
        // A user gone from AWS keeps its row, with ISSYNC false; a new user is added with ISSYNC
        // true.
        assertEquals(false, row("CIEM_AWS_IAM_USER", "USERNAME", "carol").get("ISSYNC"));
        assertEquals(true, row("CIEM_AWS_IAM_USER", "USERNAME", "dave").get("ISSYNC"));
    }

    @Test
    void syncCloudIsMarkedFailedWhenAwsRefusesTheKey() throws Exception {
        StandInAccount.save("prod");
        // Changing the held key makes AWS refuse the key the account stored, so the sync must end
        // failed and be audited.
        StandInAccount.held().put("accessKeyId", "AKIAROTATEDKEY000001");
        TestServer.post("/ciem/api/syncCloud", "uid", "1");
        assertEquals("failed", row("CIEM_CLOUD_ACCOUNTS", "UID", 1L).get("SYNC_STATUS"));
        assertTrue(column("CIEM_AUDIT", "OPERATIONTYPE", null).contains("Account Sync Failed"));
    }

    @Test
    void anAccountWhoseAuthRowIsNumberedApartIsChartedAndEditedThroughItsLink() throws Exception {
        // An extra CIEM_AWS_AUTH row written first makes the account's auth row UID 2 while its
        // cloud-account row stays UID 1. The two are then linked only by CLOUD_ACCOUNTS_UID.
        DataObject unlinked = CIEMLookupUtil.getNewDO();
        unlinked.addRow(new Row("CIEM_AWS_AUTH"));
        CIEMLookupUtil.updateDO(unlinked);
        StandInAccount.save("prod");
        assertEquals(1L, row("CIEM_AWS_AUTH", "UID", 2L).get("CLOUD_ACCOUNTS_UID"));
        // The escaped ["prod",13] pair sits inside the message text, which is itself JSON.
        assertTrue(TestServer.get("/ciem/api/getMainDashBoard?type=aws").getString("message").contains("[\\\"prod\\\",13]"));
        // Editing through auth row 2 must still rename cloud account 1.
        StandInAccount.configure("edit", "production", StandInAccount.SECRET_KEY, "2", "7");
        assertEquals("production", row("CIEM_CLOUD_ACCOUNTS", "UID", 1L).get("ACCOUNT_NAME"));
    }

    @Test
    void awsMainSyncsTheFirstAccount() throws Exception {
        StandInAccount.save("prod");
        StandInAccount.held().getJSONArray("users").put(StandInAccount.user("erin", "AIDAERIN000000000001"));
        AwsMain.main(new String[0]);
        // AwsMain runs with no arguments and must pick up erin for auth row 1.
        assertEquals(1L, row("CIEM_AWS_IAM_USER", "USERNAME", "erin").get("AWS_AUTH_UID"));
    }

    @Test
    void dailyTaskRunsThePipelineAtItsCalendarTime() throws Exception {
        StandInAccount.save("prod");
        StandInAccount.held().getJSONArray("users").put(StandInAccount.user("frank", "AIDAFRANK00000000001"));
        DataObject account = CIEMLookupUtil.getObjects("CIEM_CLOUD_ACCOUNTS", null);
        // Setting the status to running first lets the loop below wait for the task's own
        // completed.
        account.getRow("CIEM_CLOUD_ACCOUNTS").set("SYNC_STATUS", "running");
        account.updateRow(account.getRow("CIEM_CLOUD_ACCOUNTS"));
        CIEMLookupUtil.updateDO(account);
        LocalDateTime now = LocalDateTime.now();
        // Two seconds before the calendar's 2 o'clock run, whatever the real time of day.
        LocalDateTime beforeTwo = now.toLocalDate().atTime(1, 59, 58);
        try {
            TaskScheduler.getInstance().setClock(Clock.offset(Clock.systemDefaultZone(), Duration.between(now, beforeTwo)));
            // Polls every 500 ms, for at most 120 tries (60 seconds), until the task reports
            // completed.
            for (int i = 0; i < 120 && !"completed".equals(row("CIEM_CLOUD_ACCOUNTS", "UID", 1L).get("SYNC_STATUS")); i++) {
                Thread.sleep(500);
            }
        } finally {
            TaskScheduler.getInstance().setClock(Clock.systemDefaultZone());
        }
        assertEquals("completed", row("CIEM_CLOUD_ACCOUNTS", "UID", 1L).get("SYNC_STATUS"));
        assertEquals(1L, row("CIEM_AWS_IAM_USER", "USERNAME", "frank").get("AWS_AUTH_UID"));
        // The new user frank must get the same risk 10 that bob and ciem-scanner have.
        assertTrue(activeRisks().contains("frank:10"));
    }
}
