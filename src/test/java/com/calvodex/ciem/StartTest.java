/*
 * Tests start-up seeding and the HTTP API as TestServer serves it, with the database emptied
 * before each test. Seeding is checked by calling CIEMServiceStarter directly, and API replies are
 * read as JSON from GET and POST calls. Two tests change system properties and undo the change in
 * finally blocks so later tests are unaffected. One test drives CIEMClientFilter directly with
 * servlet objects built from dynamic proxies.
 */
package com.calvodex.ciem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ciem.client.CIEMClientFilter;
import com.calvodex.ciem.util.CIEMLookupUtil;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import java.lang.reflect.Proxy;
import java.util.Iterator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The started program's first jobs, through the filter and servlets as web.xml wires them. */
class StartTest {

    @BeforeEach
    void emptyDatabase() throws Exception {
        TestDatabase.reset();
    }

    @Test
    void serviceStartSeedsTheElevenRisksOnce() throws Exception {
        // Start-up is called twice, and the table must still hold exactly 11 rows, so seeding may
        // not add duplicates.
        new CIEMServiceStarter().start();
        new CIEMServiceStarter().start();
        DataObject risks = CIEMLookupUtil.getObjects("CIEM_AWS_RISK", null);
        assertEquals(11, risks.size("CIEM_AWS_RISK"));
        // Rows are expected in UID order from 1 to 11, with PERCENTAGE held as an Integer rather
        // than a Long.
        Iterator rows = risks.getRows("CIEM_AWS_RISK");
        for (long uid = 1; uid <= 11; uid++) {
            Row risk = (Row) rows.next();
            assertEquals(uid, risk.get("UID"));
            assertTrue(risk.get("PERCENTAGE") instanceof Integer);
        }
        assertEquals("MFA Not Enabled", risks.getRow("CIEM_AWS_RISK").get("RISK_NAME"));
        // UID 9 is expected to be a ROLE risk named "Excessive Privileges", separate from any user
        // risk of the same name.
        Row excessiveRole = CIEMLookupUtil.getObjects("CIEM_AWS_RISK", new Criteria(Column.getColumn("CIEM_AWS_RISK", "UID"), 9L, 0)).getRow("CIEM_AWS_RISK");
        assertEquals("Excessive Privileges", excessiveRole.get("RISK_NAME"));
        assertEquals("ROLE", excessiveRole.get("ENTITY_TYPE"));
    }

    @Test
    void testApisAnswerAsWritten() throws Exception {
        // The replies are compared as exact strings, so the key order of the JSON output is part
        // of the expectation.
        assertEquals("{\"MESSAGE\":\"failed\",\"IS_SUCCESS\":false}", TestServer.get("/ciem/api/getTestApi").toString());
        assertEquals("{\"MESSAGE\":\"failed\",\"IS_SUCCESS\":false}", TestServer.post("/ciem/api/postTestApi").toString());
    }

    @Test
    void accessPermissionFollowsTheAdminsRoles() throws Exception {
        JSONObject allowed = TestServer.get("/ciem/api/getAccessPermission?roleName=CIEM_IdentityAccess");
        assertTrue(allowed.getBoolean("access"));
        // An unknown role gives access false but status true, while a missing roleName gives
        // status false with "Missing parameter".
        JSONObject unknown = TestServer.get("/ciem/api/getAccessPermission?roleName=Billing");
        assertFalse(unknown.getBoolean("access"));
        assertTrue(unknown.getBoolean("status"));
        JSONObject missing = TestServer.get("/ciem/api/getAccessPermission");
        assertEquals("Missing parameter", missing.getString("message"));
        assertFalse(missing.getBoolean("status"));
    }

    @Test
    void accessPermissionListGrantsEveryFeatureRole() throws Exception {
        JSONObject permissions = TestServer.get("/ciem/api/getAccessPermissionList").getJSONObject("permissions");
        // Twelve entries are expected. Only the delete-account entry is checked for a true value.
        assertEquals(12, permissions.length());
        assertTrue(permissions.getBoolean("CIEM_DeleteAccountAccess"));
    }

    @Test
    void newAccountAllowedBelowTheLicenceLimit() throws Exception {
        // The empty database allows a new account. After five accounts are added, matching the
        // licence limit, the API must refuse.
        assertTrue(TestServer.post("/ciem/api/isNewAccountAllowed").getBoolean("status"));
        for (int i = 1; i <= 5; i++) {
            TestDatabase.addAccount("account" + i);
        }
        assertFalse(TestServer.post("/ciem/api/isNewAccountAllowed").getBoolean("status"));
    }

    @Test
    void mainDashBoardWithoutAccountsAndWithoutType() throws Exception {
        // With no accounts, type=aws still succeeds but returns the literal string "[{}]". Leaving
        // out type gives "Invalid data".
        JSONObject empty = TestServer.get("/ciem/api/getMainDashBoard?type=aws");
        assertEquals("[{}]", empty.getString("message"));
        assertTrue(empty.getBoolean("status"));
        assertEquals("Invalid data", TestServer.get("/ciem/api/getMainDashBoard").getString("message"));
    }

    @Test
    void internetCheckFailsWhenAwsCannotBeReached() throws Exception {
        String endpoint = System.getProperty("ciem.aws.endpoint");
        // Points the endpoint at an address the test expects to be unreachable. The earlier value
        // is put back afterwards, or cleared if there was none.
        System.setProperty("ciem.aws.endpoint", "127.0.0.1:1");
        try {
            JSONObject reply = TestServer.get("/ciem/api/isInternetAccessible");
            assertEquals("Check your Internet Connection", reply.getString("message"));
            assertFalse(reply.getBoolean("status"));
        } finally {
            restore("ciem.aws.endpoint", endpoint);
        }
    }

    @Test
    void filterRefusesAParameterCarryingAScript() throws Exception {
        // The parameter is a URL-encoded script tag. The filter answers with its own Status and
        // Message keys, capitalised differently from the servlets' status and message.
        JSONObject reply = TestServer.get("/ciem/api/getTestApi?name=%3Cscript%3Ealert(1)%3C/script%3E");
        assertEquals("Failed", reply.getString("Status"));
        assertEquals("The request was blocked because a parameter contains content that is not allowed.", reply.getString("Message"));
    }

    @Test
    void filterPassesOnTheRequestsOfOtherUsers() throws Exception {
        TestServer.base();
        ClassLoader loader = getClass().getClassLoader();
        // The session proxy answers every method with 2L. The request proxy returns that session
        // for getSession and null for every other call.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(loader, new Class[]{HttpSession.class}, (proxy, method, args) -> 2L);
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(loader, new Class[]{HttpServletRequest.class},
                (proxy, method, args) -> "getSession".equals(method.getName()) ? session : null);
        boolean[] passed = {false};
        // The response is null and the chain only sets a flag, so the test passes only if the
        // filter hands the request on.
        new CIEMClientFilter().doFilter(request, null, (req, res) -> passed[0] = true);
        assertTrue(passed[0]);
    }

    @Test
    void unknownAccountsViewsAreEmpty() throws Exception {
        for (String view : new String[]{"getDashBoard", "getUser", "getPolicie"}) {
            // Account 99 does not exist in the empty database, and each view is expected to return
            // "[]".
            assertEquals("[]", TestServer.get("/ciem/api/" + view + "?authid=99").getString("message"), view);
        }
    }

    @Test
    void everyOperationIsRefusedWhileCiemIsDisabled() throws Exception {
        // The property is cleared rather than restored afterwards, so this test assumes it was
        // unset before it ran.
        System.setProperty("ciem.enable", "false");
        try {
            assertEquals("ACCESS DENIED. REASON: CIEM DISABLED", TestServer.get("/ciem/api/getTestApi").getString("message"));
            assertEquals("ACCESS DENIED. REASON: CIEM DISABLED", TestServer.post("/ciem/api/postTestApi").getString("message"));
        } finally {
            System.clearProperty("ciem.enable");
        }
    }

    /**
     * Puts a property back to a value read earlier. A null value means the property was unset, and
     * it is cleared because System.setProperty throws NullPointerException for a null value.
     */
    static void restore(String name, String value) {
        if (value == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, value);
        }
    }
}
