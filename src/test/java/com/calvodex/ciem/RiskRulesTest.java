/*
 * Exercises risk analysis, access-map aggregation and policy rewriting against a fresh database
 * holding one account, "prod", whose UID the tests read from the auth field. The analysis test
 * seeds three catalogue risks, users with inline policies, credential-report rows and roles with
 * different last-activity times. It runs AWSEntityAnalyser once, then looks up active risks by
 * entity and risk UID. The access-map test stores a small service and action catalogue, loads it
 * through AWSPolicyEditorConfiguration.init, records Athena query events and checks what
 * getAccessMapData collects. The policy test calls getNewPolicy on JSON strings only.
 */
package com.calvodex.ciem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.amazonaws.services.identitymanagement.model.PolicyDetail;
import com.calvodex.ciem.aws.general.AWSDBUtils;
import com.calvodex.ciem.aws.general.AWSEntityAnalyser;
import com.calvodex.ciem.aws.general.AWSIAMPolicyExtractor;
import com.calvodex.ciem.aws.general.AWSPolicyEditorConfiguration;
import com.calvodex.ciem.aws.utils.AWSAPIUtils;
import com.calvodex.ciem.util.CIEMLookupUtil;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The risk rules and the access map, driven through the module's own analysis on rows the test writes. */
class RiskRulesTest {

    /**
     * One day is 86,400,000 ms. The long literal matters for the products that use it: 120 * DAY
     * is 10,368,000,000, which is beyond the int range.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Reassigned by account() before each test to the UID of the freshly added "prod" account.
     */
    private Long auth;

    @BeforeEach
    void account() throws Exception {
        TestDatabase.reset();
        auth = TestDatabase.addAccount("prod");
    }

    @Test
    void analysisRaisesShadowAdminInactiveRoleAndMfaRisks() throws Exception {
        // Only risk UIDs 1, 4 and 11 exist in the catalogue, so the analysis can raise only these
        // three.
        addRisk(1, "USER");
        addRisk(4, "USER");
        addRisk(11, "ROLE");
        // The escalator's policy allows iam:PassRole and ec2:RunInstances on every resource. The
        // reader's policy allows only s3:GetObject, and the test expects that to raise no risk 4.
        Long escalator = addUser("escalator", "{\"Version\":\"2012-10-17\",\"Statement\":[{\"Effect\":\"Allow\",\"Action\":[\"iam:PassRole\",\"ec2:RunInstances\"],\"Resource\":\"*\"}]}");
        Long reader = addUser("reader", "{\"Version\":\"2012-10-17\",\"Statement\":[{\"Effect\":\"Allow\",\"Action\":\"s3:GetObject\",\"Resource\":\"*\"}]}");
        // The escalator has MFA active and the reader does not, so risk 1 is expected for the
        // reader alone.
        addReport("escalator", true);
        addReport("reader", false);
        long now = System.currentTimeMillis();
        // The stale role was last active 120 days ago and the busy role 2 days ago. Risk 11 is
        // expected only for the stale role, so whatever cutoff the analysis uses must fall between
        // these two ages.
        Long stale = AWSDBUtils.addRoleDO(auth, "R1", "stale", now - 120 * DAY, "arn:aws:iam::1:role/stale", "/", new Date(), "{}", null, null, "");
        Long busy = AWSDBUtils.addRoleDO(auth, "R2", "busy", now - 2 * DAY, "arn:aws:iam::1:role/busy", "/", new Date(), "{}", null, null, "");

        // A single pass over all entities of the account writes the CIEM_AWS_RISK_ACTIVE rows that
        // the assertions read.
        new AWSEntityAnalyser(null, auth).analyseAllEntity();

        Row shadow = activeRisk(escalator, 4);
        // The flagged actions are joined with "$" in the order they appear in the policy.
        assertEquals("iam:PassRole$ec2:RunInstances", shadow.get("ADMIN_ACTIONS"));
        // The check is a plain substring match, so it depends on the generated document writing a
        // space after the colon.
        assertTrue(((String) shadow.get("NEW_POLICY_DOCUMENT")).contains("\"Effect\": \"Deny\""));
        assertEquals(null, activeRisk(reader, 4));
        assertEquals("ROLE", activeRisk(stale, 11).get("ENTITY_TYPE"));
        assertEquals(null, activeRisk(busy, 11));
        assertEquals("reader", activeRisk(reader, 1).get("ENTITY_NAME"));
        assertEquals(null, activeRisk(escalator, 1));
    }

    @Test
    void accessMapMapsAStoredCloudTrailEventToItsAction() throws Exception {
        // Service rows take their parent's UID from the config row, and action rows from the
        // service row, before anything is saved. The whole catalogue is then stored with a single
        // updateDO.
        DataObject catalogue = CIEMLookupUtil.getNewDO();
        Row config = new Row("CIEM_AWS_POLICY_EDITOR_CONFIGURATION");
        config.set("AWS_AUTH_UID", auth);
        catalogue.addRow(config);
        Row service = new Row("CIEM_AWS_SERVICE_DATA");
        service.set("AWS_PEC_UID", config.get("UID"));
        service.set("SERVICE_NAME", "AWS Lambda");
        service.set("SERVICE_PREFIX", "lambda");
        catalogue.addRow(service);
        for (String name : new String[]{"ListFunctions", "GetFunction"}) {
            Row action = new Row("CIEM_AWS_ACTIONS");
            action.set("AWS_SERVICE_DATA_UID", service.get("UID"));
            action.set("ACTION_NAME", name);
            catalogue.addRow(action);
        }
        CIEMLookupUtil.updateDO(catalogue);
        // init runs only after the catalogue rows are stored, and the expected mapping of lambda
        // events depends on that catalogue.
        AWSPolicyEditorConfiguration.init();

        String arn = "arn:aws:iam::1:user/alice";
        // The query is timestamped three days back, which is where the expected value of 3 in days
        // comes from.
        AWSDBUtils.saveAthenaDetails(auth, new Timestamp(System.currentTimeMillis() - 3 * DAY), "q-1", "SELECT", "us-east-1", "READ_DONE");
        Long query = AWSDBUtils.getAthenaQueryUID(auth, "q-1");
        // The event name carries a suffix after ListFunctions and is expected to map to the
        // catalogue action ListFunctions. DeleteFunction has no catalogue action, and the test
        // expects it to be left out of counts.
        addEvent(query, arn, "lambda.amazonaws.com", "ListFunctions20150331", "4");
        addEvent(query, arn, "lambda.amazonaws.com", "DeleteFunction", "1");

        Map<String, Set<String>> byResource = new HashMap<>();
        Set<String> withoutResource = new HashSet<>();
        Map<String, Long> counts = new HashMap<>();
        Map<String, Long> days = new HashMap<>();
        // The four collections are output parameters filled by the call. The stored events have
        // RESOURCE "empty", and the test expects them under withoutResource as "service
        // prefix:action".
        AWSAPIUtils.getAccessMapData(auth, arn, byResource, withoutResource, counts, days, new HashSet<>());

        assertEquals(Collections.singleton("lambda:ListFunctions"), withoutResource);
        assertEquals(Collections.singletonMap("ListFunctions", 4L), counts);
        assertEquals(3L, days.get("ListFunctions"));
        assertFalse(counts.containsKey("DeleteFunction"));
    }

    @Test
    void newPolicyKeepsTheStarAllowAndEachDenyWithItsOwnCondition() {
        // The allow statement covers every resource. The three deny statements target buckets a, b
        // and c: a has a Bool condition, b has no condition and c has an IpAddress condition.
        String allowStar = "{\"Statement\":[{\"Effect\":\"Allow\",\"Action\":\"s3:GetObject\",\"Resource\":\"*\"}]}";
        String deny = "{\"Effect\":\"Deny\",\"Action\":\"s3:GetObject\",\"Resource\":\"arn:aws:s3:::%s/*\"%s}";
        String denies = "{\"Statement\":[" + String.format(deny, "a", ",\"Condition\":{\"Bool\":{\"aws:SecureTransport\":\"false\"}}") + ","
                + String.format(deny, "b", "") + "," + String.format(deny, "c", ",\"Condition\":{\"IpAddress\":{\"aws:SourceIp\":\"10.0.0.0/8\"}}") + "]}";
        String policy = AWSIAMPolicyExtractor.getNewPolicy(List.of(allowStar, denies), new HashMap<>(), new HashSet<>(Set.of("s3:GetObject")));
        Map<String, JSONObject> byResource = new HashMap<>();
        // Statements are keyed by their first Resource, so each deny must come out as its own
        // statement. Merged statements would overwrite each other in the map and fail the lookups
        // below.
        for (Object statement : new JSONObject(policy).getJSONArray("Statement")) {
            byResource.put(((JSONObject) statement).getJSONArray("Resource").getString(0), (JSONObject) statement);
        }
        // The whole policy is passed as the failure message so that a mismatch shows the generated
        // document.
        assertEquals("Allow", byResource.get("*").getString("Effect"), policy);
        assertFalse(byResource.get("arn:aws:s3:::b/*").has("Condition"), policy);
        assertTrue(byResource.get("arn:aws:s3:::a/*").getJSONObject("Condition").has("Bool"), policy);
        assertTrue(byResource.get("arn:aws:s3:::c/*").getJSONObject("Condition").has("IpAddress"), policy);
    }

    /**
     * Writes a catalogue risk with a fixed UID, so that the analysis and activeRisk can both refer
     * to it by that number.
     */
    private void addRisk(long uid, String entityType) throws Exception {
        DataObject data = CIEMLookupUtil.getNewDO();
        Row row = new Row("CIEM_AWS_RISK");
        row.set("UID", uid);
        row.set("RISK_NAME", "risk " + uid);
        row.set("ENTITY_TYPE", entityType);
        row.set("SEVERITY", "HIGH");
        row.set("PERCENTAGE", 3);
        data.addRow(row);
        CIEMLookupUtil.updateDO(data);
    }

    /**
     * Adds the user together with a single inline policy named after the user.
     */
    private Long addUser(String name, String policy) throws Exception {
        Long uid = AWSDBUtils.addUserDO(auth, "ID" + name, name, "arn:aws:iam::1:user/" + name, "/", null, null, new Date(), 0);
        AWSDBUtils.addUserPolicyList(auth, uid, Collections.singletonList(new PolicyDetail().withPolicyName(name + "-policy").withPolicyDocument(policy)));
        return uid;
    }

    /**
     * The report row has the password enabled and last used now. Only mfa_active varies between
     * the two users.
     */
    private void addReport(String user, boolean mfa) throws Exception {
        DataObject data = CIEMLookupUtil.getNewDO();
        Row row = new Row("CIEM_AWS_IAM_CREDENTIAL_REPORT");
        row.set("AWS_AUTH_UID", auth);
        row.set("arn", "arn:aws:iam::1:user/" + user);
        row.set("password_enabled", "true");
        row.set("password_last_used", System.currentTimeMillis());
        row.set("mfa_active", mfa);
        data.addRow(row);
        CIEMLookupUtil.updateDO(data);
    }

    /**
     * EVENT_COUNT is stored as a string. The access-map test expects it back as a Long.
     */
    private static void addEvent(Long query, String arn, String source, String name, String count) throws Exception {
        DataObject data = CIEMLookupUtil.getNewDO();
        Row row = new Row("CIEM_AWS_ACCESS_MAP");
        row.set("ATHENA_QUERY_UID", query);
        row.set("ARN", arn);
        row.set("EVENT_SOURCE", source);
        row.set("EVENT_NAME", name);
        row.set("RESOURCE", "empty");
        row.set("EVENT_COUNT", count);
        data.addRow(row);
        CIEMLookupUtil.updateDO(data);
    }

    /**
     * Matches entity, risk and an active STATUS together. The tests expect null when no such row
     * exists.
     */
    private Row activeRisk(Long entity, long risk) throws Exception {
        return CIEMLookupUtil.getObjects("CIEM_AWS_RISK_ACTIVE", new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "ENTITY_UID"), entity, 0)
                .and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "RISK_UID"), risk, 0))
                .and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "STATUS"), true, 0))).getRow("CIEM_AWS_RISK_ACTIVE");
    }
}
