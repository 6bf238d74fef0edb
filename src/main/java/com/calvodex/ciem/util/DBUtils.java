/*
 * Query helpers for the risk tables and a set of static lookup maps keyed by risk UID. The count
 * and list helpers build SelectQuery objects, run them through RelationalAPI on a connection they
 * open themselves, and close the DataSet and the connection before returning. The two weekly-trend
 * methods write dialect-specific SQL, choosing between the MSSQL form and the generate_series form
 * by CloudEntitlementsHandler.isMSSQL, and fold the per-day rows into running totals in a
 * caller-supplied JSONArray. The four maps are filled once in the static initializer.
 * getActiveRiskImage reads RISKMAP, so it depends on that initializer having run.
 */
package com.calvodex.ciem.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ciem.CloudEntitlementsHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBUtils {

    private static Logger log = Logger.getLogger(DBUtils.class.getName());

    /**
     * RISK_UID to short code, keys 1 to 11. getActiveRiskImage joins these codes into its result
     * string.
     */
    public static final Map<Long, String> RISKMAP = new HashMap<>();
    /**
     * RISK_UID to a class-name string, keys 1 to 11. Several UIDs share one value, for example 4,
     * 6 and 8 all map to "sap-risk".
     */
    public static final Map<Long, String> RISKMAPCLASS = new HashMap<>();
    /**
     * RISK_UID to localized risk names, keys 1 to 12, resolved through I18N when the class loads.
     */
    public static final Map<Long, String> RISKMAPI18N = new HashMap<>();
    /**
     * Localized identity-risk names, keys 1 to 12. As in RISKMAPCLASS, UIDs 4, 6 and 8 share one
     * message key, and so do 5, 7 and 9.
     */
    public static final Map<Long, String> IDENTITYRISKMAPI18N = new HashMap<>();


    static {
        // The two plain maps are filled first because their methods throw no checked exceptions.
        // The I18N lookups go in a try block because getMsg is declared to throw.
        initializeRiskMap();
        initializeRiskMapClass();

        try {
            initializeRiskMapI18N();
            identityRiskMapI18N();
        } catch (Exception e) {
            // An exception thrown out of a static initializer makes the class fail to initialize
            // (ExceptionInInitializerError). After that, every use of DBUtils fails, not just the
            // I18N maps.
            throw new RuntimeException(e);
        }

    }

    /**
     * Appends one {day, exCount} object per day for today and the six days before it, oldest
     * first. exCount is a running total of active, status-true risks whose name contains
     * "Excessive" and that were created on or before that day. Days are left out while the running
     * total is still zero. Example: daily counts 0,0,2,0,1,0,0 give entries only from the third
     * day on, with exCount 2,2,3,3,3. Any failure is rethrown wrapped in a new Exception.
     */
    public static void getWeeklyExcessiveCount(JSONArray weeklyEntityCount, List<Long> awsAuthUid) throws Exception {
        // The UIDs are spliced into the SQL text as a literal IN list, for example [5, 9] becomes
        // "IN (5, 9)".
        String inClause = convertListToCommaSeparatedString(awsAuthUid);
        String listAuthId = "IN (" + inClause + ")";
        String query = "";
        if(CloudEntitlementsHandler.isMSSQL){
            // A recursive CTE walks back from today's date one day at a time until it reaches six
            // days ago, which gives seven rows. A correlated subquery counts each day's matches,
            // and ISNULL turns a missing count into 0.
            query = "WITH date_series AS (SELECT CAST(GETDATE() AS DATE) AS date UNION ALL SELECT DATEADD(DAY, -1, date) FROM date_series WHERE date > DATEADD(DAY, -6, CAST(GETDATE() AS DATE))) "
                    +"SELECT date AS date, DATENAME(WEEKDAY, date) AS day_name, ISNULL((SELECT COUNT(*) FROM ciem_aws_risk_active WHERE CAST(CREATED_TIME AS DATE) = date AND risk_name LIKE '%Excessive%' AND status = 1 AND AWS_AUTH_UID "+listAuthId+"), 0) "
                    +"AS risk_count FROM date_series ORDER BY date;";
            
            
        }else{
            // generate_series yields the same seven dates from six days ago through today. TO_CHAR
            // with 'Day' returns the weekday name padded with blanks, and the later substring only
            // keeps its first three letters.
            query = "SELECT date::date AS date, TO_CHAR(date::date, 'Day') AS day_name, COALESCE((SELECT COUNT(*) FROM ciem_aws_risk_active WHERE DATE(CREATED_TIME) = date::date AND risk_name LIKE '%Excessive%' AND status = true AND AWS_AUTH_UID "+listAuthId+"), 0) "
                    +"AS risk_count FROM generate_series(NOW()::date - INTERVAL '6 days', NOW()::date, '1 day') AS date ORDER BY date;";
        }
        RelationalAPI relAPI = RelationalAPI.getInstance();
        try(Connection conn = relAPI.getConnection();) {
           DataSet dataSet = relAPI.executeQuery(query, conn);
            Long risk_count =0L;
           while (dataSet.next()) {
                JSONObject obj = new JSONObject();
                String day_name   = dataSet.getAsString("day_name");
                // risk_count is accumulated across rows instead of reset per row, so each entry is
                // cumulative, as traced above.
                risk_count = risk_count + dataSet.getAsLong("risk_count");
                if(risk_count != 0L){
                    // Keeps only the first three characters of the weekday name, for example
                    // "Monday" becomes "Mon".
                    obj.put("day",day_name.substring(0,3));
                    obj.put("exCount",risk_count);
                    weeklyEntityCount.put(obj);
                }
           }
            // The DataSet is closed explicitly, while the connection is closed by the
            // try-with-resources.
            dataSet.close();
        }
        catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Runs a caller-built query and returns the first column of its first row as an int, or 0 when
     * the DataSet is null. Any exception, including a failed Integer cast, is logged and reported
     * as 0 rather than thrown, so callers cannot tell a zero count from a failure.
     */
    public static int getCountWithSelectQuery(SelectQuery query) throws Exception {
        Connection conn = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relapi = RelationalAPI.getInstance();
            relapi.getSelectSQL(query);
            conn = relapi.getConnection();
            dataSet = relapi.executeQuery(query,conn);
            if (dataSet == null) {
                return 0;
            }
            // The first row must be read before getValue can be used. The value is cast straight
            // to Integer, so the query's first column must come back as an Integer.
            dataSet.next();
            return (Integer) dataSet.getValue(1);
        } catch (Exception e) {
            log.log(Level.SEVERE,"Exception occured when getting partitioned days",e);
        }finally {
            // Cleanup closes the DataSet before its connection. Cleanup errors are only logged, so
            // they never replace the method's result.
            try {
                if(dataSet != null){
                    dataSet.close();
                }
                if(conn != null){
                    conn.close();
                }
            }
            catch (Exception e){
                log.log(Level.SEVERE,"Unable to cleanup db resources",e);
            }
        }
        return 0;
    }
    /**
     * Returns COUNT(colName) over tableName for the rows matching criteria. Unlike
     * getCountWithSelectQuery, failures are logged and then rethrown. COUNT on a column counts
     * only rows where that column is not null.
     */
    public static int getRowCount(String tableName, Criteria criteria, String colName) throws Exception {
            Connection conn = null;
            DataSet dataSet = null;
            try {
                RelationalAPI relAPI = RelationalAPI.getInstance();
                Table table = new Table(tableName);
                SelectQuery query = new SelectQueryImpl(table);
                Column col = new Column(tableName,colName);
                // count() returns a new aggregate Column, which is why the result is assigned back
                // to col.
                col = col.count();
                query.addSelectColumn(col);
                query.setCriteria(criteria);
                conn = relAPI.getConnection();
                dataSet = relAPI.executeQuery(query,conn);
                if (dataSet == null) {
                    return 0;
                }
                // An aggregate without GROUP BY returns exactly one row, so a single next()
                // reaches the count.
                dataSet.next();
                return (Integer) dataSet.getValue(1);
            } catch (Exception ex) {
                log.log(Level.SEVERE,ex.getMessage(),ex);
                throw ex;
            }finally {
                try {
                    if(dataSet != null){
                        dataSet.close();
                    }
                    if(conn != null){
                        conn.close();
                    }
                }
                catch (Exception e){
                    log.log(Level.SEVERE,"Unable to cleanup db resources",e);
                }
            }

    }

    /**
     * Same as the Criteria overload but with no filter, so it counts non-null colName values
     * across the whole table.
     */
    public static int getRowCount(String tableName, String colName) throws Exception {
            Connection conn = null;
            DataSet dataSet = null;
            try {
                RelationalAPI relAPI = RelationalAPI.getInstance();
                Table table = new Table(tableName);
                SelectQuery query = new SelectQueryImpl(table);
                Column col = new Column(tableName,colName);
                col = col.count();
                query.addSelectColumn(col);
                conn = relAPI.getConnection();
                dataSet = relAPI.executeQuery(query,conn);
                if (dataSet == null) {
                    return 0;
                }
                dataSet.next();
                return (Integer) dataSet.getValue(1);
            } catch (Exception ex) {
                log.log(Level.SEVERE,ex.getMessage(),ex);
                throw ex;
            }finally {
                try {
                    if(dataSet != null){
                        dataSet.close();
                    }
                    if(conn != null){
                        conn.close();
                    }
                }
                catch (Exception e){
                    log.log(Level.SEVERE,"Unable to cleanup db resources",e);
                }
            }

    }

    /**
     * Equality-filter variant with case-sensitive matching. Java picks the more specific Criteria
     * overload when the third argument's static type is Criteria or it is a literal null, so this
     * one only receives other object types.
     */
    public static int getRowCount(String tableName, String colName, Object criteria) throws Exception {
        return getRowCount(tableName, colName, criteria, true);
    }

    /**
     * Counts rows where colName equals criteria, comparing with or without case as isCaseSensitive
     * says. The same column is both counted and filtered, so null values never match and never
     * count.
     */
    public static int getRowCount(String tableName, String colName, Object criteria, boolean isCaseSensitive) throws Exception {
            Connection conn = null;
            DataSet dataSet = null;
            try {
                RelationalAPI relAPI = RelationalAPI.getInstance();
                Table table = new Table(tableName);
                SelectQuery query = new SelectQueryImpl(table);
                Column col = new Column(tableName,colName);
                col = col.count();
                // A second Column instance is built for the filter because col was replaced by its
                // count() aggregate.
                Column col2 = new Column(tableName,colName);
                Criteria crit = new Criteria(col2, criteria, QueryConstants.EQUAL, isCaseSensitive);
                query.setCriteria(crit);
                query.addSelectColumn(col);
                conn = relAPI.getConnection();
                dataSet = relAPI.executeQuery(query,conn);
                if (dataSet == null) {
                    return 0;
                }
                dataSet.next();
                return (Integer) dataSet.getValue(1);
            } catch (Exception ex) {
                log.log(Level.SEVERE,ex.getMessage(),ex);
                throw ex;
            }finally {
                try {
                    if(dataSet != null){
                        dataSet.close();
                    }
                    if(conn != null){
                        conn.close();
                    }
                }
                catch (Exception e){
                    log.log(Level.SEVERE,"Unable to cleanup db resources",e);
                }
            }

    }

    /**
     * Behaves the same as getRowCount(tableName, criteria, colName), only with the parameter order
     * changed. getActiveRiskCountWithType calls this form.
     */
    public static int getRowCount(String tableName, String colName, Criteria criteria) throws Exception {
            Connection conn = null;
            DataSet dataSet = null;
            try {
                RelationalAPI relAPI = RelationalAPI.getInstance();
                Table table = new Table(tableName);
                SelectQuery query = new SelectQueryImpl(table);
                Column col = new Column(tableName,colName);
                col = col.count();
                query.setCriteria(criteria);
                query.addSelectColumn(col);
                conn = relAPI.getConnection();
                dataSet = relAPI.executeQuery(query,conn);
                if (dataSet == null) {
                    return 0;
                }
                dataSet.next();
                return (Integer) dataSet.getValue(1);
            } catch (Exception ex) {
                log.log(Level.SEVERE,ex.getMessage(),ex);
                throw ex;
            }finally {
                try {
                    if(dataSet != null){
                        dataSet.close();
                    }
                    if(conn != null){
                        conn.close();
                    }
                }
                catch (Exception e){
                    log.log(Level.SEVERE,"Unable to cleanup db resources",e);
                }
            }

    }
    /**
     * Returns colName read as a Long from each matching row, in whatever order the database
     * returns them. Duplicates are kept. The result is an empty list when the DataSet is null or
     * nothing matches, and any failure is rethrown after logging.
     */
    public static List<Long>   getAllRow(String tableName, String colName, Criteria criteria) throws Exception {
        Connection conn = null;
        DataSet dataSet = null;
        List<Long> id = new ArrayList<>();
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            Table table = new Table(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            Column col = new Column(tableName,colName);
            query.setCriteria(criteria);
            query.addSelectColumn(col);
            conn = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query,conn);
            if (dataSet == null) {
                return id;
            }
            while(dataSet.next()){
                Long  value = dataSet.getAsLong(1);
                id.add(value);


            }
        } catch (Exception ex) {
            log.log(Level.SEVERE,ex.getMessage(),ex);
            throw ex;
        }finally {
            try {
                if(dataSet != null){
                    dataSet.close();
                }
                if(conn != null){
                    conn.close();
                }
            }
            catch (Exception e){
                log.log(Level.SEVERE,"Unable to cleanup db resources",e);
            }
        }
        return id;

    }

    /**
     * Adds one entry to uidNameMap per matching row. Position 1 of colNameList must be a numeric
     * column, read as the Long key, and position 2 a text column, read as the value. Entries
     * already in the map stay unless a row has the same key. Between rows with equal keys, the one
     * read last wins.
     */
    public static void getAllUidNameRow(Map<Long,String> uidNameMap, String tableName, List<String> colNameList, Criteria criteria) throws SQLException, QueryConstructionException {
        Connection conn = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            Table table = new Table(tableName);
            SelectQuery query = new SelectQueryImpl(table);
            for (String colName: colNameList) {
                Column col = new Column(tableName,colName);
                query.addSelectColumn(col);
            }
            query.setCriteria(criteria);
            conn = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query,conn);
            if (dataSet == null) {
                return;
            }
            while(dataSet.next()){
                Long value = dataSet.getAsLong(1);
                String name = dataSet.getAsString(2);
                uidNameMap.put(value,name);
                
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE,ex.getMessage(),ex);
            // Rethrowing the caught Exception still type-checks because Java's precise rethrow
            // only considers the checked exceptions the try body can throw.
            throw ex;
        }finally {
            try {
                if(dataSet != null){
                    dataSet.close();
                }
                if(conn != null){
                    conn.close();
                }
            }
            catch (Exception e){
                log.log(Level.SEVERE,"Unable to cleanup db resources",e);
            }
        }

    }

    /**
     * Counts the UIDs of active-risk rows for one auth UID and status whose RISK_NAME is one of
     * the names in list. All three conditions are ANDed.
     */
    public static int getActiveRiskCountWithType(Long aws_auth_uid, boolean status, ArrayList<String> list) throws Exception {

        Criteria cri = new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "AWS_AUTH_UID"), aws_auth_uid, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "STATUS"), status, QueryConstants.EQUAL));
        Criteria cri1 = new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "RISK_NAME"), list.toArray(new String[0]), QueryConstants.IN);
        return getRowCount("CIEM_AWS_RISK_ACTIVE", "UID", cri.and(cri1));
    }

    /**
     * Groups the account's risks of one entity type and status by ENTITY_UID and buckets each
     * entity by the sum of its PERCENTAGE values. A sum of 1 is low, 2 is medium, 3 to 5 is high,
     * and any other sum is critical. no_impact_count is totalCount minus the bucketed entities. It
     * is not clamped, so it goes negative when totalCount is smaller. Example: totalCount 10 and
     * sums 1, 2, 4, 7 give one entity in each bucket and no_impact_count 6.
     */
    public static JSONObject getSeverityChart(Long aws_auth_uid, String type, boolean status, int totalCount) throws Exception {

        SelectQuery query0 = new SelectQueryImpl(new Table("CIEM_AWS_RISK_ACTIVE"));
        Criteria crit0 = new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "AWS_AUTH_UID"), aws_auth_uid, QueryConstants.EQUAL);
        Criteria crit1 = new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "ENTITY_TYPE"), type, QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "STATUS"), status, QueryConstants.EQUAL);
        query0.addSelectColumn(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "PERCENTAGE").summation());
        query0.setCriteria(crit0.and(crit1).and(crit2));
        query0.setGroupByClause(new GroupByClause(Arrays.asList(new GroupByColumn[]{new GroupByColumn(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "ENTITY_UID"), false)})));
        RelationalAPI relapi = RelationalAPI.getInstance();
        // The generated SQL string is not used. Only query0 itself is executed below.
        relapi.getSelectSQL(query0);
        JSONObject result = new JSONObject();
        Long low_count = 0L;
        Long medium_count = 0L;
        Long critical_count = 0L;
        Long high_count = 0L;
        Long no_impact_count =0L;
        // Both resources are closed by try-with-resources, the DataSet first because resources
        // close in reverse order.
        try (Connection conn = relapi.getConnection(); DataSet dataSet = relapi.executeQuery(query0, conn)) {
            if (dataSet != null) {
                while (dataSet.next()) {
                    Long percentage = dataSet.getAsLong(1);
                    // Comparing a Long with a long literal unboxes it, so this is a numeric
                    // comparison and not a reference comparison.
                    if(percentage == 1L){
                        low_count++;
                    }
                    else if(percentage == 2L){
                        medium_count++;
                    }
                    else if(percentage>=3L && percentage<=5L){
                        high_count++;
                    }
                    else{
                        critical_count++;
                    }
                }
            }
        }
        // Each result row is one entity, so the four counters add up to the number of distinct
        // ENTITY_UIDs that have at least one matching risk.
        no_impact_count = totalCount - (low_count+ medium_count + high_count+ critical_count);
        result.put("totalCount",totalCount);
        result.put("low_count",low_count);
        result.put("medium_count",medium_count);
        result.put("critical_count",critical_count);
        result.put("high_count",high_count);
        result.put("no_impact_count",no_impact_count);
        return result;
    }
    /**
     * Loads all active risks of one entity and turns their RISK_UIDs into RISKMAP codes joined by
     * commas, ordered by PERCENTAGE and then RISK_NAME. Example: UIDs 1 and 4 give "MFA,SAPU".
     * UIDs that have no RISKMAP entry, such as 12, are skipped. "No Risk" is returned when nothing
     * maps.
     */
    public static String getActiveRiskImage(Long awsAuthID, Long entityid, String type) throws Exception {
        List<String> result = new ArrayList<>();
        SelectQuery query0 = new SelectQueryImpl(new Table("CIEM_AWS_RISK_ACTIVE", "CIEM_AWS_RISK_ACTIVE"));
        Column col0 = Column.getColumn("CIEM_AWS_RISK_ACTIVE", "*");
        query0.addSelectColumn(col0);
        Column awsAuthUid = Column.getColumn("CIEM_AWS_RISK_ACTIVE", "AWS_AUTH_UID");
        Criteria crit0 = new Criteria(awsAuthUid, awsAuthID, QueryConstants.EQUAL);
        Column entityType = Column.getColumn("CIEM_AWS_RISK_ACTIVE", "ENTITY_TYPE");
        Criteria crit1 = new Criteria(entityType, type, QueryConstants.EQUAL);
        Column status = Column.getColumn("CIEM_AWS_RISK_ACTIVE", "STATUS");
        Criteria crit2 = new Criteria(status, true, QueryConstants.EQUAL);
        Column entityUid = Column.getColumn("CIEM_AWS_RISK_ACTIVE", "ENTITY_UID");
        Criteria crit3 = new Criteria(entityUid, entityid, QueryConstants.EQUAL);
        query0.setCriteria(crit0.and(crit1).and(crit2).and(crit3));
        List<SortColumn> orderbyList0 = new ArrayList<>();
        Column percentage = Column.getColumn("CIEM_AWS_RISK_ACTIVE", "PERCENTAGE");
        SortColumn sc0 = new SortColumn(percentage, false, false, null);
        orderbyList0.add(sc0);
        Column riskName = Column.getColumn("CIEM_AWS_RISK_ACTIVE", "RISK_NAME");
        SortColumn sc1 = new SortColumn(riskName, true, false, null);
        orderbyList0.add(sc1);
        query0.addSortColumns(orderbyList0);
        // The rows are fetched through the persistence layer as a DataObject rather than through a
        // raw DataSet, so no connection handling is needed here.
        DataObject dob = CIEMLookupUtil.getPersistence().get(query0);
        // The DataObject has no such table when no row matched, so this check leads to the "No
        // Risk" result.
        if (dob.containsTable("CIEM_AWS_RISK_ACTIVE")) {
            Iterator itr = dob.getRows("CIEM_AWS_RISK_ACTIVE");
            while (itr.hasNext()) {
                Row row = (Row)itr.next();
                Long riskUId = (Long)row.get("RISK_UID");
                if (RISKMAP.containsKey(riskUId)) {
                    result.add(RISKMAP.get(riskUId));
                }
            }
        }
        if (result.size() > 0) {
            return String.join(",", result);
        }
        return "No Risk";
    }
    /**
     * Fills RISKMAP with the codes for UIDs 1 to 11. Calling it again just rewrites the same
     * values.
     */
    public static void initializeRiskMap() {
        RISKMAP.put(1L, "MFA");
        RISKMAP.put(2L, "PNR");
        RISKMAP.put(3L, "ANR");
        RISKMAP.put(4L, "SAPU");
        RISKMAP.put(5L, "EPU");
        RISKMAP.put(6L, "SAPG");
        RISKMAP.put(7L, "EPG");
        RISKMAP.put(8L, "SAPR");
        RISKMAP.put(9L, "EPR");
        RISKMAP.put(10L, "IU");
        RISKMAP.put(11L, "IR");

    }

    /**
     * UIDs 4, 6 and 8 share "sap-risk", 5, 7 and 9 share "epu-risk", and 10 and 11 share
     * "iu-risk".
     */
    public static void initializeRiskMapClass() {
        RISKMAPCLASS.put(1L, "mfa-risk");
        RISKMAPCLASS.put(2L, "pnr-risk");
        RISKMAPCLASS.put(3L, "anr-risk");
        RISKMAPCLASS.put(4L, "sap-risk");
        RISKMAPCLASS.put(5L, "epu-risk");
        RISKMAPCLASS.put(6L, "sap-risk");
        RISKMAPCLASS.put(7L, "epu-risk");
        RISKMAPCLASS.put(8L, "sap-risk");
        RISKMAPCLASS.put(9L, "epu-risk");
        RISKMAPCLASS.put(10L, "iu-risk");
        RISKMAPCLASS.put(11L, "iu-risk");

    }


    /**
     * Each message is looked up once and stored as a plain string. Later changes to the message
     * resources are not seen until this method runs again.
     */
    public static void initializeRiskMapI18N() throws Exception {
        RISKMAPI18N.put(1L, I18N.getMsg("ciem.riskName.mfa"));
        RISKMAPI18N.put(2L, I18N.getMsg("ciem.riskName.pnr"));
        RISKMAPI18N.put(3L, I18N.getMsg("ciem.riskName.anr"));
        RISKMAPI18N.put(4L, I18N.getMsg("ciem.riskName.sapu"));
        RISKMAPI18N.put(5L, I18N.getMsg("ciem.riskName.epu"));
        RISKMAPI18N.put(6L, I18N.getMsg("ciem.riskName.sapg"));
        RISKMAPI18N.put(7L, I18N.getMsg("ciem.riskName.epg"));
        RISKMAPI18N.put(8L, I18N.getMsg("ciem.riskName.sapr"));
        RISKMAPI18N.put(9L, I18N.getMsg("ciem.riskName.epr"));
        RISKMAPI18N.put(10L, I18N.getMsg("ciem.riskName.iu"));
        RISKMAPI18N.put(11L, I18N.getMsg("ciem.riskName.ir"));
        RISKMAPI18N.put(12L, I18N.getMsg("ciem.riskName.rr"));

    }

    /**
     * Unlike RISKMAPI18N, UIDs 4, 6 and 8 all use the ".identity.sap" key, and 5, 7 and 9 all use
     * ".identity.ep".
     */
    public static void identityRiskMapI18N() throws Exception {
        IDENTITYRISKMAPI18N.put(1L, I18N.getMsg("ciem.riskName.identity.mfa"));
        IDENTITYRISKMAPI18N.put(2L, I18N.getMsg("ciem.riskName.identity.pnr"));
        IDENTITYRISKMAPI18N.put(3L, I18N.getMsg("ciem.riskName.identity.anr"));
        IDENTITYRISKMAPI18N.put(4L, I18N.getMsg("ciem.riskName.identity.sap"));
        IDENTITYRISKMAPI18N.put(5L, I18N.getMsg("ciem.riskName.identity.ep"));
        IDENTITYRISKMAPI18N.put(6L, I18N.getMsg("ciem.riskName.identity.sap"));
        IDENTITYRISKMAPI18N.put(7L, I18N.getMsg("ciem.riskName.identity.ep"));
        IDENTITYRISKMAPI18N.put(8L, I18N.getMsg("ciem.riskName.identity.sap"));
        IDENTITYRISKMAPI18N.put(9L, I18N.getMsg("ciem.riskName.identity.ep"));
        IDENTITYRISKMAPI18N.put(10L, I18N.getMsg("ciem.riskName.identity.iu"));
        IDENTITYRISKMAPI18N.put(11L, I18N.getMsg("ciem.riskName.identity.ir"));
        IDENTITYRISKMAPI18N.put(12L, I18N.getMsg("ciem.riskName.identity.rr"));

    }

    /**
     * Appends one {day, total, fixed, yettofix} object per day over the same seven-day window as
     * getWeeklyExcessiveCount. total is the running count of risks created in
     * CIEM_AWS_RISK_ACTIVE, fixed is the running count of rows resolved in CIEM_AWS_RISK_RESOLVED,
     * and yettofix is their difference. Example: created 3 and resolved 1 on one day, then 0 and 2
     * the next, gives total 3, fixed 1, yettofix 2 and then total 3, fixed 3, yettofix 0.
     */
    public static void getWeeklyEntityCount(JSONArray weeklyEntityCount, List<Long> awsAuthUid) throws Exception {
        String inClause = convertListToCommaSeparatedString(awsAuthUid);
        String listAuthId = "IN (" + inClause + ")";
        String query = "";
        if(CloudEntitlementsHandler.isMSSQL){
            // The created and resolved counts are grouped per date in separate CTEs and LEFT
            // JOINed onto the date series. A day with no activity therefore still gets a row, with
            // both counts turned into 0.
            query = "WITH "+ "date_series AS (SELECT CAST(GETDATE() AS DATE) AS date UNION ALL SELECT DATEADD(DAY, -1, date) FROM date_series WHERE date > DATEADD(DAY, -6, CAST(GETDATE() AS DATE))), "+
                     "create_dates AS (SELECT CAST(CREATED_TIME AS DATE) AS date, DATENAME(WEEKDAY, CREATED_TIME) AS day_name, COUNT(*) AS create_count FROM CIEM_AWS_RISK_ACTIVE WHERE CREATED_TIME >= DATEADD(DAY, -6, CAST(GETDATE() AS DATE)) AND AWS_AUTH_UID "+listAuthId+" GROUP BY CAST(CREATED_TIME AS DATE), DATENAME(WEEKDAY, CREATED_TIME)), "+
                    "move_dates AS (SELECT CAST(RESOLVED_TIME AS DATE) AS date, DATENAME(WEEKDAY, RESOLVED_TIME) AS day_name, COUNT(*) AS move_count FROM CIEM_AWS_RISK_RESOLVED WHERE RESOLVED_TIME >= DATEADD(DAY, -6, CAST(GETDATE() AS DATE)) AND AWS_AUTH_UID "+listAuthId+" GROUP BY CAST(RESOLVED_TIME AS DATE), DATENAME(WEEKDAY, RESOLVED_TIME)) "+
                    "SELECT ds.date, DATENAME(WEEKDAY, ds.date) AS day_name, ISNULL(c.create_count, 0) AS create_count, ISNULL(m.move_count, 0) AS move_count FROM date_series ds LEFT JOIN create_dates c ON ds.date = c.date LEFT JOIN move_dates m ON ds.date = m.date ORDER BY ds.date ASC;";
        }else{
            // Here create_dates and move_dates filter with NOW() minus seven days as a timestamp.
            // Only rows whose date matches one of the seven series dates survive the join.
            query = "WITH "+ "date_series AS (SELECT generate_series(NOW()::date - INTERVAL '6 days', NOW()::date, INTERVAL '1 day') AS date), "+
                     "create_dates AS (SELECT DATE(CREATED_TIME) AS date, TO_CHAR(CREATED_TIME, 'Day') AS day_name, COUNT(*) AS create_count FROM CIEM_AWS_RISK_ACTIVE WHERE CREATED_TIME >= NOW() - INTERVAL '7 days' AND AWS_AUTH_UID "+listAuthId+" GROUP BY DATE(CREATED_TIME), TO_CHAR(CREATED_TIME, 'Day')), "+
                    "move_dates AS (SELECT DATE(RESOLVED_TIME) AS date, TO_CHAR(RESOLVED_TIME, 'Day') AS day_name, COUNT(*) AS move_count FROM CIEM_AWS_RISK_RESOLVED WHERE RESOLVED_TIME >= NOW() - INTERVAL '7 days' AND AWS_AUTH_UID "+listAuthId+" GROUP BY DATE(RESOLVED_TIME), TO_CHAR(RESOLVED_TIME, 'Day')) "+
                    "SELECT ds.date, TO_CHAR(ds.date, 'Day') AS day_name, COALESCE(c.create_count, 0) AS create_count, COALESCE(m.move_count, 0) AS move_count FROM date_series ds LEFT JOIN create_dates c ON ds.date = c.date LEFT JOIN move_dates m ON ds.date = m.date ORDER BY ds.date ASC;";
        }
        RelationalAPI relAPI = RelationalAPI.getInstance();
        try(Connection conn = relAPI.getConnection();) {
           DataSet dataSet = relAPI.executeQuery(query, conn);
            Long create_count =0L;
            Long move_count =0L;
            Long diff =0L;
           while (dataSet.next()) {
                JSONObject obj = new JSONObject();
                String day_name   = dataSet.getAsString("day_name");
                create_count = create_count + dataSet.getAsLong("create_count");
                 move_count = move_count + dataSet.getAsLong("move_count");
                 // Adding each day's created minus resolved keeps diff equal to create_count minus
                 // move_count after every row.
                 diff = diff + (dataSet.getAsLong("create_count") - dataSet.getAsLong("move_count"));
                obj.put("day",day_name.substring(0,3));
                obj.put("total",create_count);
                obj.put("fixed",move_count);
                obj.put("yettofix",diff);
                // The object is built before this check but only appended once total is nonzero.
                // Leading days that have resolutions but no creations are dropped.
                if(create_count != 0L){
                    weeklyEntityCount.put(obj);
                }
            
           }
            dataSet.close();
        }
        catch (Exception e) {
            throw new Exception(e);
        }
    
    }

    /**
     * Joins the values with ", ", for example [5, 9] becomes "5, 9". An empty list gives "", and a
     * null element becomes "null" through String.valueOf.
     */
    public static String convertListToCommaSeparatedString(List<Long> list) {
        return list.stream()
                   .map(String::valueOf)
                   .collect(Collectors.joining(", "));
    }
}
