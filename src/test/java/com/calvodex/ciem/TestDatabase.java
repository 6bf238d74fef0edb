package com.calvodex.ciem;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ciem.util.CIEMLookupUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/** The tests' own database (ciem_test, set by the build): emptied before each test. */
public final class TestDatabase {

    private TestDatabase() {
    }

    /** Empties every table and restarts every identity at 1. */
    public static void reset() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("SELECT tablename FROM pg_tables WHERE schemaname = current_schema()")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            st.execute("TRUNCATE " + String.join(", ", tables) + " RESTART IDENTITY CASCADE");
        }
    }

    /** Stores an active risk of a user as the risk analysis does. */
    public static void addUserRisk(Long auth, Long user, long risk, String name, int percentage, boolean active) throws Exception {
        DataObject data = CIEMLookupUtil.getNewDO();
        Row row = new Row("CIEM_AWS_RISK_ACTIVE");
        row.set("AWS_AUTH_UID", auth);
        row.set("ENTITY_TYPE", "USER");
        row.set("ENTITY_UID", user);
        row.set("RISK_UID", risk);
        row.set("RISK_NAME", name);
        row.set("PERCENTAGE", percentage);
        row.set("STATUS", active);
        data.addRow(row);
        CIEMLookupUtil.updateDO(data);
    }

    /** Stores an account and its AWS settings row as the onboarding does; returns the shared UID. */
    public static Long addAccount(String name) throws Exception {
        DataObject accounts = CIEMLookupUtil.getNewDO();
        Row account = new Row("CIEM_CLOUD_ACCOUNTS");
        account.set("USER_ID", 1L);
        account.set("CLOUD_TYPE", 0);
        account.set("ACCOUNT_NAME", name);
        account.set("SYNC_TIME", new Timestamp(System.currentTimeMillis()));
        accounts.addRow(account);
        CIEMLookupUtil.updateDO(accounts);
        DataObject auth = CIEMLookupUtil.getNewDO();
        Row authRow = new Row("CIEM_AWS_AUTH");
        authRow.set("CLOUD_ACCOUNTS_UID", account.get("UID"));
        authRow.set("ACCOUNT_NAME", name);
        auth.addRow(authRow);
        CIEMLookupUtil.updateDO(auth);
        return (Long) account.get("UID");
    }
}
