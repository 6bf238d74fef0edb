/*
 * Builds the JSON payload for an AWS account dashboard: entity counts, severity charts, a weekly
 * trend chart, a top-risk entity table and a recent-activity feed, keyed by the account's auth
 * UID. entityCountWithAwsAuthUid drives the main path, calling the chart, insight and activity
 * helpers, which each write into one shared JSONObject under their own key. Only the chosen keys
 * are then copied into the result. getDashBoardTile reuses getTopInsights with fixed risk-UID
 * filters to fill single tiles. Chart specs go out as prebuilt JSON strings, and table cells as
 * HTML fragments with link-to route elements, with entity and user names escaped by escapeHtml.
 */
package com.calvodex.ciem.aws.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ciem.CloudEntitlementsHandler;
import com.calvodex.ciem.dashboard.DashBoardAPIUtils;
import com.calvodex.ciem.util.CIEMLookupUtil;
import com.calvodex.ciem.util.DBUtils;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and one static logger, so there is no per-instance state; methods
 * share data only through the JSONObject passed between them.
 */
public class AWSDashBoardUtils {

    /**
     * Used only inside getTopInsights, to record query failures and resource cleanup failures that
     * are swallowed there rather than rethrown.
     */
    private static Logger log = Logger.getLogger(AWSDashBoardUtils.class.getName());

    /**
     * Counts IAM users, roles and groups for the account, turns those counts into severity
     * breakdowns, then fills a scratch JSONObject through createDashBoardChart,
     * getWeeklyEntityCountChart, getTopInsights and getRecentActivities. The severity charts must
     * exist before createDashBoardChart runs, since it reads their count keys. Each helper writes
     * its own key, so the later calls do not depend on one another.
     */
    public static JSONObject entityCountWithAwsAuthUid(Long aws_auth_uid) throws Exception {

        JSONObject jObj = new JSONObject();

        int userCount = 0, roleCount = 0, groupCount = 0;


        // Each count is taken on the UID column with an equality criterion on AWS_AUTH_UID, so it
        // covers only entities that belong to this account.
        userCount = DBUtils.getRowCount("CIEM_AWS_IAM_USER", "UID", AWSDashBoardUtils.getEqualCriteria("CIEM_AWS_IAM_USER", "AWS_AUTH_UID", aws_auth_uid));

        roleCount = DBUtils.getRowCount("CIEM_AWS_IAM_ROLE", "UID", AWSDashBoardUtils.getEqualCriteria("CIEM_AWS_IAM_ROLE","AWS_AUTH_UID", aws_auth_uid));

        groupCount = DBUtils.getRowCount("CIEM_AWS_IAM_GROUP", "UID", AWSDashBoardUtils.getEqualCriteria("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID", aws_auth_uid));

        // The entity count is passed with each call, so the returned object carries a totalCount
        // alongside its per-severity counts, and createDashBoardChart later reads both.
        JSONObject userSeverityCount = DBUtils.getSeverityChart(aws_auth_uid, "USER", true, userCount);
        JSONObject groupSeverityCount = DBUtils.getSeverityChart(aws_auth_uid, "GROUP", true, groupCount);
        JSONObject roleSeverityCount = DBUtils.getSeverityChart(aws_auth_uid, "ROLE", true, roleCount);
        JSONObject dashBoardChart = new JSONObject();

        // Writes overAllExposureChart and entitiesChart into dashBoardChart; both are JSON text
        // built from the three severity objects.
        createDashBoardChart(dashBoardChart, userSeverityCount, groupSeverityCount, roleSeverityCount);

        List<Long> authid = new ArrayList<>();
        // The weekly and insight helpers take a list of auth UIDs so they can cover several
        // accounts; here the list holds just this one.
        authid.add(aws_auth_uid); getWeeklyEntityCountChart(dashBoardChart, authid);

        List<Long> riskUidFilter = new ArrayList<>();
        // The account name comes from the CIEM_CLOUD_ACCOUNTS row whose UID equals the auth UID.
        // Passing it to getTopInsights means that method does not repeat this lookup for every
        // result row.
        String accntname = (String) CIEMLookupUtil.getObjects("CIEM_CLOUD_ACCOUNTS",new Criteria(Column.getColumn("CIEM_CLOUD_ACCOUNTS", "UID"),aws_auth_uid,QueryConstants.EQUAL)).getRow("CIEM_CLOUD_ACCOUNTS").get("ACCOUNT_NAME");
        // An empty risk filter adds no RISK_UID clause, so all active risks count toward each
        // entity's total; a range of 10 keeps only the ten entities with the highest summed
        // PERCENTAGE.
        getTopInsights(dashBoardChart, authid, "entityTableData", riskUidFilter, 10, accntname,null, null);

        getRecentActivities(dashBoardChart, aws_auth_uid);

        // Only these five keys go to the caller. Anything else the helpers wrote into
        // dashBoardChart stays behind.
        jObj.put("weeklyChart", dashBoardChart.get("weeklyChart"));
        jObj.put("entitiesChart", dashBoardChart.get("entitiesChart"));
        jObj.put("overAllExposureChart", dashBoardChart.get("overAllExposureChart"));
        jObj.put("entityTableData", dashBoardChart.get("entityTableData"));
        jObj.put("recentActivityData",dashBoardChart.get("recentActivityData"));

		return jObj;
    }
    /**
     * Gets per-day counts from DBUtils and turns them into three data arrays (total, fixed, yet to
     * fix), which are spliced into a fixed chart spec stored as a string under weeklyChart.
     */
    public static void getWeeklyEntityCountChart(JSONObject dashBoardChart, List<Long> authid) throws Exception {

        JSONArray weeklyEntityCount = new JSONArray();
        DBUtils.getWeeklyEntityCount(weeklyEntityCount, authid);

        // Each builder opens with two brackets and each point adds a ["day",n] pair. For days
        // Mon=3 and Tue=5 the total string becomes [[["Mon",3],["Tue",5]]]; with no days it stays
        // [[]].
        StringBuilder totalBuilder = new StringBuilder("[[");
        StringBuilder fixedBuilder = new StringBuilder("[[");
        StringBuilder yetToFixBuilder = new StringBuilder("[[");
        for (int i = 0; i < weeklyEntityCount.length(); i++) {
            JSONObject jsonObject = weeklyEntityCount.getJSONObject(i);
            String day = jsonObject.getString("day");
            int total = jsonObject.getInt("total");
            int fixed = jsonObject.getInt("fixed");
            int yettofix = jsonObject.getInt("yettofix");
            totalBuilder.append(String.format("[\"%s\",%d]", day, total));
            fixedBuilder.append(String.format("[\"%s\",%d]", day, fixed));
            yetToFixBuilder.append(String.format("[\"%s\",%d]", day, yettofix));
            // The comma is added between points only, never after the last one, so the output
            // stays valid JSON.
            if (i < weeklyEntityCount.length() - 1) {
                totalBuilder.append(",");
                fixedBuilder.append(",");
                yetToFixBuilder.append(",");
            }
        }
        totalBuilder.append("]]");
        fixedBuilder.append("]]");
        yetToFixBuilder.append("]]");

        String totalString = totalBuilder.toString();
        String fixedString = fixedBuilder.toString();
        String yetToFixString = yetToFixBuilder.toString();
        // The spec has two line series (fixed, then yet to fix) and one bar series for totals,
        // with names taken from I18N message keys. The three data strings are inserted raw, so
        // they must already be valid JSON arrays.
        String weeklyChart = "{\"canvas\":{\"title\":{\"fontColor\":\"#A26100\",\"text\":\"Line with marker animation\"},\"background\":{\"color\":\"transparent\"},\"border\":{\"color\":\"#D17171\"},\"title\":{\"show\":false},\"subtitle\":{\"show\":false},\"border\":{\"show\":false},\"shadow\":{\"show\":false}},\"seriesdata\":{\"chartdata\":[{\"color\":\"#4BC4A3\",\"type\":\"line\",\"seriesname\":\""+I18N.getMsg("ciem.dashboard.chart1.title1")+"\",\"data\":" + fixedString + "}, {\"color\":\"#2D9EE4\",\"type\":\"line\",\"seriesname\":\""+I18N.getMsg("ciem.dashboard.chart1.title2")+"\",\"data\":" + yetToFixString + "}, {\"color\":\"#ffe9ea\",\"strokeWidth\":1,\"strokeColor\":\"#ffaaaa\",\"type\":\"bar\",\"seriesname\":\""+I18N.getMsg("ciem.dashboard.chart1.title3")+" \",\"data\":" + totalString + "}]},\"metadata\":{\"axes\":{\"x\":[0],\"y\":[[1]],\"clr\":[3],\"tooltip\":[\"<span style='font-size:18px;text-decoration: underline;'>{{val(2)}}</span>\",0,1]},\"columns\":[{\"dataindex\":0,\"columnname\":\"Day\",\"datatype\":\"ordinal\"},{\"dataindex\":1,\"columnname\":\"Identities\",\"datatype\":\"numeric\"},{\"dataindex\":1,\"columnname\":\"Risks\",\"datatype\":\"numeric\"},{\"columnname\":\"Product Category\"}]},\"chart\":{\"axes\":{\"rotated\":false,\"xaxis\":{\"label\":{\"text\":\"Day\",\"show\":false},\"axisline\":{\"color\":\"#535557\",\"show\":true},\"grid\":{\"color\":\"#958F8F\",\"show\":false}},\"yaxis\":[{\"label\":{\"text\":\"Risks\",\"show\":false},\"minRange\":\"0\"}]},\"plot\":{\"animation\":{\"duration\":400},\"plotoptions\":{\"line\":{\"outerPadding\":0.04,\"mode\":\"linear\",\"strokeWidth\":3,\"dashStyle\":\"shortdash\",\"marker\":{\"outerFillColor\":null,\"outerStrokeColor\":null,\"outerFillOpacity\":0.5,\"innerFillOpacity\":0.5,\"outerStrokeOpacity\":0.3,\"innerStrokeOpacity\":0.3},\"animation\":{\"blink\":{\"enabled\":true},\"marquee\":{\"enabled\":true,\"duration\":500}}},\"bar\":{\"legendHighlightEffect\":{\"selectedSeries\":\"hatchfill\"},\"border\":{\"show\":true,\"color\":\"#FFAAAA\",\"radius\":3}}},\"background\":{\"color\":\"transparent\"},\"allowDuplicateCategories\":false}},\"tooltip\":{\"opacity\":1,\"backgroundColor\":\"#333\"},\"legend\":{\"fontSize\":10,\"hAlign\":\"center\",\"vAlign\":\"bottom\"},\"map\":{\"strokeColor\":\"#D4CECE\",\"graticule\":{\"strokeColor\":\"#A48787\"},\"fillColor\":\"#C2B5B5\"}}";

        dashBoardChart.put("weeklyChart",weeklyChart);
    }
    /**
     * Reads up to 20 CIEM_AUDIT rows for the account, newest first, and renders each as an HTML
     * block with its operation type, the acting user, an optional entity name and a formatted
     * time. The whole feed ends up under recentActivityData.
     */
    private static void getRecentActivities(JSONObject dashBoardChart, Long aws_auth_uid) throws DataAccessException
    {
        JSONObject recentActivitiesResult = new JSONObject();
        StringBuilder htmlBuilder = new StringBuilder();
        // The account name is looked up here separately; the caller's copy is not passed in.
        String accntname = (String) CIEMLookupUtil.getObjects("CIEM_CLOUD_ACCOUNTS",new Criteria(Column.getColumn("CIEM_CLOUD_ACCOUNTS", "UID"),aws_auth_uid,QueryConstants.EQUAL)).getRow("CIEM_CLOUD_ACCOUNTS").get("ACCOUNT_NAME");

        SelectQuery query0 = new SelectQueryImpl(new Table("CIEM_AUDIT"));
        query0.addSelectColumn(Column.getColumn("CIEM_AUDIT", "*"));
        query0.setCriteria(new Criteria(Column.getColumn("CIEM_AUDIT", "ACCOUNTNAME"), accntname, QueryConstants.EQUAL));
        query0.setCriteria(new Criteria(Column.getColumn("CIEM_AUDIT", "AWS_AUTH_UID"), aws_auth_uid, QueryConstants.EQUAL));
        // A descending sort on OPERATIONAUDITTIME puts the newest activity first, so the range
        // below keeps the latest entries.
        query0.addSortColumn(new SortColumn(new Column("CIEM_AUDIT", "OPERATIONAUDITTIME"),false));
        // Limits the fetch to 20 rows, so the feed never shows more than 20 activities.
        query0.setRange(new Range(1, 20));
        DataObject dob0 = CIEMLookupUtil.getPersistence().get(query0);
        Iterator itr0;
        if (dob0.containsTable("CIEM_AUDIT")) {
            itr0 = dob0.getRows("CIEM_AUDIT");
            while (itr0.hasNext()) {
                Row recentActions = (Row) itr0.next();
                // OPERATION_ID is read as an Integer and unboxed to pick which message layout to
                // use.
                Integer operationId = ((Integer) recentActions.get("OPERATION_ID")).intValue();
                String operationType = (String) recentActions.get("OPERATIONTYPE");
                String username = (String) recentActions.get("USERNAME");
                Timestamp recentTimestamp = (Timestamp) recentActions.get("OPERATIONAUDITTIME");
                // The pattern yields an abbreviated month, day, year and a 12-hour time with an
                // AM/PM marker, in the JVM default locale.
                SimpleDateFormat timeFormat = new SimpleDateFormat("MMM d, yyyy hh:mm a");
                String operationTime = timeFormat.format(recentTimestamp);

                // The two ID sets share no value, so each audit row adds at most one block; a row
                // whose ID is in neither set is skipped.
                Set<Integer> accountOperationId = new HashSet<>(Arrays.asList(2,4,5,6,7,8,9,15,16));
                Set<Integer> entityOperationId = new HashSet<>(Arrays.asList(11,12,13,14,17,18));
                // Account-level operations name only the acting user.
                if (accountOperationId.contains(operationId)) {
                    htmlBuilder.append("<div class=\"recent-activity\">")
                            .append("<div class=\"activity-msg\">")
                            .append(operationType).append(" by <b>").append(escapeHtml(username)).append("</b>")
                            .append("</div>")
                            .append("<div class=\"activity-time\">")
                            .append(operationTime)
                            .append("</div>")
                            .append("</div>");
                }
                // Entity-level operations also name the affected entity, read from ENTITYNAME and
                // escaped like the username.
                if (entityOperationId.contains(operationId)) {
                    String entity = (String) recentActions.get("ENTITYNAME");
                    htmlBuilder.append("<div class=\"recent-activity\">")
                            .append("<div class=\"activity-msg\">")
                            .append(operationType).append(" for <b>").append(escapeHtml(entity)).append("</b>").append(" by <b>").append(escapeHtml(username)).append("</b>")
                            .append("</div>")
                            .append("<div class=\"activity-time\">")
                            .append(operationTime)
                            .append("</div>")
                            .append("</div>");
                }
                // The same builder is stored again after each row, so the key ends up holding the
                // full feed. With no audit rows the key is never set and recentActivityData is an
                // empty object.
                recentActivitiesResult.put("htmlBuilder",htmlBuilder);
            }
        }
        dashBoardChart.put("recentActivityData",recentActivitiesResult);
    }
    
    /**
     * Returns a ranked table of entities with active risks for each given account and stores it
     * under the key named by response. For each account, one grouped SQL query sums PERCENTAGE per
     * entity, and a second query per entity lists its active risks for the risk icons. The
     * severity label is taken from the sum. riskUid, entity_Uid and entity_type narrow the grouped
     * query only when they are non-empty or non-null. range 0 means no row limit.
     */
    public static void getTopInsights(JSONObject dashBoardChart, List<Long> awsAuthUids, String response, List<Long> riskUid, int range, String accntname,List<Long> entity_Uid,String entity_type) throws Exception {
        JSONArray userResult = new JSONArray();
        // Rows from all accounts are appended to one array in account order; each account is
        // ranked and limited on its own.
        for (Long aws_auth_uid : awsAuthUids) {
            SelectQuery query0 = new SelectQueryImpl(new Table("CIEM_AWS_RISK_ACTIVE"));
            query0.addSelectColumn(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "ENTITY_UID"));
            query0.addSelectColumn(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "ENTITY_NAME"));
            query0.addSelectColumn(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "ENTITY_TYPE"));
            // The summed PERCENTAGE column is both selected and used as the sort key, so entities
            // come out highest total first.
            Column percentageSort = Column.getColumn("CIEM_AWS_RISK_ACTIVE", "PERCENTAGE").summation();
            query0.addSelectColumn(percentageSort);
            Criteria all = new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "AWS_AUTH_UID"), aws_auth_uid, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "STATUS"), true, QueryConstants.EQUAL));

            // A null or empty riskUid list adds no RISK_UID clause; a non-empty one limits the sum
            // to those risk UIDs through an IN clause.
            if (riskUid != null && riskUid.size() > 0) {
                all = all.and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "RISK_UID"), riskUid.toArray(new Long[]{}), QueryConstants.IN));
            }
            if (entity_Uid != null && entity_Uid.size() > 0) {
                all = all.and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "ENTITY_UID"), entity_Uid.toArray(new Long[]{}), QueryConstants.IN));
            }
            // A non-null entity_type restricts rows to that type, for example USER.
            if(entity_type != null){
                all = all.and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "ENTITY_TYPE"), entity_type, QueryConstants.EQUAL));

            }
            query0.setCriteria(all);
            // Grouping on UID, name and type gives one row per entity, with PERCENTAGE summed
            // across its active risks.
            query0.setGroupByClause(new GroupByClause(Arrays.asList(
                    new GroupByColumn(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "ENTITY_UID"), false),
                    new GroupByColumn(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "ENTITY_NAME"), false),
                    new GroupByColumn(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "ENTITY_TYPE"), false)
            )));

            // The sort is added after grouping so it orders by the aggregate and not by single
            // risk rows.
            query0.addSortColumn(new SortColumn(percentageSort, false));
            Connection conn = null;
            DataSet dataSet = null;
            try {
                
                RelationalAPI relapi = RelationalAPI.getInstance();
                String finalQuery = relapi.getSelectSQL(query0);
                // The row limit is added to the generated SQL text by hand, using OFFSET/FETCH
                // syntax on MSSQL and LIMIT elsewhere. With range 10 on another database the query
                // ends in LIMIT 10.
                if(range != 0){
                     if (CloudEntitlementsHandler.isMSSQL) {
                        finalQuery = finalQuery + " OFFSET 0 ROWS FETCH NEXT " + range + " ROWS ONLY";
                    } else {
                        finalQuery = finalQuery +" LIMIT " + range;
                    }
                }

                // The raw connection and DataSet are opened here and always released in the
                // finally block below, whether or not the loop throws.
                conn = relapi.getConnection();
                dataSet = relapi.executeQuery(finalQuery, conn);
                if (dataSet != null){ 
                // One table row is built for each grouped entity, in descending order of summed
                // PERCENTAGE.
                while (dataSet.next()) {
                    JSONObject userGroupjObj = new JSONObject();
                    String entityType = dataSet.getAsString("ENTITY_TYPE");
                    Long entityUid = dataSet.getAsLong("ENTITY_UID");
                    // This detail query lists every active risk of the entity, ordered by
                    // PERCENTAGE descending and then RISK_NAME ascending; it is not narrowed by
                    // the riskUid filter.
                    SelectQuery query = new SelectQueryImpl(new Table("CIEM_AWS_RISK_ACTIVE"));
                    query.addSelectColumn(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "*"));
                    query.setCriteria(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE","ENTITY_UID"), entityUid, QueryConstants.EQUAL)
                            .and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE","ENTITY_TYPE"), entityType, QueryConstants.EQUAL))
                            .and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE","STATUS"), true, QueryConstants.EQUAL)));
                    query.addSortColumn(new SortColumn(new Column("CIEM_AWS_RISK_ACTIVE", "PERCENTAGE"), false));
                    query.addSortColumn(new SortColumn(new Column("CIEM_AWS_RISK_ACTIVE", "RISK_NAME"), true));
                    // The entity UID gets the suffix insights and is passed as the route
                    // parameter; the account UID goes along as a separate parameter.
                    String entityUID = entityUid + "insights";
                    String authid = String.valueOf(aws_auth_uid);
                    StringBuilder entitynamehtml = new StringBuilder();
                    String entityname = dataSet.getAsString("ENTITY_NAME");
                    String routeName = null, iconClass = null;
                    // The entity type picks the front-end route and icon class used in the name
                    // link and the risk links.
                    switch (entityType) {
                        case "USER":
                            routeName = "ciem-comp.users-comp.temp";
                            iconClass = "icon-user padr5";
                            break;
                        case "GROUP":
                            routeName = "ciem-comp.usergroups-comp.usergroups-temp";
                            iconClass = "icon-user-group padr5";
                            break;
                        case "ROLE":
                            routeName = "ciem-comp.roles-comp.roles-temp";
                            iconClass = "icon-role padr5";
                            break;
                        default:
                            return;
                    }
                    // Builds a link-to element pointing at the entity's page; the name is escaped
                    // both in the title attribute and in the visible anchor text.
                    entitynamehtml.append("<span class=\"").append(iconClass).append(" padr5").append("\"></span>").append("<span>")
                            .append("<link-to lt-prop-route=\"").append(routeName).append("\" lt-prop-td='[\"").append(entityUID).append("\"]' lt-prop-dp='[\"").append(authid).append("\"]' lt-prop-title=\"").append(escapeHtml(entityname)).append("\">")
                            .append("<a class=\"clickables\">").append(escapeHtml(entityname)).append("</a>").append("</link-to>").append("</span>");
                    userGroupjObj.put("entityname", entitynamehtml);
                    userGroupjObj.put("iconClass", iconClass);
                    userGroupjObj.put("routeName", routeName);
                    userGroupjObj.put("entityUID", entityUID);
                    userGroupjObj.put("authid", authid);
                    userGroupjObj.put("entityName", entityname);
                    userGroupjObj.put("entityType", entityType.toLowerCase());
                    // The two lists are filled in risk order and are meant to line up by index,
                    // one icon class and one display name per risk.
                    List<String> riskNames = new ArrayList<>();
                    List<String> classNames = new ArrayList<>();
                    DataObject dob0 = CIEMLookupUtil.getPersistence().get(query);
                    if (dob0.containsTable("CIEM_AWS_RISK_ACTIVE")){
                    Iterator itr0 = dob0.getRows("CIEM_AWS_RISK_ACTIVE");
                    while (itr0.hasNext()) {
                        Row risknameRow = (Row) itr0.next();
                        Long riskUId = (Long) risknameRow.get("RISK_UID");
                        // Risk UIDs absent from the DBUtils maps add nothing to the lists.
                        if (DBUtils.RISKMAPCLASS.containsKey(riskUId)){
                            classNames.add(DBUtils.RISKMAPCLASS.get(riskUId));
                        }
                        if (DBUtils.IDENTITYRISKMAPI18N.containsKey(riskUId)){
                            riskNames.add(DBUtils.IDENTITYRISKMAPI18N.get(riskUId));
                        }
                    }
                    // Up to two risks are shown as icon links; the names of the rest go into a
                    // tooltip, with a count badge.
                    StringBuilder riskhtml = new StringBuilder();
                    StringBuilder remainingRisks = new StringBuilder();
                    int remainingCount = 0;
                    riskhtml.append("<div class=\"risk-flex\">");
                    // With four mapped risks A, B, C, D: A and B become icons, remainingRisks
                    // becomes "C, D" and remainingCount is 2, so the badge reads 2+.
                    for (int i = 0; i < classNames.size(); i++) {
                        if (i < 2) {
                            riskhtml.append("<div>")
                            .append("<link-to lt-prop-route=\"").append(routeName).append("\" lt-prop-td='[\"").append(entityUID).append("\"]' lt-prop-dp='[\"").append(authid).append("\"]'>").append("<span class=\"").append(classNames.get(i)) .append("\" lt-prop-title=\"").append(riskNames.get(i)).append("\">").append("</span>") .append("</link-to>")  .append("</div>");
                        } else {
                            remainingRisks.append(riskNames.get(i));
                            if (i < classNames.size() - 1) {
                                remainingRisks.append(", ");
                            }
                            remainingCount++;
                        }
                    }
                    // With three or more names the badge span is added before the flex container
                    // is closed; with fewer the container is just closed.
                    if (riskNames.size() < 3) {
                        riskhtml.append("</div>");
                    } else {
                        riskhtml.append("<span class=\"risk-count\" lt-prop-title=\"").append(remainingRisks).append("\">").append(remainingCount + "+").append("</span>").append("</div>");
                    }
                    userGroupjObj.put("riskname", riskhtml);
                    }
                    // Column 4 is the summed PERCENTAGE, the fourth selected column after
                    // ENTITY_UID, ENTITY_NAME and ENTITY_TYPE.
                    Long totalPercentage = dataSet.getAsLong(4);
                    String severity = null;
                    // The sum maps to a label: 1 is Low, 2 is Medium, 3 to 5 is High, and any
                    // other value, including 0 and 6 or more, is Critical. For example, risks
                    // worth 2 and 3 sum to 5 and give High.
                    if (totalPercentage == 1) {
                        severity = "Low";
                    } else if (totalPercentage == 2) {
                        severity = "Medium";
                    } else if (totalPercentage == 3 || totalPercentage == 4 || totalPercentage == 5) {
                        severity = "High";
                    } else {
                        severity = "Critical";
                    }
                    StringBuilder severityhtml = new StringBuilder();
                    severityhtml.append("<span class=\"risk").append(severity).append("\"></span><span>").append(severity).append("</span>");
                    userGroupjObj.put("severity", severityhtml);
                    // With no account name from the caller, the name is looked up for each row of
                    // this account.
                    if (accntname == null){
                        String accntname1 = (String) CIEMLookupUtil.getObjects("CIEM_CLOUD_ACCOUNTS",new Criteria(Column.getColumn("CIEM_CLOUD_ACCOUNTS", "UID"),aws_auth_uid,QueryConstants.EQUAL)).getRow("CIEM_CLOUD_ACCOUNTS").get("ACCOUNT_NAME");
                        userGroupjObj.put("accntname", accntname1);
                    }else {
                        userGroupjObj.put("accntname",accntname);
                    }
                    userResult.put(userGroupjObj);
                }
            }
            } catch (Exception e) {
                    // Any failure in this account's query or row building is logged and not
                    // rethrown. Rows already added stay, the loop moves on to the next account,
                    // and the response key is still written.
                    log.log(Level.SEVERE, e.getMessage(), e);
                } finally {
                    // The DataSet is closed before its connection; a failure while closing is
                    // logged and ignored.
                    try {
                        if (dataSet != null) {
                            dataSet.close();
                        }
                        if (conn != null) {
                            conn.close();
                        }
                    } catch (Exception e) {
                        log.log(Level.SEVERE, "Unable to cleanup db resources", e);
                    }
                }
        }
        // The response key is always set when the loop finishes, even with no rows, so callers
        // reading it get an array.
        dashBoardChart.put(response, userResult);
    }

    /**
     * Adds up each severity bucket across users, groups and roles for the pie chart, and builds a
     * grouped bar chart of total and per-severity counts for each entity type. Both are stored as
     * JSON strings.
     */
    private static void createDashBoardChart(JSONObject dashBoardChart, JSONObject userSeverityCount, JSONObject groupSeverityCount, JSONObject roleSeverityCount) {

        // Each overall count is the sum over the three entity types; for example, low counts of 2
        // for users, 1 for groups and 0 for roles give 3.
        int overall_no_impact_count = userSeverityCount.getInt("no_impact_count") +
                groupSeverityCount.getInt("no_impact_count") +
                roleSeverityCount.getInt("no_impact_count");
        int overall_low_count = userSeverityCount.getInt("low_count") +
                groupSeverityCount.getInt("low_count") +
                roleSeverityCount.getInt("low_count");
        int overall_medium_count = userSeverityCount.getInt("medium_count") +
                groupSeverityCount.getInt("medium_count") +
                roleSeverityCount.getInt("medium_count");
        int overall_high_count = userSeverityCount.getInt("high_count") +
                groupSeverityCount.getInt("high_count") +
                roleSeverityCount.getInt("high_count");
        int overall_critical_count = userSeverityCount.getInt("critical_count") +
                groupSeverityCount.getInt("critical_count") +
                roleSeverityCount.getInt("critical_count");

        // Pie slices appear in the order Low, Medium, High, Critical, No Impact, matching the
        // legend colour list in the same order.
        String overAllExposureChart = "{\"legend\":{\"layout\":\"horizontal\",\"colors\":[\"#b4a800\",\"#ffb838\",\"#FF9000\",\"#DD4E4E\",\"#827e48\"],\"hAlign\":\"center\",\"vAlign\":\"bottom\"},\"chart\":{\"plot\":{\"plotoptions\":{\"pie\":{\"datalabels\":{\"innerLabel\":{\"show\":true,\"fontColor\":\"#fff\"}}}}},\"marginTop\":0,\"marginRight\":0,\"marginBottom\":0,\"marginLeft\":0},\"metadata\":{\"axes\":{\"x\":[0],\"y\":[[1]],\"tooltip\":[0,1]},\"columns\":[{\"dataindex\":0,\"columnname\":\"Impact\",\"datatype\":\"ordinal\",\"ordinal\":{}},{\"dataindex\":1,\"columnname\":\"Risks\",\"datatype\":\"numeric\"}]},\"seriesdata\":{\"chartdata\":[{\"type\":\"pie\",\"data\":[[[\"Low\","+overall_low_count+"],[\"Medium\","+overall_medium_count+"],[\"High\","+overall_high_count+"],[\"Critical\","+overall_critical_count+"],[\"No Impact\","+overall_no_impact_count+"]]]}]},\"canvas\":{\"title\":{\"show\":false,\"marginTop\":0},\"subtitle\":{\"show\":false},\"border\":{\"show\":false},\"shadow\":{\"show\":false}}}";

        // The bar chart has five series (Total, Low, Medium, High, Critical), each with a Users,
        // User Groups and Roles category. It reads totalCount and the per-severity keys from the
        // three severity objects; No Impact is not shown here.
        String entitiesChart = "{\"seriesdata\":{\"type\":\"bar\",\"chartdata\":[{\"seriesname\":\"Total\",\"data\":[[[\"Users\","+userSeverityCount.getInt("totalCount")+"],[\"User Groups\","+groupSeverityCount.getInt("totalCount")+"],[\"Roles\","+roleSeverityCount.getInt("totalCount")+"]]],\"color\":\"#0066CC\"},{\"seriesname\":\"Low\",\"data\":[[[\"Users\","+userSeverityCount.getInt("low_count")+"],[\"User Groups\","+groupSeverityCount.getInt("low_count")+"],[\"Roles\","+roleSeverityCount.getInt("low_count")+"]]],\"color\":\"#b2af44\"},{\"seriesname\":\"Medium\",\"data\":[[[\"Users\","+userSeverityCount.getInt("medium_count")+"],[\"User Groups\","+groupSeverityCount.getInt("medium_count")+"],[\"Roles\","+roleSeverityCount.getInt("medium_count")+"]]],\"color\":\"#FFC15C\"},{\"seriesname\":\"High\",\"data\":[[[\"Users\","+userSeverityCount.getInt("high_count")+"],[\"User Groups\","+groupSeverityCount.getInt("high_count")+"],[\"Roles\","+roleSeverityCount.getInt("high_count")+"]]],\"color\":\"#FF9000\"},{\"seriesname\":\"Critical\",\"data\":[[[\"Users\","+userSeverityCount.getInt("critical_count")+"],[\"User Groups\","+groupSeverityCount.getInt("critical_count")+"],[\"Roles\","+roleSeverityCount.getInt("critical_count")+"]]],\"color\":\"#DD4E4E\"}]},\"metadata\":{\"axes\":{\"x\":[0],\"y\":[[1]],\"clr\":[2],\"tooltip\":[\"<span>{{val(2)}}</span>\",\"{{val(0)}} : {{val(1)}}\"]},\"columns\":[{\"dataindex\":0,\"columnname\":\"Entities\"},{\"dataindex\":1,\"columnname\":\"Count\",\"datatype\":\"numeric\"},{\"columnname\":\"Region\"}]},\"chart\":{\"axes\":{\"xaxis\":{\"label\":{\"text\":\"Entities\",\"show\":false},\"ticklabel\":{\"alignMode\":\"rotate\"}},\"yaxis\":[{\"label\":{\"text\":\"Count\",\"show\":false}}]},\"plot\":{\"datalabels\":{\"renderOnInit\":true,\"show\":true,\"fontSize\":11,\"boundBox\":{\"strokeWidth\":0.6,\"show\":true,\"radius\":3,\"padding\":3}},\"plotoptions\":{\"bar\":{\"interPadding\":0.07,\"datalabels\":{\"animation\":{\"enabled\":true},\"padding\":3}}}},\"legend\":{\"layout\":\"horizontal\",\"colors\":[\"#0066CC\",\"#b2af44\",\"#FFC15C\",\"#FF9000\",\"#DD4E4E\"],\"hAlign\":\"center\",\"vAlign\":\"bottom\"},\"tooltip\":{\"backgroundColor\":\"white\",\"opacity\":1,\"fontColor\":\"rgb(97, 97, 97)\",\"shadow\":\"2px 2px 2px rgba(0,0,0,0.3)\",\"borderRadius\":\"1\"},\"canvas\":{\"title\":{\"show\":false},\"subtitle\":{\"show\":false},\"border\":{\"show\":false},\"shadow\":{\"show\":false}}}}";

        dashBoardChart.put("overAllExposureChart", overAllExposureChart);
        dashBoardChart.put("entitiesChart", entitiesChart);
    }

    /**
     * Lists the account's IAM users that have at least one SSH key row, returning their ID, name
     * and ARN, plus a count of rows returned.
     */
    private static JSONObject getSSHKeyList(Long aws_auth_uid) throws QueryConstructionException, DataAccessException {

        Criteria auth_cri = getEqualCriteria("CIEM_AWS_IAM_USER", "AWS_AUTH_UID", aws_auth_uid);

        // An inner join on user UID to the SSH key table's AWS_IAM_USER_UID leaves out users with
        // no key.
        Join join = new Join("CIEM_AWS_IAM_USER", "CIEM_AWS_IAM_USER_SSH_KEY", new String[]{"UID"}, new String[]{"AWS_IAM_USER_UID"}, Join.INNER_JOIN);

        SelectQueryImpl query = new SelectQueryImpl(new Table("CIEM_AWS_IAM_USER"));
        query.addSelectColumn(Column.getColumn("CIEM_AWS_IAM_USER", "*"));
        query.addJoin(join);
        query.setCriteria(auth_cri);
        RelationalAPI.getInstance().getSelectSQL(query);
        DataObject dob = CIEMLookupUtil.getPersistence().get(query);
        JSONObject jObj = new JSONObject();


        Iterator itr1;
        // If no user table comes back, an empty object is returned, with neither the count key nor
        // the details key.
        if (dob.containsTable("CIEM_AWS_IAM_USER")) {
            JSONArray userResult = new JSONArray();
            itr1 = dob.getRows("CIEM_AWS_IAM_USER");
            int userCount = 0;
            while (itr1.hasNext()) {
                userCount = userCount + 1;
                JSONObject userGroupjObj = new JSONObject();
                Row userGrouprow = (Row) itr1.next();
                String awsUserId = (String) userGrouprow.get("USER_ID");
                String userName = (String) userGrouprow.get("USERNAME");
                String uArn = (String) userGrouprow.get("ARN");

                userGroupjObj.put("awsUserId", awsUserId);
                userGroupjObj.put("userName", userName);
                userGroupjObj.put("uArn", uArn);
                userResult.put(userGroupjObj);
            }
            // The count is the number of user rows iterated, so it matches the length of
            // awsUserDetails.
            jObj.put("awsSSHKeyCount", userCount);
            jObj.put("awsUserDetails", userResult);
        }
        return jObj;

    }

    /**
     * Same shape as the SSH key list, but joined to the signing certificate table, with the count
     * stored under awsSigningCertCount.
     */
    private static JSONObject getSignCertList(Long aws_auth_uid) throws QueryConstructionException, DataAccessException {

        Criteria auth_cri = getEqualCriteria("CIEM_AWS_IAM_USER", "AWS_AUTH_UID", aws_auth_uid);

        Join join = new Join("CIEM_AWS_IAM_USER", "CIEM_AWS_IAM_USER_SIGNING_CERTIFICATE", new String[]{"UID"}, new String[]{"AWS_IAM_USER_UID"}, Join.INNER_JOIN);

        SelectQueryImpl query = new SelectQueryImpl(new Table("CIEM_AWS_IAM_USER"));
        query.addSelectColumn(Column.getColumn("CIEM_AWS_IAM_USER", "*"));
        query.addJoin(join);
        query.setCriteria(auth_cri);
        RelationalAPI.getInstance().getSelectSQL(query);
        DataObject dob = CIEMLookupUtil.getPersistence().get(query);
        JSONObject jObj = new JSONObject();

        Iterator itr1;
        if (dob.containsTable("CIEM_AWS_IAM_USER")) {
            JSONArray userResult = new JSONArray();
            itr1 = dob.getRows("CIEM_AWS_IAM_USER");
            int userCount = 0;
            while (itr1.hasNext()) {
                userCount = userCount + 1;
                JSONObject userGroupjObj = new JSONObject();
                Row userGrouprow = (Row) itr1.next();
                String awsUserId = (String) userGrouprow.get("USER_ID");
                String userName = (String) userGrouprow.get("USERNAME");
                String uArn = (String) userGrouprow.get("ARN");

                userGroupjObj.put("awsUserId", awsUserId);
                userGroupjObj.put("userName", userName);
                userGroupjObj.put("uArn", uArn);
                userResult.put(userGroupjObj);
            }
            jObj.put("awsSigningCertCount", userCount);
            jObj.put("awsUserDetails", userResult);
        }
        return jObj;
    }

    /**
     * Same shape as the SSH key list, but joined to the access key table, with the count stored
     * under awsAccessKeyCount.
     */
    private static JSONObject getAccessKeyList(Long aws_auth_uid) throws QueryConstructionException, DataAccessException {

        Criteria auth_cri = getEqualCriteria("CIEM_AWS_IAM_USER", "AWS_AUTH_UID", aws_auth_uid);

        Join join = new Join("CIEM_AWS_IAM_USER", "CIEM_AWS_IAM_USER_ACCESS_KEY", new String[]{"UID"}, new String[]{"AWS_IAM_USER_UID"}, Join.INNER_JOIN);

        SelectQueryImpl query = new SelectQueryImpl(new Table("CIEM_AWS_IAM_USER"));
        query.addSelectColumn(Column.getColumn("CIEM_AWS_IAM_USER", "*"));
        query.addJoin(join);
        query.setCriteria(auth_cri);
        RelationalAPI.getInstance().getSelectSQL(query);
        DataObject dob = CIEMLookupUtil.getPersistence().get(query);
        JSONObject jObj = new JSONObject();

        Iterator itr1;
        if (dob.containsTable("CIEM_AWS_IAM_USER")) {
            JSONArray userResult = new JSONArray();
            itr1 = dob.getRows("CIEM_AWS_IAM_USER");
            int userCount = 0;
            while (itr1.hasNext()) {
                userCount = userCount + 1;
                JSONObject userGroupjObj = new JSONObject();
                Row userGrouprow = (Row) itr1.next();
                String awsUserId = (String) userGrouprow.get("USER_ID");
                String userName = (String) userGrouprow.get("USERNAME");
                String uArn = (String) userGrouprow.get("ARN");

                userGroupjObj.put("awsUserId", awsUserId);
                userGroupjObj.put("userName", userName);
                userGroupjObj.put("uArn", uArn);
                userResult.put(userGroupjObj);
            }
            jObj.put("awsAccessKeyCount", userCount);
            jObj.put("awsUserDetails", userResult);
        }
        return jObj;
    }

    /**
     * Lists the account's IAM users that have no MFA row, with their ID, name and ARN, and a count
     * under awsMFANotConfiguredUser.
     */
    private static JSONObject getMFANotConfigList(Long aws_auth_uid) throws DataAccessException, QueryConstructionException {

        Criteria auth_cri = getEqualCriteria("CIEM_AWS_IAM_USER", "AWS_AUTH_UID", aws_auth_uid);
        // Comparing the MFA table's UID with null selects users for whom the left join found no
        // MFA row.
        Criteria user_mfa_null_cri = getEqualCriteria("CIEM_AWS_IAM_USER_MFA", "UID", null);

        // A left join keeps every user, so those with no MFA device come back with null MFA
        // columns, which the null criterion above picks out.
        Join join = new Join("CIEM_AWS_IAM_USER", "CIEM_AWS_IAM_USER_MFA", new String[]{"UID"}, new String[]{"AWS_IAM_USER_UID"}, Join.LEFT_JOIN);

        SelectQueryImpl query = new SelectQueryImpl(new Table("CIEM_AWS_IAM_USER"));
        query.addSelectColumn(Column.getColumn("CIEM_AWS_IAM_USER", "*"));
        query.addJoin(join);
        query.setCriteria(user_mfa_null_cri.and(auth_cri));
        RelationalAPI.getInstance().getSelectSQL(query);
        DataObject dob = CIEMLookupUtil.getPersistence().get(query);
        JSONObject jObj = new JSONObject();

        Iterator itr1;
        if (dob.containsTable("CIEM_AWS_IAM_USER")) {
            JSONArray userResult = new JSONArray();
            itr1 = dob.getRows("CIEM_AWS_IAM_USER");
            int userCount = 0;
            while (itr1.hasNext()) {
                userCount = userCount + 1;
                JSONObject userGroupjObj = new JSONObject();
                Row userGrouprow = (Row) itr1.next();
                String awsUserId = (String) userGrouprow.get("USER_ID");
                String userName = (String) userGrouprow.get("USERNAME");
                String uArn = (String) userGrouprow.get("ARN");

                userGroupjObj.put("awsUserId", awsUserId);
                userGroupjObj.put("userName", userName);
                userGroupjObj.put("uArn", uArn);
                userResult.put(userGroupjObj);
            }
            jObj.put("awsMFANotConfiguredUser", userCount);
            jObj.put("awsUserDetails", userResult);
        }
        return jObj;
    }

    /**
     * Builds a single-column equality criterion; a null value is passed straight through, which
     * the MFA query uses to match missing rows.
     */
    private static Criteria getEqualCriteria(String tableName, String columnName, Long columnValue) {

        return new Criteria(Column.getColumn(tableName, columnName), columnValue, Criteria.EQUAL);
    }

    /**
     * Escapes the five characters that matter in HTML text and in both single- and double-quoted
     * attributes; null goes back as null. For example, a<b&'c' becomes a&lt;b&amp;&#39;c&#39;.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        // Characters are replaced one at a time, so an existing entity such as &amp; is escaped
        // again to &amp;amp;.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    /**
     * DBUtils fills the weekly counts for the given accounts, and DashBoardAPIUtils turns them
     * into the chart string stored under weeklyExcessiveChart.
     */
    public static void getWeeklyExcessiveCountChart(JSONObject dashBoardChart, List<Long> authid) throws Exception {

        JSONArray weeklyRiskAccount = new JSONArray();
        DBUtils.getWeeklyExcessiveCount(weeklyRiskAccount,authid);
        String excessivePermissionsData = DashBoardAPIUtils.weeklyRiskAccount(weeklyRiskAccount);
        dashBoardChart.put("weeklyExcessiveChart",excessivePermissionsData);
    }
    /**
     * Returns the table for one dashboard tile. Each tile ID runs getTopInsights with a fixed
     * risk-UID filter and no row limit, and copies the result under the tile's own key.
     */
    public static JSONObject getDashBoardTile(Long aws_auth_uid, int tileId) throws Exception {

        JSONObject jObj = new JSONObject();

        int entitiesNotInSync = 0;
        JSONObject dashBoardChart = new JSONObject();
        List<Long> authid = new ArrayList<>();
        authid.add(aws_auth_uid);
        // The account name is looked up once here, so getTopInsights can skip its per-row lookup.
        String accntname = (String) CIEMLookupUtil.getObjects("CIEM_CLOUD_ACCOUNTS",new Criteria(Column.getColumn("CIEM_CLOUD_ACCOUNTS", "UID"),aws_auth_uid,QueryConstants.EQUAL)).getRow("CIEM_CLOUD_ACCOUNTS").get("ACCOUNT_NAME");

        // Tile IDs other than 1 to 4 match no case and return an empty object.
        switch (tileId) {
            case 1:
                // A range of 0 skips the LIMIT/FETCH clause, so the tile lists every matching
                // entity.
                getTopInsights(dashBoardChart, authid, "excessiveTable", new ArrayList<>(Arrays.asList(5L, 7L, 9L)), 0, accntname,null, null);
                jObj.put("excessiveTable", dashBoardChart.get("excessiveTable"));
                break;
            case 2:
                getTopInsights(dashBoardChart, authid, "mfaTable", new ArrayList<>(Arrays.asList(1L)), 0, accntname,null, null);
                jObj.put("mfaTable", dashBoardChart.get("mfaTable"));
                break;
            case 3:
                getTopInsights(dashBoardChart, authid, "shadowTable", new ArrayList<>(Arrays.asList(4L, 6L, 8L)), 0, accntname,null, null);
                jObj.put("shadowTable", dashBoardChart.get("shadowTable"));
                break;
            case 4:
                // This tile is built from risk-UID filtered insights, not from
                // getAllEntitiesNotInSync, although both write to entitiesNotInSyncTable.
                getTopInsights(dashBoardChart, authid, "entitiesNotInSyncTable", new ArrayList<>(Arrays.asList(10L, 11L)), 0, accntname,null, null);
                jObj.put("entitiesNotInSyncTable", dashBoardChart.get("entitiesNotInSyncTable"));
                break;

        }

        return jObj;
    }

    /**
     * Collects users, roles and groups of the account whose ISSYNC flag is false, builds a table
     * row for each via getEntityTable, and merges the three arrays under entitiesNotInSyncTable.
     */
    private static void getAllEntitiesNotInSync(Long aws_auth_uid, JSONObject dashBoardChart,List<Long> authid,String accntname) throws Exception {

        Map<Long,String> userUidMap = new HashMap<>(); 
        // Fills a UID-to-name map from the rows that match both the account and ISSYNC false; each
        // entity type reads its own name column.
        DBUtils. getAllUidNameRow(userUidMap,"CIEM_AWS_IAM_USER",Arrays.asList("UID","USERNAME"),getEqualCriteria("CIEM_AWS_IAM_USER", "AWS_AUTH_UID", aws_auth_uid).and(new Criteria(Column.getColumn("CIEM_AWS_IAM_USER", "ISSYNC"), false, Criteria.EQUAL)));
        getEntityTable(dashBoardChart,aws_auth_uid, "NotInSyncUser", userUidMap,"USER");

        Map<Long,String> roleUidMap = new HashMap<>(); 
        DBUtils. getAllUidNameRow(roleUidMap,"CIEM_AWS_IAM_ROLE",Arrays.asList("UID","ROLE_NAME"),getEqualCriteria("CIEM_AWS_IAM_ROLE", "AWS_AUTH_UID", aws_auth_uid).and(new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE", "ISSYNC"), false, Criteria.EQUAL)));
        getEntityTable(dashBoardChart,aws_auth_uid, "NotInSyncRole", roleUidMap,"ROLE");

        Map<Long,String> groupUidMap = new HashMap<>(); 
        DBUtils. getAllUidNameRow(groupUidMap,"CIEM_AWS_IAM_GROUP",Arrays.asList("UID","GROUP_NAME"),getEqualCriteria("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID", aws_auth_uid).and(new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "ISSYNC"), false, Criteria.EQUAL)));
        getEntityTable(dashBoardChart,aws_auth_uid, "NotInSyncGroup", groupUidMap,"GROUP");

        // The merged order is users, then roles, then groups. The three per-type keys stay in
        // dashBoardChart next to the merged array.
        JSONArray mergedArray = new JSONArray();
        mergeJsonArrays(mergedArray,dashBoardChart.getJSONArray("NotInSyncUser"));
        mergeJsonArrays(mergedArray,dashBoardChart.getJSONArray("NotInSyncRole"));
        mergeJsonArrays(mergedArray,dashBoardChart.getJSONArray("NotInSyncGroup"));

        dashBoardChart.put("entitiesNotInSyncTable",mergedArray);

    }
    /**
     * Builds table rows for entities given as a UID-to-name map, using the same link and icon
     * layout as getTopInsights. Each row has a single delete-risk icon and a fixed Low severity.
     * Row order follows the map's iteration order.
     */
    private static void getEntityTable(JSONObject dashBoardChart,Long aws_auth_uid,String response,Map<Long,String> entity_Uid,String entityType) throws Exception {

        JSONArray userResult = new JSONArray();
            // An empty map gives an empty array under the response key.
            for (Map.Entry<Long, String> entry : entity_Uid.entrySet()) {
                Long entityUid = entry.getKey();
                String entityname = entry.getValue();
                    JSONObject userGroupjObj = new JSONObject();
                    String entityUID = entityUid + "insights";
                    String authid = String.valueOf(aws_auth_uid);
                    StringBuilder entitynamehtml = new StringBuilder();
                    String routeName = null, iconClass = null;
                    switch (entityType) {
                        case "USER":
                            routeName = "ciem-comp.users-comp.temp";
                            iconClass = "icon-user padr5";
                            break;
                        case "GROUP":
                            routeName = "ciem-comp.usergroups-comp.usergroups-temp";
                            iconClass = "icon-user-group padr5";
                            break;
                        case "ROLE":
                            routeName = "ciem-comp.roles-comp.roles-temp";
                            iconClass = "icon-role padr5";
                            break;
                        default:
                            return;
                    }
                    // Same markup as in getTopInsights, so both tables render alike; the name is
                    // escaped in the title and in the anchor text.
                    entitynamehtml.append("<span class=\"").append(iconClass).append(" padr5").append("\"></span>").append("<span>")
                            .append("<link-to lt-prop-route=\"").append(routeName).append("\" lt-prop-td='[\"").append(entityUID).append("\"]' lt-prop-dp='[\"").append(authid).append("\"]' lt-prop-title=\"").append(escapeHtml(entityname)).append("\">")
                            .append("<a class=\"clickables\">").append(escapeHtml(entityname)).append("</a>").append("</link-to>").append("</span>");
                    userGroupjObj.put("entityname", entitynamehtml);
                    userGroupjObj.put("iconClass", iconClass);
                    userGroupjObj.put("routeName", routeName);
                    userGroupjObj.put("entityUID", entityUID);
                    userGroupjObj.put("authid", authid);
                    userGroupjObj.put("entityName", entityname);
                    userGroupjObj.put("entityType", entityType.toLowerCase());
                    // Unlike getTopInsights, no risk lookup is done; every row gets the same
                    // single delete-risk icon link to the entity's page.
                    StringBuilder riskhtml = new StringBuilder();
                    riskhtml.append("<div class=\"risk-flex\">");
                            riskhtml.append("<div>")
                            .append("<link-to lt-prop-route=\"").append(routeName).append("\" lt-prop-td='[\"").append(entityUID).append("\"]' lt-prop-dp='[\"").append(authid).append("\"]'>").append("<span class=\"").append("delete-risk").append("\"").append("lt-prop-title=\"Delete risk\">").append("</span>") .append("</link-to>")  .append("</div>");
                    riskhtml.append("</div>");
                    userGroupjObj.put("riskname", riskhtml);

                    // Severity is fixed at Low for every row here and is not computed from any
                    // percentage.
                    String severity = "Low";
                    StringBuilder severityhtml = new StringBuilder();
                    severityhtml.append("<span class=\"risk").append(severity).append("\"></span><span>").append(severity).append("</span>");
                    userGroupjObj.put("severity", severityhtml);
                    userResult.put(userGroupjObj);
                }
        dashBoardChart.put(response, userResult);
}
    /**
     * Appends each element of source to target in order, leaving source unchanged; an empty source
     * adds nothing.
     */
    private static void mergeJsonArrays(JSONArray target, JSONArray source) {
        for (int i = 0; i < source.length(); i++) {
            target.put(source.get(i));
        }
    }
}
