/*
 * Tests the persistence layer on a database emptied before each test. The areas covered are
 * licence counting of accounts, key generation in updateDO, joined user and group counts,
 * risk-code summaries, and what an account deletion removes. Each test writes rows through
 * TestDatabase and AWSDBUtils, then reads them back through CIEMLookupUtil or the method under
 * test. Tests share only the database, and the exact counts and the generated-key check depend on
 * every test starting with no rows.
 */
package com.calvodex.ciem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ciem.aws.general.AWSDBUtils;
import com.calvodex.ciem.license.CIEMLicenseMgmt;
import com.calvodex.ciem.util.CIEMLookupUtil;
import com.calvodex.ciem.util.DBUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PersistenceTest {

    @BeforeEach
    void emptyDatabase() throws Exception {
        // Runs before every test, so account counts start from zero and "first" is the only
        // account before the key test adds "second".
        TestDatabase.reset();
    }

    @Test
    void licenceOfFiveAccountsAllowsAFifthButNotASixth() throws Exception {
        // Four accounts leave room under a limit of five, so one more is allowed. The fifth makes
        // the count equal the limit, and the check must then refuse.
        for (int i = 1; i <= 4; i++) {
            TestDatabase.addAccount("account" + i);
        }
        assertTrue(CIEMLicenseMgmt.getInstance().isNewAccountAllowed());
        TestDatabase.addAccount("account5");
        assertFalse(CIEMLicenseMgmt.getInstance().isNewAccountAllowed());
    }

    @Test
    void updateDOWritesTheGeneratedKeyIntoTheSameRow() throws Exception {
        TestDatabase.addAccount("first");
        // The new row is given no UID, so updateDO must generate one. With "first" already stored,
        // the expected key is 2.
        DataObject data = CIEMLookupUtil.getNewDO();
        Row row = new Row("CIEM_CLOUD_ACCOUNTS");
        row.set("ACCOUNT_NAME", "second");
        data.addRow(row);
        DataObject stored = CIEMLookupUtil.updateDO(data);
        // The key is read from the caller's own Row object, which shows that updateDO writes
        // generated values into that object.
        assertEquals(2L, row.get("UID"));
        // assertSame checks identity, so the returned DataObject must hold the very row that was
        // passed in, not a copy.
        assertSame(row, stored.getRow("CIEM_CLOUD_ACCOUNTS"));
        // Reading back by UID 2 from the store confirms that the row was actually written, not
        // only given a key.
        assertEquals("second", CIEMLookupUtil.getObjects("CIEM_CLOUD_ACCOUNTS",
                new Criteria(Column.getColumn("CIEM_CLOUD_ACCOUNTS", "UID"), 2L, 0)).getRow("CIEM_CLOUD_ACCOUNTS").get("ACCOUNT_NAME"));
    }

    @Test
    void joinedCountsAndSortedRiskCodesComeFromTheRightRows() throws Exception {
        Long auth = TestDatabase.addAccount("prod");
        Date created = new Date();
        // Three groups and two users are set up. Alice is in admins and devs, and bob is in admins
        // only. That gives alice a group count of 2 and admins a user count of 2, while the ops
        // group has no members.
        Long admins = AWSDBUtils.addGroupDO(auth, "/", "admins", "G1", "arn:aws:iam::1:group/admins", created);
        AWSDBUtils.addGroupDO(auth, "/", "devs", "G2", "arn:aws:iam::1:group/devs", created);
        AWSDBUtils.addGroupDO(auth, "/", "ops", "G3", "arn:aws:iam::1:group/ops", created);
        Long alice = AWSDBUtils.addUserDO(auth, "U1", "alice", "arn:aws:iam::1:user/alice", "/", null, null, created, 0);
        Long bob = AWSDBUtils.addUserDO(auth, "U2", "bob", "arn:aws:iam::1:user/bob", "/", null, null, created, 0);
        AWSDBUtils.mapUserWithGroup(auth, alice, Arrays.asList("admins", "devs"));
        AWSDBUtils.mapUserWithGroup(auth, bob, Arrays.asList("admins"));
        assertEquals(2, AWSDBUtils.getAwsGroupCountWithUserName(auth, alice, "alice"));
        assertEquals(2, AWSDBUtils.getAwsUserCountWithGroupName(auth, admins, "admins"));

        // Alice has two active risks and one inactive one, and bob has one active risk. The
        // expected "EPU,MFA" therefore holds only alice's active USER risks, in sorted order even
        // though the MFA risk was added first.
        TestDatabase.addUserRisk(auth, alice, 1L, "MFA not enabled", 1, true);
        TestDatabase.addUserRisk(auth, alice, 5L, "Excessive Privileges", 2, true);
        TestDatabase.addUserRisk(auth, alice, 10L, "Inactive user", 2, false);
        TestDatabase.addUserRisk(auth, bob, 3L, "Access key not rotated", 1, true);
        assertEquals("EPU,MFA", DBUtils.getActiveRiskImage(auth, alice, "USER"));
        // The same entity UID looked up as a GROUP yields "No Risk", so the entity type filters
        // the lookup as well as the UID.
        assertEquals("No Risk", DBUtils.getActiveRiskImage(auth, alice, "GROUP"));
    }

    @Test
    void deletingAnAccountRowRemovesWhatLiesUnderIt() throws Exception {
        // Everything for the test is created under "prod", except carol, who lives under "test" so
        // that she can show the deletion is scoped to one account.
        Long auth = TestDatabase.addAccount("prod");
        Long keep = TestDatabase.addAccount("test");
        Long user = AWSDBUtils.addUserDO(auth, "U1", "alice", "arn:aws:iam::1:user/alice", "/", null, null, new Date(), 0);
        AWSDBUtils.addGroupDO(auth, "/", "admins", "G1", "arn:aws:iam::1:group/admins", new Date());
        AWSDBUtils.mapUserWithGroup(auth, user, Arrays.asList("admins"));
        AWSDBUtils.addUserDO(keep, "U9", "carol", "arn:aws:iam::2:user/carol", "/", null, null, new Date(), 0);
        TestDatabase.addUserRisk(auth, user, 1L, "MFA not enabled", 1, true);

        // Only the CIEM_CLOUD_ACCOUNTS row is deleted. The assertions below expect the dependent
        // rows in the other tables to go with it.
        CIEMLookupUtil.delete(new Criteria(Column.getColumn("CIEM_CLOUD_ACCOUNTS", "UID"), auth, 0));

        for (String table : new String[]{"CIEM_AWS_IAM_GROUP", "CIEM_AWS_IAM_USER_GROUP_MAP", "CIEM_AWS_RISK_ACTIVE"}) {
            // containsTable is false only when the table has no rows at all. The table name is
            // passed as the message so that a failure names the table.
            assertFalse(CIEMLookupUtil.getObjects(table, null).containsTable(table), table);
        }
        // Each of these tables must keep exactly one row, the one belonging to the "test" account.
        for (String table : new String[]{"CIEM_AWS_AUTH", "CIEM_AWS_IAM_USER"}) {
            DataObject left = CIEMLookupUtil.getObjects(table, null);
            assertEquals(1, left.size(table), table);
        }
        assertEquals("carol", CIEMLookupUtil.getObjects("CIEM_AWS_IAM_USER", null).getRow("CIEM_AWS_IAM_USER").get("USERNAME"));
    }
}
