/*
 * Supplies the server-side data for a cloud-entitlement dashboard: per-account summaries and chart
 * JSON, per-entity detail panels (access map, remediation risks, resolved-risk history, policy
 * details, menu overview), AI prompt text built from a risk's policy documents, and account
 * actions such as delete, sync, pause, resume, name checks and row deletion. Every method is
 * static and the only shared state is the logger, so calls need no ordering beyond what each
 * method does itself. The entity names users, usergroups, roles and policies select the IAM
 * tables, and the risk tables are filtered by the ENTITY_TYPE values USER, GROUP and ROLE derived
 * from them. Policy lookups return arrays of {policyName, document} objects that feed the access
 * map, remediation panel and prompts, while dashboard figures map each cloud-account UID to its
 * CIEM_AWS_AUTH UID before counting.
 */
package com.calvodex.ciem.dashboard;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ciem.CloudEntitlementsHandler;
import com.calvodex.ciem.audit.CIEMAudit;
import com.calvodex.ciem.audit.CIEMAuditConstant;
import com.calvodex.ciem.aws.general.AWSDBUtils;
import com.calvodex.ciem.aws.general.AWSEntityAnalyser;
import com.calvodex.ciem.aws.general.AWSIAMRiskRemediation;
import com.calvodex.ciem.aws.general.IAMPolicyGraphGenerator;
import com.calvodex.ciem.aws.general.IAMScanner;
import com.calvodex.ciem.aws.utils.AWSAPIUtils;
import com.calvodex.ciem.aws.utils.AWSDashBoardUtils;
import com.calvodex.ciem.connector.PAMAIConnector;
import com.calvodex.ciem.crypto.CIEMAPIUtil;
import com.calvodex.ciem.pmp.PMPCIEMConnector;
import com.calvodex.ciem.scheduler.CIEMScheduleManager;
import com.calvodex.ciem.util.CIEMLookupUtil;
import com.calvodex.ciem.util.DBUtils;

import java.sql.Connection;
import java.sql.SQLException;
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
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashBoardAPIUtils 
{
	/**
	 * Shared by all methods in the class; the policy-lookup helpers log their failures through it
	 * and return what they built instead of throwing, and getEntityUID logs at INFO.
	 */
	private static Logger logger = Logger.getLogger(DashBoardAPIUtils.class.getName());
	/**
	 * Entry point for the main dashboard; it hands off to getAllCloudConfig, so its result is the
	 * same one-element array whose single object carries the account list and the chart payloads.
	 */
	public static JSONArray getMainDashBoard(String type, Long userId) throws Exception
    {
        return getAllCloudConfig(userId);
    }
	/**
	 * Reads every CIEM_CLOUD_ACCOUNTS row, because the criteria passed in is null, and turns each
	 * into a summary object for the account list. The UIDs gathered along the way feed the risk
	 * bar chart, the weekly excessive-permission chart and the top-insights table, so those charts
	 * cover exactly the accounts listed. If the lookup returns no such table, none of the chart
	 * helpers run and the caller receives an array holding one empty object.
	 */
	public static JSONArray getAllCloudConfig(Long userId) throws Exception {
		Criteria cri = null;
		DataObject dobj = CIEMLookupUtil.getObjects("CIEM_CLOUD_ACCOUNTS", cri);
		JSONArray result = new JSONArray();
		JSONArray finalResult = new JSONArray();
		JSONObject finalResultjObj = new JSONObject();
		List<Long> authid = new ArrayList<Long>();
		HashMap<Long, String> accountNameMap = new HashMap<Long, String>();
		JSONObject dashBoardChart = new JSONObject();
		JSONArray highRiskAccount = new JSONArray();
		if (dobj.containsTable("CIEM_CLOUD_ACCOUNTS")) {
			// Sorting by UID ascending fixes the order of the account list and of the UID list
			// handed to the chart helpers, and that order also decides ties when highRiskAccount
			// later sorts by open-risk count.
			dobj.sortRows("CIEM_CLOUD_ACCOUNTS", new SortColumn[] {
					new SortColumn("CIEM_CLOUD_ACCOUNTS", "UID", true) });
			Iterator itr = dobj.getRows("CIEM_CLOUD_ACCOUNTS");
			while (itr.hasNext()) {
				JSONObject jObj = new JSONObject();
				Row row = (Row) itr.next();
				Long uid = (Long) row.get("UID");
				int cloud_type = (Integer) row.get("CLOUD_TYPE");
				String accountname = (String) row.get("ACCOUNT_NAME");
				Timestamp sync_time = (Timestamp) row.get("SYNC_TIME");
				// A new formatter is built for each row; the pattern gives an abbreviated month,
				// an unpadded day, a four-digit year and a 12-hour clock with an AM/PM marker, so
				// the client receives display text rather than a timestamp.
				SimpleDateFormat sync_time_format = new SimpleDateFormat("MMM d, yyyy hh:mm a");
				String formattedTimestamp = sync_time_format.format(sync_time);
				String sync_status = (String) row.get("SYNC_STATUS");
				// The schedule's admin status is read separately from SYNC_STATUS and takes
				// precedence over it: a suspended schedule is reported as paused whatever the last
				// sync recorded.
				int adminStatus = CIEMScheduleManager.getAdminStatus(uid);
				// Admin status 4 marks a suspended schedule
				if (adminStatus == 4) {
					sync_status = "paused";
				}
				jObj.put("uid", uid);
				jObj.put("cloud_type", cloud_type);
				jObj.put("accountname", accountname);
				jObj.put("sync_time", formattedTimestamp);
				jObj.put("sync_status", sync_status);

				JSONObject orgDetails = new JSONObject();
				// getOrgDetails receives the cloud-account UID, maps it to the CIEM_AWS_AUTH UID
				// itself, and writes total, riskTotal and percentage into orgDetails, which are
				// copied onto the account entry under the same keys.
				getOrgDetails(orgDetails, uid);
				jObj.put("total", orgDetails.get("total"));
				jObj.put("riskTotal", orgDetails.get("riskTotal"));
				jObj.put("percentage", orgDetails.get("percentage"));
				// These collections hold cloud-account UIDs, not CIEM_AWS_AUTH UIDs;
				// getMainDashBoardChart does its own mapping per account, and accountNameMap lets
				// it label bars by name.
				authid.add(uid);
				accountNameMap.put(uid, accountname);
				result.put(jObj);

			}
			// Appends one {accountName, rem, yettofix} object per account, in list order, into
			// highRiskAccount; highRiskAccount then reorders a copy of those entries and keeps at
			// most five for the stacked bar chart string.
			getMainDashBoardChart(authid,accountNameMap,highRiskAccount);
			String topRemediatedData = highRiskAccount(highRiskAccount);
			// The AWSDashBoardUtils helpers write their output into dashBoardChart under fixed
			// keys, which are read back by name when the final object is assembled.
			AWSDashBoardUtils.getWeeklyExcessiveCountChart(dashBoardChart, authid);
			AWSDashBoardUtils.getWeeklyEntityCountChart(dashBoardChart, authid);
			AWSDashBoardUtils.getTopInsights(dashBoardChart, authid,"entityTableData",new ArrayList<>(),
					5,null,null,null);
			finalResultjObj.put("result",result);
			// JSONObject.get throws a JSONException when a key is missing, so the assembly depends
			// on the helpers above having stored weeklyExcessiveChart and entityTableData.
			finalResultjObj.put("excessivePermissionsData",dashBoardChart.get("weeklyExcessiveChart"));
			// topRemediatedData is a JSON document held as a Java String, so it is stored as a
			// string value and the client must parse it, while the other chart entries are stored
			// as whatever objects the helpers put there.
			finalResultjObj.put("topRemediatedData",topRemediatedData);
			finalResultjObj.put("entityTableData", dashBoardChart.get("entityTableData"));
		}
		// The wrapper object is appended even when no account table came back, so the returned
		// array always has exactly one element.
		finalResult.put(finalResultjObj);
		return finalResult;
	}
	
	/**
	 * Issues one lookup and two count queries per account UID, appending results to the caller's
	 * array in the same order as authid. Each account is expected to have a matching CIEM_AWS_AUTH
	 * row, because the auth UID is read straight from the row that getRow returns.
	 */
	private static void getMainDashBoardChart(List<Long> authid, HashMap<Long, String> accountNameMap,
			JSONArray highRiskAccount) throws Exception {
		for(Long uid : authid)
		{
			// STATUS true counts risks still open and STATUS false counts remediated ones. Both
			// are matched on the CIEM_AWS_AUTH UID mapped from the cloud account UID passed in,
			// giving two count queries per account.
			Long aws_auth_uid = (Long) CIEMLookupUtil.getObjects("CIEM_AWS_AUTH",
					new Criteria(Column.getColumn("CIEM_AWS_AUTH", "CLOUD_ACCOUNTS_UID"), uid, QueryConstants.EQUAL))
					.getRow("CIEM_AWS_AUTH").get("UID");
			// DBUtils.getRowCount counts UID values of CIEM_AWS_RISK_ACTIVE rows matching the
			// criteria; the two calls differ only in the STATUS value, so yettofix plus rem covers
			// every row of that auth UID whose STATUS is true or false.
			int yettofix = DBUtils.getRowCount("CIEM_AWS_RISK_ACTIVE", "UID",
					new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "AWS_AUTH_UID"), aws_auth_uid, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "STATUS"), true, QueryConstants.EQUAL)));

			int rem = DBUtils.getRowCount("CIEM_AWS_RISK_ACTIVE", "UID",
					new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "AWS_AUTH_UID"), aws_auth_uid, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "STATUS"), false, QueryConstants.EQUAL)));

			// The keys accountName, rem and yettofix are the exact names highRiskAccount reads
			// with getString and getInt, so renaming one side breaks the chart.
			JSONObject obj = new JSONObject();
			obj.put("accountName",accountNameMap.get(uid));
			obj.put("rem",rem);
			obj.put("yettofix",yettofix);
			highRiskAccount.put(obj);
		}
	}
	
	/**
	 * Turns an array of {day, exCount} objects into an area-chart configuration string. For the
	 * entries Mon with 3 and Tue with 5 the series data becomes [[["Mon",3],["Tue",5]]]; an empty
	 * array gives [[]], which leaves the chart with no points.
	 */
	public static String weeklyRiskAccount(JSONArray weeklyRiskAccount) throws Exception {
		StringBuilder dayBuilder = new StringBuilder("[[");
		for (int i = 0; i < weeklyRiskAccount.length(); i++) {
			JSONObject jsonObject = weeklyRiskAccount.getJSONObject(i);
			String day = jsonObject.getString("day");
			int count = jsonObject.getInt("exCount");
			// Each point is a two-element pair; position 0 is the day label and position 1 the
			// count, matching dataindex 0 and 1 in the metadata columns and the x [0] and y [[1]]
			// axis mapping.
			dayBuilder.append(String.format("[\"%s\",%d]", day, count));
			// A comma is written after every entry except the last, so the array stays valid JSON
			// without a trailing separator.
			if (i < weeklyRiskAccount.length() - 1) {
				dayBuilder.append(",");
			}
		}
		dayBuilder.append("]]");
		String dayString = dayBuilder.toString();
		// The day values and the localized series title are spliced into the string without
		// escaping, so none of them may contain a double quote or backslash if the result is to
		// stay parseable; the same message key supplies both the column name and the y-axis label.
		String excessivePermissionsData = "{\"metadata\":{\"axes\":{\"x\":[0],\"y\":[[1]],\"tooltip\":[0,1]},"
				+ "\"columns\":[" + "{\"dataindex\":0,\"columnname\":\"Day\"}," + "{\"dataindex\":1,\"columnname\":\""
				+ I18N.getMsg("ciem.dashboard.chart2.title1") + "\",\"datatype\":\"numeric\"}]},"
				+ "\"seriesdata\":{\"chartdata\":[{\"type\":\"area\",\"data\":" + dayString + "}]},"
				+ "\"chart\":{\"plot\":{\"plotoptions\":{\"area\":{\"fillopacity\":0.1,\"strokeWidth\":2,"
				+ "\"marker\":{\"enabled\":true,\"size\":2,\"innerStrokeWidth\":0,\"outerStrokeWidth\":2,"
				+ "\"outerFillColor\":\"white\",\"outerStrokeOpacity\":0,\"innerFillColor\":null},"
				+ "\"fillColor\":\"#049BE5\",\"strokeColor\":\"#298CE3\",\"mode\":\"linear\",\"strokeOpacity\":1,"
				+ "\"fillOpacity\":0.09302325581395349}}}," + "\"axes\":{\"rotated\":false,"
				+ "\"xaxis\":{\"label\":{\"text\":\"Day\",\"show\":false}," + "\"ticklabel\":{\"alignMode\":\"rotate\"}},"
				+ "\"yaxis\":[{\"label\":{\"text\":\"" + I18N.getMsg("ciem.dashboard.chart2.title1")
				+ "\",\"show\":false}}]}},"
				+ "\"canvas\":{\"title\":{\"show\":false},\"subtitle\":{\"show\":false},\"border\":{\"show\":false},"
				+ "\"shadow\":{\"show\":false}},"
				+ "\"noDataHandler\":{\"imageUrl\":\"/themes/passtrix/images/svg/no-chart-data.svg\"}}";

		return excessivePermissionsData;
	}
	
	  /**
	   * Builds the stacked bar chart of remediated versus open risks per account as a JSON string.
	   * It copies the entries into a list so they can be sorted, orders them by yettofix
	   * descending, and writes two parallel series over the same first five accounts. For three
	   * accounts with yettofix 2, 9 and 4 the bars appear in the order 9, 4, 2.
	   */
	  private static String highRiskAccount(JSONArray highRiskAccount) throws Exception
	  {
		  List<JSONObject> jsonObjectList = new ArrayList<>(); for (int i = 0; i < highRiskAccount.length(); i++)
		  { jsonObjectList.add(highRiskAccount.getJSONObject(i)); }
		  // Comparing o2 with o1 gives descending order; List.sort is stable, so accounts with
		  // equal yettofix keep the ascending-UID order they arrived in.
		  jsonObjectList.sort((o1, o2) -> Integer.compare(o2.getInt("yettofix"), o1.getInt("yettofix")));
		  
		  StringBuilder remBuilder = new StringBuilder("[["); 
		  StringBuilder yetToFixBuilder = new StringBuilder("[[");
		  // Caps the chart at five accounts; with fewer entries every account is shown.
		  int limit = Math.min(5, jsonObjectList.size());
		  for (int i = 0; i < limit; i++) 
		  {
		      JSONObject jsonObject = jsonObjectList.get(i);
		      // Account names are HTML-encoded with IAMEncoder before they become bar labels, and
		      // the same encoded name is used in both series so their categories line up.
		      String accName = IAMEncoder.encodeHTML(jsonObject.getString("accountName"));
		      int remCount = jsonObject.getInt("rem");
		      int yettofix = jsonObject.getInt("yettofix");
		      remBuilder.append(String.format("[\"%s\",%d]", accName, remCount));
		      yetToFixBuilder.append(String.format("[\"%s\",%d]", accName, yettofix));
		      // Decides whether a comma follows entry i. Because the list has the same length as
		      // highRiskAccount, min(4, n-1) bounds the indexes that are followed by another
		      // entry: with 7 accounts commas follow indexes 0 to 3 and not the fifth entry, with
		      // 3 accounts they follow 0 and 1.
		      if (i < Math.min(4 ,highRiskAccount.length() - 1)) 
		      {
		          remBuilder.append(",");
		          yetToFixBuilder.append(","); 
		      }
		  } 
		  remBuilder.append("]]");
		  yetToFixBuilder.append("]]");

		  String remString = remBuilder.toString(); 
		  String yetToFixString =yetToFixBuilder.toString();
		 
	  
	  // The first series carries the remediated counts under the chart1.title1 label and the
	  // second the open counts under chart1.title2; the legend colours are assigned in that order,
	  // and stacking is enabled so each account's bar shows both parts.
	  String topRemediatedData = "{\"seriesdata\":{\"type\":\"bar\",\"chartdata\":[{" + "\"seriesname\":\"" +
	  I18N.getMsg("ciem.dashboard.chart1.title1")
	  + "\",\"data\":" + remString + "},{" + "\"seriesname\":\""
	  + I18N.getMsg("ciem.dashboard.chart1.title2") + "\",\"data\":" +
	  yetToFixString + "}]},"
	  + "\"metadata\":{\"axes\":{\"x\":[0],\"y\":[[1]],\"clr\":[2],"
	  + "\"tooltip\":[\"<span style='font-size:12px;'>{{val(2)}}</span>\",\"{{val(0)}} : {{val(1)}}\"]},"
	  + "\"columns\":[{\"dataindex\":0,\"columnname\":\"Year\",\"datatype\":\"ordinal\",\"ordinal\":{}},"
	  + "{\"dataindex\":1,\"columnname\":\"Risks\",\"datatype\":\"numeric\",\"numeric\":{\"stackLabelsformat\":{\"type\":\"SIprefix\"}}},"
	  + "{\"columnname\":\"Region\"}]},"
	  + "\"chart\":{\"axes\":{\"xaxis\":{\"label\":{\"text\":\"Accounts\",\"show\":false},"
	  + "\"ticklabel\":{\"alignMode\":null,\"textOverflow\":\"ellipsis\",\"fontSize\":10},"
	  + "\"show\":true,\"reversed\":false},\"yaxis\":[{\"label\":{\"text\":\"Risks\",\"show\":false}}]},"
	  +
  "\"plot\":{\"plotoptions\":{\"bar\":{\"stacked\":{\"enabled\":true},\"datalabels\":{\"stackLabels\":{\"show\":true}}}}," 
	  + 
  "\"datalabels\":{\"show\":false}},"
  + "\"scroll\":{\"overview\":{\"enabled\":true},\"resizer\":{\"tooltip\":{\"enabled\":false}}}},"
  +
  "\"legend\":{\"layout\":\"horizontal\",\"colors\":[\"#4BC4A3\",\"#2D9EE4\"],\"enabled\":true,"
  + "\"hAlign\":\"center\",\"vAlign\":\"bottom\"},"
  + "\"tooltip\":{\"opacity\":1,\"borderColor\":\"white\",\"enabled\":true}," +
  "\"canvas\":{\"title\":{\"show\":false},\"subtitle\":{\"show\":false},\"border\":{\"show\":false},\"shadow\":{\"show\":false}},"
  + "\"credits\":{\"vAlign\":\"top\"}}"; 
  return topRemediatedData; }
	
	
	/**
	 * Produces the per-account totals shown in the account list. The cloud-account UID is mapped
	 * to its CIEM_AWS_AUTH UID, users, roles and groups of that auth UID are counted, and the four
	 * severity counts returned by DBUtils.getSeverityChart for each entity kind are summed into
	 * riskTotal. Example: 10 users, 6 roles and 4 groups give total 20; severity sums of 2 low, 1
	 * medium, 1 high and 1 critical give riskTotal 5 and percentage 25.
	 */
	private static void getOrgDetails(JSONObject orgDetails, Long authid) throws Exception {
		Long aws_auth_uid =null;
		// The auth lookup is skipped for a null id, in which case aws_auth_uid stays null and the
		// counts below are issued with a null value in their criteria.
		if(!(authid==null))
		 aws_auth_uid = (Long) CIEMLookupUtil.getObjects("CIEM_AWS_AUTH",
				new Criteria(Column.getColumn("CIEM_AWS_AUTH", "CLOUD_ACCOUNTS_UID"), authid, QueryConstants.EQUAL))
				.getRow("CIEM_AWS_AUTH").get("UID");
		int userCount = 0;
		int roleCount = 0;
		int groupCount = 0;
			userCount = DBUtils.getRowCount("CIEM_AWS_IAM_USER", "UID",
					getEqualCriteria("CIEM_AWS_IAM_USER", "AWS_AUTH_UID", aws_auth_uid));
			roleCount = DBUtils.getRowCount("CIEM_AWS_IAM_ROLE", "UID",
					getEqualCriteria("CIEM_AWS_IAM_ROLE", "AWS_AUTH_UID", aws_auth_uid));
			groupCount = DBUtils.getRowCount("CIEM_AWS_IAM_GROUP", "UID",
					getEqualCriteria("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID", aws_auth_uid));

		// Each call returns an object holding low_count, medium_count, high_count and
		// critical_count for one entity kind; getInt throws a JSONException if any of those keys
		// is absent, so all three objects must carry all four.
		JSONObject userSeverityCount = DBUtils.getSeverityChart(aws_auth_uid, "USER", true,userCount);
		JSONObject groupSeverityCount = DBUtils.getSeverityChart(aws_auth_uid, "GROUP", true,groupCount);
		JSONObject roleSeverityCount = DBUtils.getSeverityChart(aws_auth_uid, "ROLE", true,roleCount);

		int overall_low_count = userSeverityCount.getInt("low_count")
				+ groupSeverityCount.getInt("low_count")
				+ roleSeverityCount.getInt("low_count");

		int overall_medium_count = userSeverityCount.getInt("medium_count")
				+ groupSeverityCount.getInt("medium_count")
				+ roleSeverityCount.getInt("medium_count");

		int overall_high_count = userSeverityCount.getInt("high_count")
				+ groupSeverityCount.getInt("high_count")
				+ roleSeverityCount.getInt("high_count");

		int overall_critical_count = userSeverityCount.getInt("critical_count")
				+ groupSeverityCount.getInt("critical_count")
				+ roleSeverityCount.getInt("critical_count");

		int total = userCount + roleCount + groupCount;
		int riskTotal = overall_low_count + overall_medium_count + overall_high_count + overall_critical_count;
		// The ratio is computed in double and truncated toward zero by the int cast: riskTotal 2
		// of total 3 gives 66.67 and is stored as 66. When both totals are zero the division
		// yields NaN, which the cast turns into 0.
		double percentage = ((double) riskTotal / (double)total) * 100;
		
		orgDetails.put("total", total);
		orgDetails.put("riskTotal", riskTotal);
		orgDetails.put("percentage", (int)percentage);
	}
	
	/**
	 * Builds a single column-equals-value condition; used for the per-account entity counts here
	 * and in getActiveRisk.
	 */
	private static Criteria getEqualCriteria(String tableName,String columnName ,Long columnValue)
    {
    	return new Criteria(Column.getColumn(tableName, columnName), columnValue, QueryConstants.EQUAL);
    }

	public static JSONArray getPlatform(Long authid, Long userId) throws DataAccessException, QueryConstructionException
    {
        return queryAccountEntities(authid, userId);
    }

	
	private static JSONArray queryAccountEntities(Long authid, Long userId) throws DataAccessException, QueryConstructionException {
		SelectQueryImpl query = new SelectQueryImpl(new Table("CIEM_AWS_AUTH"));
		query.addSelectColumn(Column.getColumn("CIEM_AWS_AUTH", "*"));
		query.addSelectColumn(Column.getColumn("CIEM_AWS_IAM_USER", "*"));
		query.addSelectColumn(Column.getColumn("CIEM_AWS_IAM_GROUP", "*"));
		query.addSelectColumn(Column.getColumn("CIEM_AWS_IAM_POLICIE", "*"));
		query.addSelectColumn(Column.getColumn("CIEM_AWS_IAM_ROLE", "*"));
		query.addSelectColumn(Column.getColumn("CIEM_AWS_IAM_INSTANCE_PROFILE", "*"));
		query.addSelectColumn(Column.getColumn("CIEM_AWS_IAM_INSTANCE_PROFILE_ROLE", "*"));
		query.addJoin(new Join("CIEM_AWS_AUTH", "CIEM_AWS_IAM_USER", new String[] { "UID" },
				new String[] { "AWS_AUTH_UID" }, Join.INNER_JOIN));
		query.addJoin(new Join("CIEM_AWS_AUTH", "CIEM_AWS_IAM_GROUP", new String[] { "UID" },
				new String[] { "AWS_AUTH_UID" }, Join.INNER_JOIN));
		query.addJoin(new Join("CIEM_AWS_AUTH", "CIEM_AWS_IAM_POLICIE", new String[] { "UID" },
				new String[] { "AWS_AUTH_UID" }, Join.INNER_JOIN));
		query.addJoin(new Join("CIEM_AWS_AUTH", "CIEM_AWS_IAM_ROLE", new String[] { "UID" },
				new String[] { "AWS_AUTH_UID" }, Join.INNER_JOIN));
		query.addJoin(new Join("CIEM_AWS_AUTH", "CIEM_AWS_IAM_INSTANCE_PROFILE", new String[] { "UID" },
				new String[] { "AWS_AUTH_UID" }, Join.INNER_JOIN));
		query.addJoin(new Join("CIEM_AWS_AUTH", "CIEM_AWS_IAM_INSTANCE_PROFILE_ROLE", new String[] { "UID" },
				new String[] { "AWS_AUTH_UID" }, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("CIEM_AWS_AUTH", "UID"), authid, QueryConstants.EQUAL));
		
		RelationalAPI.getInstance().getSelectSQL(query);
		RelationalAPI relapi = RelationalAPI.getInstance();
		DataSet ds = null;
		try (Connection conn = relapi.getConnection() ) 
		{
			ds = relapi.executeQuery(query, conn);
			ds.next();
			ds.close();
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, e.getMessage());
			if(ds != null)
		       try { ds.close(); } catch(SQLException e1){ logger.log(Level.INFO, e1.getMessage());}
		}
		return null;
		
	}
	
	
	

	/**
	 * Public entry for removing an account; it hands off to deleteAccount and returns its result
	 * unchanged.
	 */
	public static JSONArray deleteCloudAccount(Long uid) throws Exception
    {
        return deleteAccount(uid);
    }
	
	/**
	 * For each matched CIEM_CLOUD_ACCOUNTS row it removes the account's periodic schedule if one
	 * is named, deletes the rows matching the account criteria, writes an AccountRemoved audit
	 * entry and appends a success object. A uid with no matching row yields an empty array.
	 */
	public static JSONArray deleteAccount(Long uid) throws Exception {
		Criteria cri = null;
		if (uid != null) {
			cri = new Criteria(Column.getColumn("CIEM_CLOUD_ACCOUNTS", "UID"), uid,
					QueryConstants.EQUAL);
		}
		DataObject dobj = CIEMLookupUtil.getObjects("CIEM_CLOUD_ACCOUNTS", cri);
		JSONArray result = new JSONArray();
		if (dobj.containsTable("CIEM_CLOUD_ACCOUNTS")) {
			Iterator itr = dobj.getRows("CIEM_CLOUD_ACCOUNTS");
			while (itr.hasNext()) {
				JSONObject jObj = new JSONObject();
				Row row = (Row) itr.next();
				// The schedule is found by the uid argument, not from the row; when
				// getScheduleName returns null there is nothing to remove and the account row is
				// still deleted.
				String scheduleName = CIEMScheduleManager.getScheduleName(uid);
				// The account name is read from the in-memory row before the delete runs, so the
				// audit entry written afterwards can still name the account.
				String accountName = (String) row.get("ACCOUNT_NAME");
				if (scheduleName != null)
					CIEMScheduleManager.deletePeriodicSchedule(uid, scheduleName);
				if (row != null) {
					CIEMLookupUtil.delete(cri);

				}
				// The audit entry and the success object are written for every matched row, after
				// the delete call has returned.
				CIEMAudit.getInstance().addCIEMAudit(accountName, uid, CIEMAuditConstant.AuditActions.AccountRemoved,I18N.getMsg("ciem.audit.account_removed_reason"));
				jObj.put("IS_SUCCESS", true);
				jObj.put("MESSAGE", "SUCCESS");
				result.put(jObj);
			}
		}
		return result;
	}

	/**
	 * Serves the per-entity side panels. It resolves the entity row, its display name and its ARN
	 * with three separate lookups, then dispatches on tempName: accessmap has no feature check,
	 * remediation and history require CIEM_IdentityAccess, and details requires CIEM_PolicyAccess.
	 * Any other template name, or a disabled feature, returns null rather than an empty array.
	 */
	public static JSONArray getTempDetails(Long authId, Long rowId, String tempName, String entityName) throws Exception {
        // Now fetch the row details
        Row rowData = fetchRowDetails(authId, rowId, entityName);
        // fetchRowDetailsName and fetchRowDetailsARN query the same table and UID again; for an
        // entityName other than users, usergroups, roles or policies all three lookups return
        // null.
        String entityRealName = fetchRowDetailsName(authId,rowId,entityName);
        String entityARN = fetchRowDetailsARN(authId,rowId,entityName);
        
        JSONArray tempDetails = new JSONArray();
        // Return the respective object based on template name
        if (tempName.equals("accessmap")) {
            // The five-argument overload is chosen here, which audits the view and builds the
            // graph; rowData supplies the ARN and entityRealName the label.
            tempDetails = fetchAccessMapDetails(authId, rowId, entityName, rowData,entityRealName);
        } else if (tempName.equals("remediation") && PMPCIEMConnector.pmpciemaccess.isAccessForFeatureEnabled("CIEM_IdentityAccess")){
        	tempDetails = fetchRemediationDetails(authId,rowId,entityName,rowData,entityARN);
         }else if (tempName.equals("details") && PMPCIEMConnector.pmpciemaccess.isAccessForFeatureEnabled("CIEM_PolicyAccess")){
        	tempDetails = fetchGeneralDetails(authId,rowId,entityName,rowData);
         }else if (tempName.equals("history") && PMPCIEMConnector.pmpciemaccess.isAccessForFeatureEnabled("CIEM_IdentityAccess")){
        	tempDetails = fetchHistoryDetails(authId,rowId,entityName,rowData);
         }else {
        	tempDetails = null;
        }
        return tempDetails;
    }

	/**
	 * Builds the access map for one entity. It records a PermissionsViewed audit, collects every
	 * attached policy name and document, pulls the actions the entity actually used from
	 * AWSAPIUtils by ARN, and hands both to IAMPolicyGraphGenerator so granted and used
	 * permissions can be drawn together. Returns null when the entity has no policy documents.
	 */
	private static JSONArray fetchAccessMapDetails(Long authId, Long rowId, String entityName, Row rowData,String entityRealName) throws Exception
    {
		String accountName = CIEMScheduleManager.getAccountName(authId);
		// The audit is written before any policy is read, so a view is recorded even when the
		// method later returns null or throws.
		CIEMAudit.getInstance().addCIEMAudit(accountName,null,CIEMAuditConstant.AuditActions.PermissionsViewed,I18N.getMsg("ciem.audit.permissionsviewed_reason"), entityName, entityRealName);
		JSONArray result = new JSONArray();
		JSONArray tempDetails = getEntityPolicy(authId,rowId,entityName);
		List<String> policyNames = new ArrayList<>();
		List<String> policyDocuments = new ArrayList<>();
		// policyNames and policyDocuments are filled in parallel, so index i of one list names the
		// document at index i of the other; IAMPolicyGraphGenerator receives them as matching
		// pairs.
		getPolicyMasterDetails(entityName, tempDetails, policyNames, policyDocuments);
		// For example a policies entity reaches here with both lists empty, because
		// getPolicyMasterDetails has no branch for that name, and the panel gets null.
		if (policyDocuments.isEmpty()) 
		{
			return null;
		}
		Map<String, Long> usedActionWithCount = new HashMap<>();
		Map<String, Long> usedActionDayCount = new HashMap<>();
		// When the row has no ARN the usage lookup is skipped, leaving all usage maps and sets
		// empty, so the graph shows granted permissions with no recorded use.
		String entityArn = (String) rowData.get("ARN");
		 Map<String, Set<String>> actionsWithResource = new HashMap<>();
		 Set<String> actionsWithoutResource = new HashSet<>();
		 Set<String> allActions = new HashSet<>();
		if(entityArn!=null)
			AWSAPIUtils.getAccessMapData(authId,entityArn,actionsWithResource,actionsWithoutResource,usedActionWithCount,usedActionDayCount,allActions);
		Set<String> usedAction = new HashSet<>();
		Set<String> usedService = new HashSet<>();
		// Each recorded action is split on its colon: s3:GetObject adds s3 to usedService and
		// GetObject to usedAction. Every entry must contain a colon, since parts[1] is read
		// unconditionally, and because usedAction drops the service prefix the same action name
		// under two services becomes one entry.
		actionsWithResource.values().stream().flatMap(Set::stream).forEach(action -> 
		{
			String[] parts = action.split(":");
			String service = parts[0];
			String actionName = parts[1];
			usedService.add(service);
			usedAction.add(actionName);
		});
		// Actions recorded without a resource go through the same split into the same two sets, so
		// the graph receives no distinction between the two kinds.
		actionsWithoutResource.forEach(action -> 
		{
			String[] parts = action.split(":");
			String service = parts[0];
			String actionName = parts[1];
			usedService.add(service);
			usedAction.add(actionName);
		});
		List<String> trustedEntities=new ArrayList<>();
		// Only roles have trusted entities looked up; for users and groups the list is passed on
		// empty.
		if(entityName.equals("roles")) {
			AWSDBUtils.getRoleTrustedEntities(authId, rowId,trustedEntities);
		}
		result = IAMPolicyGraphGenerator.generateAccessMap(authId,entityRealName,policyNames,policyDocuments,usedAction,usedService,usedActionWithCount,usedActionDayCount,trustedEntities,entityName);
		return result;
    }
	
	/**
	 * Flattens the single object produced by fetchGeneralDetails into two parallel lists. Users,
	 * groups and roles contribute inline then managed policies; users additionally contribute each
	 * group's inline then attached policies in group order. Any other entityName, including
	 * policies, adds nothing, and tempDetails must hold at least one element since index 0 is read
	 * without a check.
	 */
	public static void getPolicyMasterDetails(String entityName,JSONArray tempDetails, List<String> policyNames, List<String> policyDocuments) {
		JSONObject jObj = (JSONObject) tempDetails.get(0);
		if(entityName.equals("usergroups")) {
			// get throws a JSONException when inlinePolicy is missing; fetchGeneralDetails sets it
			// for these three entity kinds, so both lists come from the same lookup helpers.
			JSONArray inlinePolicy = (JSONArray) jObj.get("inlinePolicy");
			for (Object obj : inlinePolicy) {
				JSONObject awsPolicyJob = (JSONObject) obj;
				policyNames.add((String)awsPolicyJob.get("policyName"));
				policyDocuments.add((String)awsPolicyJob.get("document"));
		    }
			JSONArray awsManagePolicy = (JSONArray) jObj.get("awsManagePolicy");
			for (Object obj : awsManagePolicy) {
				JSONObject awsPolicyJob = (JSONObject) obj;
				policyNames.add((String)awsPolicyJob.get("policyName"));
				policyDocuments.add((String)awsPolicyJob.get("document"));
		    }
		}else if(entityName.equals("roles")) 
		{
			JSONArray inlinePolicy = (JSONArray) jObj.get("inlinePolicy");
			for (Object obj : inlinePolicy) {
				JSONObject awsPolicyJob = (JSONObject) obj;
				policyNames.add((String)awsPolicyJob.get("policyName"));
				policyDocuments.add((String)awsPolicyJob.get("document"));
		    }
			JSONArray awsManagePolicy = (JSONArray) jObj.get("awsManagePolicy");
			for (Object obj : awsManagePolicy) {
				JSONObject awsPolicyJob = (JSONObject) obj;
				policyNames.add((String)awsPolicyJob.get("policyName"));
				policyDocuments.add((String)awsPolicyJob.get("document"));
		    }
		}else if(entityName.equals("users")) 
		{
			JSONArray inlinePolicy = (JSONArray) jObj.get("inlinePolicy");
			for (Object obj : inlinePolicy) {
				JSONObject awsPolicyJob = (JSONObject) obj;
				policyNames.add((String)awsPolicyJob.get("policyName"));
				policyDocuments.add((String)awsPolicyJob.get("document"));
		    }
			JSONArray awsManagePolicy = (JSONArray) jObj.get("awsManagePolicy");
			for (Object obj : awsManagePolicy) {
				JSONObject awsPolicyJob = (JSONObject) obj;
				policyNames.add((String)awsPolicyJob.get("policyName"));
				policyDocuments.add((String)awsPolicyJob.get("document"));
		    }
			// usersGroupPolicy is the per-group array built by getusersGroupPolicy; the nested
			// keys read below, including the spelling attachedUserGroupPolciy, must match what
			// that method writes.
			JSONArray usersGroupPolicy = (JSONArray) jObj.get("usersGroupPolicy");
			for (Object obj : usersGroupPolicy) {
				JSONObject awsPolicyJob = (JSONObject) obj;
				// optJSONArray returns null for a missing or non-array value, and substituting an
				// empty array lets the loops below run without a null check.
				JSONArray inlineUserGroupPolicy = awsPolicyJob.optJSONArray("inlineUserGroupPolicy");
				if (inlineUserGroupPolicy == null) {
					inlineUserGroupPolicy = new JSONArray(); // Assign an empty JSONArray if null
				}

				JSONArray attachedUserGroupPolicy = awsPolicyJob.optJSONArray("attachedUserGroupPolciy");
				if (attachedUserGroupPolicy == null) {
					attachedUserGroupPolicy = new JSONArray(); // Assign an empty JSONArray if null
					}
				
				for (Object inlineObj : inlineUserGroupPolicy) {
				    JSONObject inlineJsonObj = (JSONObject) inlineObj;
				    policyNames.add((String) inlineJsonObj.get("policyName"));
				    policyDocuments.add((String) inlineJsonObj.get("document"));
				}

				for (Object attachedObj : attachedUserGroupPolicy) {
				    JSONObject attachedJsonObj = (JSONObject) attachedObj;
				    policyNames.add((String) attachedJsonObj.get("policyName"));
				    policyDocuments.add((String) attachedJsonObj.get("document"));
				}
		    }
		}
	}

    /**
     * Fetches the table row of the entity by its UID; users, usergroups, roles and policies map to
     * their own IAM tables and any other name returns null. The criteria filters on UID alone.
     */
    private static Row fetchRowDetails(Long authId, Long rowId, String entityName) throws Exception {
        Row row = null;
        if (entityName.equals("users")) {
            row = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_USER",
                    new Criteria(Column.getColumn("CIEM_AWS_IAM_USER", "UID"), rowId, QueryConstants.EQUAL))
                    .getRow("CIEM_AWS_IAM_USER");
        } else if (entityName.equals("usergroups")) {
            row = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_GROUP",
                    new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "UID"), rowId, QueryConstants.EQUAL))
                    .getRow("CIEM_AWS_IAM_GROUP");
        } else if (entityName.equals("roles")) {
            row = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_ROLE",
                    new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE", "UID"), rowId, QueryConstants.EQUAL))
                    .getRow("CIEM_AWS_IAM_ROLE");
        } else if (entityName.equals("policies")) {
            row = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_POLICIE",
                    new Criteria(Column.getColumn("CIEM_AWS_IAM_POLICIE", "UID"), rowId, QueryConstants.EQUAL))
                    .getRow("CIEM_AWS_IAM_POLICIE");
        }
        return row;
    }
    
    /**
     * Same lookup as fetchRowDetails but returns the column that holds the entity's display name,
     * which differs per table: USERNAME, GROUP_NAME, ROLE_NAME or POLICY_NAME.
     */
    private static String fetchRowDetailsName(Long authId, Long rowId, String entityName) throws Exception {
    	String name = null;
        if (entityName.equals("users")) {
            name = (String) CIEMLookupUtil.getObjects("CIEM_AWS_IAM_USER",
                    new Criteria(Column.getColumn("CIEM_AWS_IAM_USER", "UID"), rowId, QueryConstants.EQUAL))
                    .getRow("CIEM_AWS_IAM_USER").get("USERNAME");
        } else if (entityName.equals("usergroups")) {
            name = (String) CIEMLookupUtil.getObjects("CIEM_AWS_IAM_GROUP",
                    new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "UID"), rowId, QueryConstants.EQUAL))
                    .getRow("CIEM_AWS_IAM_GROUP").get("GROUP_NAME");
        } else if (entityName.equals("roles")) {
            name = (String) CIEMLookupUtil.getObjects("CIEM_AWS_IAM_ROLE",
                    new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE", "UID"), rowId, QueryConstants.EQUAL))
                    .getRow("CIEM_AWS_IAM_ROLE").get("ROLE_NAME");
        } else if (entityName.equals("policies")) {
            name = (String) CIEMLookupUtil.getObjects("CIEM_AWS_IAM_POLICIE",
                    new Criteria(Column.getColumn("CIEM_AWS_IAM_POLICIE", "UID"), rowId, QueryConstants.EQUAL))
                    .getRow("CIEM_AWS_IAM_POLICIE").get("POLICY_NAME");
        }
        return name;
    }
    
    /**
     * Same lookup again, returning the ARN column that all four tables share; getPromptDataForAI
     * and the remediation panel use it to identify the entity.
     */
    private static String fetchRowDetailsARN(Long authId, Long rowId, String entityName) throws Exception {
    	String arn = null;
        if (entityName.equals("users")) {
            arn = (String) CIEMLookupUtil.getObjects("CIEM_AWS_IAM_USER",
                    new Criteria(Column.getColumn("CIEM_AWS_IAM_USER", "UID"), rowId, QueryConstants.EQUAL))
                    .getRow("CIEM_AWS_IAM_USER").get("ARN");
        } else if (entityName.equals("usergroups")) {
            arn = (String) CIEMLookupUtil.getObjects("CIEM_AWS_IAM_GROUP",
                    new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "UID"), rowId, QueryConstants.EQUAL))
                    .getRow("CIEM_AWS_IAM_GROUP").get("ARN");
        } else if (entityName.equals("roles")) {
            arn = (String) CIEMLookupUtil.getObjects("CIEM_AWS_IAM_ROLE",
                    new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE", "UID"), rowId, QueryConstants.EQUAL))
                    .getRow("CIEM_AWS_IAM_ROLE").get("ARN");
        } else if (entityName.equals("policies")) {
            arn = (String) CIEMLookupUtil.getObjects("CIEM_AWS_IAM_POLICIE",
                    new Criteria(Column.getColumn("CIEM_AWS_IAM_POLICIE", "UID"), rowId, QueryConstants.EQUAL))
                    .getRow("CIEM_AWS_IAM_POLICIE").get("ARN");
        }
        return arn;
    }
    
    private static JSONArray fetchAccessMapDetails(Long authId, Long rowId, String entityName, Row rowData) {
    	JSONArray result = new JSONArray();
		JSONArray tempDetails = getEntityPolicy(authId,rowId,entityName);
		String entityRealName = null;
		List<String> policyNames = new ArrayList<>();
		List<String> policyDocuments = new ArrayList<>();
		JSONObject jObj = (JSONObject) tempDetails.get(0);
		if(entityName.equals("usergroups")) {
			JSONArray inlinePolicy = (JSONArray) jObj.get("inlinePolicy");
			for (Object obj : inlinePolicy) {
				JSONObject awsPolicyJob = (JSONObject) obj;
				policyNames.add((String)awsPolicyJob.get("policyName"));
				policyDocuments.add((String)awsPolicyJob.get("document"));
		    }
			JSONArray awsManagePolicy = (JSONArray) jObj.get("awsManagePolicy");
			for (Object obj : awsManagePolicy) {
				JSONObject awsPolicyJob = (JSONObject) obj;
				policyNames.add((String)awsPolicyJob.get("policyName"));
				policyDocuments.add((String)awsPolicyJob.get("document"));
		    }
		}else if(entityName.equals("roles")) 
		{
			JSONArray inlinePolicy = (JSONArray) jObj.get("inlinePolicy");
			for (Object obj : inlinePolicy) {
				JSONObject awsPolicyJob = (JSONObject) obj;
				policyNames.add((String)awsPolicyJob.get("policyName"));
				policyDocuments.add((String)awsPolicyJob.get("document"));
		    }
			JSONArray awsManagePolicy = (JSONArray) jObj.get("awsManagePolicy");
			for (Object obj : awsManagePolicy) {
				JSONObject awsPolicyJob = (JSONObject) obj;
				policyNames.add((String)awsPolicyJob.get("policyName"));
				policyDocuments.add((String)awsPolicyJob.get("document"));
		    }
		}else if(entityName.equals("users")) 
		{
			JSONArray inlinePolicy = (JSONArray) jObj.get("inlinePolicy");
			for (Object obj : inlinePolicy) {
				JSONObject awsPolicyJob = (JSONObject) obj;
				policyNames.add((String)awsPolicyJob.get("policyName"));
				policyDocuments.add((String)awsPolicyJob.get("document"));
		    }
			JSONArray awsManagePolicy = (JSONArray) jObj.get("awsManagePolicy");
			for (Object obj : awsManagePolicy) {
				JSONObject awsPolicyJob = (JSONObject) obj;
				policyNames.add((String)awsPolicyJob.get("policyName"));
				policyDocuments.add((String)awsPolicyJob.get("document"));
		    }
			JSONArray array = (JSONArray) jObj.get("usersGroupPolicy");
		}
		return result;
    }
    
    
    /**
     * Builds the text sent to the AI feature for one entity. It loads the old and new policy
     * documents of the entity's open Excessive Privileges risk, requires both to be present and
     * not the literal No Data, and then picks the summary or generation prompt by template name
     * and feature flag. Any exception is logged and an empty prompt is returned, so callers must
     * treat an empty string as no prompt.
     */
    public static String getPromptDataForAI(Long authId, Long rowId, String entityType, String prompttemplate) throws Exception {
		String prompt = "";
		try {
			JSONObject jsonObject = getPolicyDataForAI(authId, rowId, entityType);
			String entityARN = fetchRowDetailsARN(authId,rowId,entityType);
			boolean isAIEnabledForSummary = PAMAIConnector.pamAIAccess.isAIEnabledFeature("Policy Remediation Summary");
			boolean isAIEnabledForGeneration = PAMAIConnector.pamAIAccess.isAIEnabledFeature("Policy Suggestion");
			// getString throws when the key is absent, which happens when no matching open risk
			// exists; the catch below then returns the empty prompt.
			String newContent = jsonObject.getString("NEW_POLICY_DOCUMENT");
			String oldContent = jsonObject.getString("OLD_POLICY_DOCUMENT");
			boolean isPolicyDataAvailable = (newContent != null && !"No Data".equals(newContent)) && (oldContent != null && !"No Data".equals(oldContent));
			
			if(isPolicyDataAvailable){
				// Both the feature flag and the template name must match; an unknown template name
				// or a disabled feature leaves the prompt empty.
				if (isAIEnabledForSummary && prompttemplate.equals("CIEM_POLICY_SUMMARY")) {
					prompt = getAIPolicySummaryPrompt(newContent,oldContent);
				}
				else if(isAIEnabledForGeneration && prompttemplate.equals("CIEM_POLICY_GENERATION")) {
					prompt = getAIPolicyGenerationPrompt(entityARN,oldContent);
				}
			}
		} catch (Exception exception) {
			logger.log(Level.SEVERE,"Error in getPromptDataForAI",exception);
	    }

	    return prompt;
	}
    
    /**
     * Finds the entity's active risk with STATUS true, the mapped ENTITY_TYPE and a RISK_NAME
     * matched by LIKE against Excessive Privileges, and returns its new and old policy documents.
     * With no match the object is returned empty.
     */
    private static JSONObject getPolicyDataForAI(Long authid, Long rowId, String entityType) throws Exception {
        // "roles" is looked up as ROLE, "usergroups" as GROUP and anything else as USER.
        entityType = entityType.equals("roles") ? "ROLE" : entityType.equals("usergroups") ? "GROUP" : "USER";
        JSONObject jsonObject = new JSONObject();
        Criteria cri = new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "AWS_AUTH_UID"), authid, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "ENTITY_UID"), rowId, QueryConstants.EQUAL));
        // Criteria.and returns the combined criteria, so cri1 is reassigned to pick up the
        // ENTITY_TYPE condition.
        Criteria cri1 = cri.and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "STATUS"), true, QueryConstants.EQUAL));
        cri1 = cri1.and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "ENTITY_TYPE"), entityType, QueryConstants.EQUAL));
        DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_RISK_ACTIVE",cri1.and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "RISK_NAME"), "Excessive Privileges", QueryConstants.LIKE)));
        if (dobj.containsTable("CIEM_AWS_RISK_ACTIVE")) {
            // Only the row that getRow returns for the table is used, even if several risks match.
            Row row = dobj.getRow("CIEM_AWS_RISK_ACTIVE");
            // The org.json put with a null value removes the key instead of storing it, so a null
            // document column leaves the key absent and getPromptDataForAI then falls back to the
            // empty prompt.
            jsonObject.put("NEW_POLICY_DOCUMENT", (String) row.get("NEW_POLICY_DOCUMENT"));
            jsonObject.put("OLD_POLICY_DOCUMENT", (String) row.get("OLD_POLICY_DOCUMENT"));
        }
        return jsonObject;
    }
    
    /**
     * Builds the remediation panel: the entity's policy and group names, then one object per open
     * risk of the entity with description, severity styling, documents, AI flags and sync state.
     * The entity kind selects ENTITY_TYPE and the table checked for sync; any name other than
     * usergroups or roles is treated as a user. The risk objects are returned under Riskdata
     * inside a one-object array, so an entity with no open risk yields Riskdata as an empty array.
     */
    private static JSONArray fetchRemediationDetails(Long authId,Long rowId,String entityName, Row rowData,String entityARN) throws Exception
    {
    	JSONObject jsonObject = new JSONObject();
		JSONObject jsonObjectPolicy = new JSONObject();
		JSONArray result = new JSONArray();
		String type ;
		String tableName ;
		switch (entityName)
		{
            case "usergroups":
                type = "GROUP";
                tableName = "CIEM_AWS_IAM_GROUP";
                jsonObjectPolicy.put("userList", getUserList_groupEntity(rowId,authId));
                jsonObjectPolicy.put("inlinePolicy", getinlinePolicy_groupEntity(rowId,authId));
                jsonObjectPolicy.put("awsManagePolicy", getattachedPolicy_groupEntity(rowId,authId));
                break;
            case "roles":
                type = "ROLE";
                tableName = "CIEM_AWS_IAM_ROLE";
                jsonObjectPolicy.put("inlinePolicy", getinlinePolicy_roleEntity(rowId,authId));
                jsonObjectPolicy.put("awsManagePolicy", getattachedPolicy_roleEntity(rowId,authId));
                break;
            default:
                type = "USER";
                tableName = "CIEM_AWS_IAM_USER";
                JSONArray groupList = getGroupList_userEntity(rowId,authId);
                jsonObjectPolicy.put("groupList", groupList);
                // getusersGroupPolicy reuses groupList to resolve each group's UID by name, so the
                // group list must be fetched first.
                jsonObjectPolicy.put("usersGroupPolicy", getusersGroupPolicy(groupList,authId));
                jsonObjectPolicy.put("inlinePolicy", getinlinePolicy_userEntity(rowId,authId));
                jsonObjectPolicy.put("awsManagePolicy", getattachedPolicy_userEntity(rowId,authId));
        }
        // Only the names are extracted for the panel; the same three arrays are attached to every
        // risk object below.
        JSONArray awsPolicyNames = new JSONArray();
        JSONArray inlinePolicyNames = new JSONArray();
        JSONArray groupNames = new JSONArray();

        // Role and group panels have no groupList, so groupNames stays empty for them; the has
        // checks let one extraction path serve all kinds.
        if (jsonObjectPolicy.has("awsManagePolicy")) {
            JSONArray awsManagePolicy = jsonObjectPolicy.getJSONArray("awsManagePolicy");
            for (int i = 0; i < awsManagePolicy.length(); i++) {
                awsPolicyNames.put(awsManagePolicy.getJSONObject(i).getString("policyName"));
            }
        }

        if (jsonObjectPolicy.has("inlinePolicy")) {
            JSONArray inlinePolicy = jsonObjectPolicy.getJSONArray("inlinePolicy");
            for (int i = 0; i < inlinePolicy.length(); i++) {
                inlinePolicyNames.put(inlinePolicy.getJSONObject(i).getString("policyName"));
            }
        }

        if (jsonObjectPolicy.has("groupList")) {
            JSONArray groupList = jsonObjectPolicy.getJSONArray("groupList");
            for (int i = 0; i < groupList.length(); i++) {
                groupNames.put(groupList.getJSONObject(i).getString("name"));
            }
        }
		Criteria cri = new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "AWS_AUTH_UID"), authId, QueryConstants.EQUAL)
				   .and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "ENTITY_UID"), rowId, QueryConstants.EQUAL));
		Criteria cri1 = cri.and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "STATUS"), true, QueryConstants.EQUAL));
		DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_RISK_ACTIVE",cri1.and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "ENTITY_TYPE"), type, QueryConstants.EQUAL)));
		boolean flag = true ;
		if (dobj.containsTable("CIEM_AWS_RISK_ACTIVE")) {
			Iterator itr = dobj.getRows("CIEM_AWS_RISK_ACTIVE");
			while (itr.hasNext()) {
				JSONObject jObj = new JSONObject();
				Row row = (Row) itr.next();
				jObj.put("authId",authId);
				jObj.put("entityUid",rowId);
				jObj.put("riskUid",row.get("RISK_UID"));
				// RISK_UID selects the description key by position in RiskDec, so it must lie in 0
				// to 12; a larger value throws from getWordByIndex.
				long ruid = (Long) (row.get("RISK_UID"));
				jObj.put("uid",row.get("UID"));
				jObj.put("RISK_NAME",row.get("RISK_NAME"));
				jObj.put("DESCRIPTION", I18N.getMsg(RiskDec.getWordByIndex((int) ruid)));
				jObj.put("RISK_TYPE",row.get("RISK_TYPE"));
				jObj.put("SEVERITY",row.get("SEVERITY"));
				String severity = (String) (row.get("SEVERITY"));
				// getSeverityCss sets class and headerclass, and it must run before the first-risk
				// block, which reads class with getString.
				getSeverityCss(severity, jObj);
				jObj.put("PERCENTAGE",((Integer) (row.get("PERCENTAGE"))).intValue());
				jObj.put("NEW_POLICY_DOCUMENT",row.get("NEW_POLICY_DOCUMENT"));
				jObj.put("OLD_POLICY_DOCUMENT",row.get("OLD_POLICY_DOCUMENT"));
				// The AI flags and active AI info are looked up again for each risk row; aiInfo
				// must have at least two entries, as index 1 is read for the display name.
				boolean isAIEnabledForSummary = PAMAIConnector.pamAIAccess.isAIEnabledFeature("Policy Remediation Summary");
				boolean isAIEnabledForGeneration = PAMAIConnector.pamAIAccess.isAIEnabledFeature("Policy Suggestion");
				jObj.put("ISAIENABLEDFORGENERATION",isAIEnabledForGeneration);
				jObj.put("ISAIENABLEDFORSUMMARY",isAIEnabledForSummary);
				String[] aiInfo = PAMAIConnector.pamAIAccess.getActiveAIInfo();
				jObj.put("AIDISPLAYNAME",aiInfo[1]);
				jObj.put("ADMIN_ACTIONS",row.get("ADMIN_ACTIONS"));
				jObj.put("awsPolicyNames", awsPolicyNames);
				jObj.put("inlinePolicyNames",inlinePolicyNames);
				jObj.put("groupNames",groupNames);
				// The first risk is shown expanded
				if(flag) {
					// For a high-severity first risk this yields the class risk-high
					// lyteAccordionActive; later risks keep the plain class.
					String currentClass =jObj.getString("class");
					jObj.put("class", currentClass+" lyteAccordionActive");
					flag = false;
				}
				// checkIssync is called with the same authId, entity UID and table for every risk,
				// so each object repeats the entity's sync state.
				jObj.put("ISSYNC",AWSDBUtils.checkIssync(authId, rowId, tableName));
				result.put(jObj);
			}
		
		}
		jsonObject.put("Riskdata",result);
		// result is rebuilt so the caller gets [{Riskdata: [...]}] instead of the bare list of
		// risks.
		result = new JSONArray();
		result.put(jsonObject);
		return result;
    }
    
    /**
     * Maps a severity string to CSS classes, ignoring case: High becomes risk-high. LOW and any
     * unrecognised value both land in the last branch and are styled as low.
     */
    private static void getSeverityCss(String severity, JSONObject jObj) {
		if (severity.equalsIgnoreCase("CRITICAL")) {
			jObj.put("class", "risk-critical");
			jObj.put("headerclass", "icon-exclamentry severity-icon critical");
		} else if (severity.equalsIgnoreCase("HIGH")) {
			jObj.put("class", "risk-high");
			jObj.put("headerclass", "icon-exclamentry severity-icon high");
		} else if (severity.equalsIgnoreCase("MEDIUM")) {
			jObj.put("class", "risk-medium");
			jObj.put("headerclass", "icon-exclamentry severity-icon medium");
		} else {
			jObj.put("class", "risk-low");
			jObj.put("headerclass", "icon-exclamentry severity-icon low");
		}
	}
    /**
     * The template's first placeholder receives the old document and the second the new one, the
     * reverse of this method's parameter order; both are minified first to shorten the prompt.
     */
    public static String getAIPolicySummaryPrompt(String newPolicyDocument, String oldPolicyDocument) {
		return String.format(PAMAIConnector.pamAIAccess.getPromptTemplate("CIEM_POLICY_SUMMARY"), minifyJson(oldPolicyDocument),minifyJson(newPolicyDocument));
	}
    /**
     * Fills the generation template with the minified old document and the access-map data
     * recorded for the ARN. When AWSAPIUtils returns an empty object the result is an empty
     * string, which getPromptDataForAI passes on as no prompt.
     */
    public static String getAIPolicyGenerationPrompt(String arn,String oldPolicyDocument) throws DataAccessException {
		String promptForAWSIAMPolicyGeneration = PAMAIConnector.pamAIAccess.getPromptTemplate("CIEM_POLICY_GENERATION");
		JSONObject accessMapData = AWSAPIUtils.getAccessMapDataForARN(arn);
		promptForAWSIAMPolicyGeneration = accessMapData.length() == 0 ? "" : String.format(promptForAWSIAMPolicyGeneration, minifyJson(oldPolicyDocument),accessMapData.toString());
		return promptForAWSIAMPolicyGeneration;
	}
    /**
     * Re-serializes JSON text without whitespace, so a document spread over indented lines comes
     * back on one line. Null and empty input are returned as they are, and text that starts with
     * neither brace nor bracket, or fails to parse, is returned unchanged so prompt building does
     * not fail here.
     */
    private static String minifyJson(String jsonStr) {
	    if (jsonStr == null || jsonStr.isEmpty()) return jsonStr;
	    try {
	        String trimmed = jsonStr.trim();
	        if (trimmed.startsWith("{")) return new JSONObject(trimmed).toString();
	        else if (trimmed.startsWith("[")) return new JSONArray(trimmed).toString();
	        else return jsonStr;
	    } catch (Exception e) {
	        return jsonStr;
	    }
	}

    /**
     * Returns the policy structure of an entity for callers outside the detail panels;
     * fetchGeneralDetails does not read its row argument, so passing null changes nothing.
     */
    public static JSONArray getEntityPolicy(Long authId,Long rowId,String entityName) {
    	return fetchGeneralDetails(authId,rowId,entityName,null);
    }
    
    
    
    /**
     * Returns a one-element array whose object holds the policy data for the entity kind: users
     * get groupList, usersGroupPolicy, inlinePolicy and awsManagePolicy; usergroups get userList,
     * inlinePolicy and awsManagePolicy; roles get inlinePolicy and awsManagePolicy; policies get
     * awsManagePolicy alone. Any other name yields one empty object. The helpers catch their own
     * errors, so a failed lookup shows up as an empty array rather than an exception.
     */
    private static JSONArray fetchGeneralDetails(Long authId,Long rowId,String entityName, Row rowData) 
    {
    	JSONArray result = new JSONArray();
    	JSONObject jObj = new JSONObject();
        switch (entityName)
        {
            case "users":
                JSONArray groupList = getGroupList_userEntity(rowId,authId);
                jObj.put("groupList", groupList);
                jObj.put("usersGroupPolicy", getusersGroupPolicy(groupList,authId));
                jObj.put("inlinePolicy", getinlinePolicy_userEntity(rowId,authId));
                jObj.put("awsManagePolicy", getattachedPolicy_userEntity(rowId,authId));
                break;
            case "usergroups":
            	jObj.put("userList", getUserList_groupEntity(rowId,authId));
            	jObj.put("inlinePolicy", getinlinePolicy_groupEntity(rowId,authId));
            	jObj.put("awsManagePolicy", getattachedPolicy_groupEntity(rowId,authId));
                break;
            case "roles":
            	jObj.put("inlinePolicy", getinlinePolicy_roleEntity(rowId,authId));
            	jObj.put("awsManagePolicy", getattachedPolicy_roleEntity(rowId,authId));
                break;
            case "policies":
            	jObj.put("awsManagePolicy", getattachedPolicy_policyEntity(rowId,authId));
            	break;
        }
        result.put(jObj);
		return result;
    }
    
    
    /**
     * Builds the history panel from CIEM_AWS_RISK_RESOLVED: every resolved-risk row for the
     * entity, highest UID first, with severity styling, documents, the policies and groups from
     * the stored links, and the USER_ID and USER_NAME columns. Like the remediation panel, any
     * entity name other than usergroups or roles is treated as a user.
     */
    private static JSONArray fetchHistoryDetails(Long authId,Long rowId,String entityName, Row rowData) throws Exception
    {
    	String entityType;
    	String tableName;
        switch (entityName)
        {
            case "usergroups":
                entityType = "GROUP";
                tableName = "CIEM_AWS_IAM_GROUP";
                break;
            case "roles":
                entityType = "ROLE";
                tableName = "CIEM_AWS_IAM_ROLE";
                break;
            default:
                entityType = "USER";
                tableName = "CIEM_AWS_IAM_USER";
                break;
        }
	
		JSONArray result = new JSONArray();
		SelectQuery query = new SelectQueryImpl(new Table("CIEM_AWS_RISK_RESOLVED"));
		Column col0 = Column.getColumn("CIEM_AWS_RISK_RESOLVED", "*");
		query.addSelectColumn(col0);
		// STATUS and ENTITY_TYPE are matched with LIKE, so the entity type string acts as a
		// pattern; USER, GROUP and ROLE contain no wildcard characters, so each matches only
		// itself.
		query.setCriteria(new Criteria(Column.getColumn("CIEM_AWS_RISK_RESOLVED", "AWS_AUTH_UID"), authId, QueryConstants.EQUAL)
				   .and(new Criteria(Column.getColumn("CIEM_AWS_RISK_RESOLVED", "ENTITY_UID"), rowId, QueryConstants.EQUAL))
				   .and(new Criteria(Column.getColumn("CIEM_AWS_RISK_RESOLVED", "STATUS"), true, QueryConstants.LIKE))
				   .and(new Criteria(Column.getColumn("CIEM_AWS_RISK_RESOLVED", "ENTITY_TYPE"), entityType, QueryConstants.LIKE)));
		// Descending UID puts the highest UID first in the returned array.
		query.addSortColumn(new SortColumn(new Column("CIEM_AWS_RISK_RESOLVED","UID"), false));
		DataObject dobj = CIEMLookupUtil.getPersistence().get(query);
		if (dobj.containsTable("CIEM_AWS_RISK_RESOLVED")) {
			Iterator itr = dobj.getRows("CIEM_AWS_RISK_RESOLVED");
			while (itr.hasNext()) {
				JSONObject jObj = new JSONObject();
				Row row = (Row) itr.next();
				jObj.put("authId",authId);
				jObj.put("entityUid",rowId);
				jObj.put("uid",row.get("UID"));
				jObj.put("riskUid",row.get("RISK_UID"));
				jObj.put("RISK_NAME",row.get("RISK_NAME"));
				jObj.put("DESCRIPTION",row.get("DESCRIPTION"));
				String type = (String) (row.get("RISK_TYPE"));
				jObj.put("RISK_TYPE",type);
				jObj.put("SEVERITY",row.get("SEVERITY"));
				String severity = (String) (row.get("SEVERITY"));
				getSeverityCss(severity, jObj);
				jObj.put("PERCENTAGE",((Integer) (row.get("PERCENTAGE"))).intValue());
				jObj.put("NEW_POLICY_DOCUMENT",row.get("NEW_POLICY_DOCUMENT"));
				jObj.put("OLD_POLICY_DOCUMENT",row.get("OLD_POLICY_DOCUMENT"));
				// ASSOCIATED_LINKS holds a JSON object; a null column is treated as an empty
				// object, so all three lists below end up empty.
				String links = (String)(row.get("ASSOCIATED_LINKS"));
				JSONObject linkObject;
				if(links != null) 
				{
					linkObject = new JSONObject(links);
				}
				else 
				{
					linkObject = new JSONObject();
				}
				// Arrays.asList() with no arguments gives an empty fixed-size list, which is
				// enough here because the lists are only read.
				List<AWSIAMRiskRemediation.PolicyDocument> inlinePolicyDetails = linkObject.has("inlinePolicyDetails") ? AWSIAMRiskRemediation.convertJsonArrayToPolicyDocumentList(linkObject.getJSONArray("inlinePolicyDetails")) : Arrays.asList();
				List<String> policyList = linkObject.has("policyList") ? linkObject.getJSONArray("policyList").toList().stream().map(Object::toString).collect(Collectors.toList()) : Arrays.asList();
				List<String> groupList = linkObject.has("groupList") ? linkObject.getJSONArray("groupList").toList().stream().map(Object::toString).collect(Collectors.toList()) : Arrays.asList();
				List<String> resultPolicy = new ArrayList<>();
		        // awsPolicyNames lists the inline policy names from the links first, followed by
		        // the entries of policyList.
		        resultPolicy.addAll(inlinePolicyDetails.stream()
		                                  .map(AWSIAMRiskRemediation.PolicyDocument::getPolicyName)
		                                  .collect(Collectors.toList()));
		        resultPolicy.addAll(policyList);
		        jObj.put("awsPolicyNames", resultPolicy);
		        jObj.put("inlinePolicyNames",groupList);
				jObj.put("USER_ID",row.get("USER_ID"));
				jObj.put("USER_NAME",row.get("USER_NAME"));
				jObj.put("ADMIN_ACTIONS",row.get("ADMIN_ACTIONS"));
				// Rows whose RISK_TYPE is REVERT show REVERTED_TIME and all others RESOLVED_TIME,
				// formatted with the same pattern as the dashboard sync time.
				if("REVERT".equals(type)) {
					jObj.put("RESOLVED_TIME",new SimpleDateFormat("MMM d, yyyy hh:mm a").format((Timestamp) (row.get("REVERTED_TIME"))));
				}else {
					jObj.put("RESOLVED_TIME",new SimpleDateFormat("MMM d, yyyy hh:mm a").format((Timestamp) (row.get("RESOLVED_TIME"))));
				}
				jObj.put("ISSYNC",AWSDBUtils.checkIssync(authId, rowId, tableName));
				result.put(jObj);
			}
		}
		return result;
    }
    
    
    
    /**
     * Loads one CIEM_AWS_AUTH row for the edit form and returns its settings as a one-object
     * array, or an empty array when no row matches. Most fields are stored encrypted and pass
     * through CIEMAPIUtil.decryptPassword; SYNC_DATA and the three entity input columns are read
     * as stored.
     */
    public static JSONArray editcloudaccount(Long authid) throws Exception {
		Criteria cri = null;
		if (authid != null) {
			cri = new Criteria(Column.getColumn("CIEM_AWS_AUTH", "UID"), authid,
					QueryConstants.EQUAL);
		}
		DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_AUTH", cri);
		JSONArray result = new JSONArray();
		if (dobj.containsTable("CIEM_AWS_AUTH")) {
			JSONObject jObj = new JSONObject();
			Row row = dobj.getFirstRow("CIEM_AWS_AUTH");
			String accountname = (String) row.get("ACCOUNT_NAME");
			String accountId = CIEMAPIUtil.decryptPassword((String) row.get("ACCOUNT_ID"));
			String accesskey = CIEMAPIUtil.decryptPassword((String) row.get("ACCESS_KEY"));
			String awsCloudTrial = CIEMAPIUtil.decryptPassword((String) row.get("AWS_CLOUD_TRIAL"));
			String athenaWorkGroup = CIEMAPIUtil.decryptPassword((String) row.get("ATHENA_WORKGROUP"));
			String queryLocation = CIEMAPIUtil.decryptPassword((String) row.get("QUERY_LOCATION"));
			String syncData = (String) row.get("SYNC_DATA");
			String region = CIEMAPIUtil.decryptPassword((String) row.get("HOME_REGION"));
			String multiSelectRegion = CIEMAPIUtil.decryptPassword((String) row.get("MULTISELECT_REGION"));
			String userInput = (String) row.get("USER_INPUT");
			String userGroupInput = (String) row.get("USERGROUP_INPUT");
			String roleInput = (String) row.get("ROLE_INPUT");

			jObj.put("accountname", accountname);
			jObj.put("accountId", accountId);
			jObj.put("accesskey", accesskey);
			jObj.put("awsCloudTrial", awsCloudTrial);
			jObj.put("athenaWorkGroup", athenaWorkGroup);
			jObj.put("queryLocation", queryLocation);
			jObj.put("syncData", syncData);
			jObj.put("region", region);
			jObj.put("multiSelectRegion", multiSelectRegion);
			jObj.put("userInput", userInput);
			jObj.put("userGroupInput", userGroupInput);
			jObj.put("roleInput", roleInput);
			jObj.put("authid", authid);

			result.put(jObj);
		}
		return result;
	}
    
    /**
     * Runs an on-demand sync of one account when both the internet check and the access check
     * pass. IAMScanner.syncIAM runs before AWSEntityAnalyser.analyseAllEntity, and both sit in the
     * same try, so a failure in either marks the sync failed. Without internet access only an
     * AccountSyncFailed audit is written and the status is left alone; with internet but no access
     * nothing happens. The method returns null in every case.
     */
    public static JSONArray syncCloud(Long authid) throws Exception
    {
    	Boolean isInternetAccessible = CloudEntitlementsHandler.isInternetAccessible();
    	Boolean isAccessible = CloudEntitlementsHandler.isAccessAllowed();
    	if(  isInternetAccessible)
			{
    		if( isAccessible)
			 {
				// Status is set to running before the scan and to completed after the audit. If
				// the scan or analysis throws, the status is set to failed, the failure is audited
				// and the exception is rethrown.
				CIEMScheduleManager.setSyncStatusWithAuthId(authid, "running");
				try {
					IAMScanner scanner = new IAMScanner(null, authid);
					scanner.syncIAM();
					AWSEntityAnalyser awsEntityAnalyser = new AWSEntityAnalyser(null, authid);
					awsEntityAnalyser.analyseAllEntity();
				} catch (Exception e) {
					CIEMScheduleManager.setSyncStatusWithAuthId(authid, "failed");
					CIEMAudit.getInstance().addCIEMAudit(CIEMScheduleManager.getAccountName(authid),authid,CIEMAuditConstant.AuditActions.AccountSyncFailed,I18N.getMsg("ciem.AuditActions.schedule.failed"));
					throw e;
				}
				// The AccountSynced audit and the completed status are written only after both
				// steps returned normally.
				String accountName = CIEMScheduleManager.getAccountName(authid);
				CIEMAudit.getInstance().addCIEMAudit(accountName,authid,CIEMAuditConstant.AuditActions.AccountSynced,I18N.getMsg("ciem.audit.account_synced_reason"));
				CIEMScheduleManager.setSyncStatusWithAuthId(authid, "completed");
			 }
			}else {
				 String accountName = CIEMScheduleManager.getAccountName(authid);
				 // This branch changes no sync status, so the account keeps whatever status it had
				 // before the attempt.
				 CIEMAudit.getInstance().addCIEMAudit(accountName,authid,CIEMAuditConstant.AuditActions.AccountSyncFailed,I18N.getMsg("java.ciem.audit.InternerAccess_failed"));
				}	 	
    	
    	return null;
	}
    
    /**
     * Suspends the scheduled sync of a cloud account. The account UID is looked up in
     * CIEM_SCHEDULE_USER_MAP to find the scheduler INSTANCE_ID, whose Task_Input row gets
     * ADMIN_STATUS 4, the value getAllCloudConfig reads to show paused. The audit is written only
     * when that row exists, but the sync status is set to paused either way.
     */
    public static JSONArray pauseCloud(Long authid) throws Exception
    {
    	Criteria cri = new Criteria(Column.getColumn("CIEM_SCHEDULE_USER_MAP","CLOUD_ACCOUNTS_UID"), authid, QueryConstants.EQUAL);
    	// The INSTANCE_ID is read straight from the row getRow returns, so the account is expected
    	// to have a schedule mapping row.
    	Long instanceId = (Long)CIEMLookupUtil.getObjects("CIEM_SCHEDULE_USER_MAP",cri).getRow("CIEM_SCHEDULE_USER_MAP").get("INSTANCE_ID");
    	DataObject dobj = CIEMLookupUtil.getObjects("Task_Input",new Criteria(Column.getColumn("Task_Input","INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
    	if (dobj.containsTable("Task_Input")) 
    	{
    		Row row = dobj.getFirstRow("Task_Input");
    		// Admin status 4 suspends the schedule
    		row.set("ADMIN_STATUS", 4);
    		// updateRow stages the change on the DataObject and updateDO persists that DataObject;
    		// both are needed for the new admin status to be stored.
    		dobj.updateRow(row);
    		CIEMLookupUtil.updateDO(dobj);
    		 String accountName = CIEMScheduleManager.getAccountName(authid);
    		 CIEMAudit.getInstance().addCIEMAudit(accountName,authid,CIEMAuditConstant.AuditActions.AccountSyncPaused,I18N.getMsg("ciem.audit.account_sync_puased_reason"));
         }
    	CIEMScheduleManager.setSyncStatusWithAuthId(authid, "paused");
    	
    	return null;
	}
    
	/**
	 * Counterpart of pauseCloud: the same lookup path sets ADMIN_STATUS 3 on the Task_Input row
	 * and the sync status to resumed, with the audit again written only when the row exists.
	 */
	public static JSONArray resumeCloud(Long authid) throws Exception 
	{
		Criteria cri = new Criteria(Column.getColumn("CIEM_SCHEDULE_USER_MAP","CLOUD_ACCOUNTS_UID"), authid, QueryConstants.EQUAL);
    	Long instanceId = (Long)CIEMLookupUtil.getObjects("CIEM_SCHEDULE_USER_MAP",cri).getRow("CIEM_SCHEDULE_USER_MAP").get("INSTANCE_ID");
        DataObject dobj = CIEMLookupUtil.getObjects("Task_Input",new Criteria(Column.getColumn("Task_Input","INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
        if (dobj.containsTable("Task_Input")) 
		{
			Row row = dobj.getFirstRow("Task_Input");
			// Admin status 3 reactivates the schedule
			row.set("ADMIN_STATUS", 3);
			dobj.updateRow(row);
			CIEMLookupUtil.updateDO(dobj);
			String accountName = CIEMScheduleManager.getAccountName(authid);
			CIEMAudit.getInstance().addCIEMAudit(accountName,authid,CIEMAuditConstant.AuditActions.AccountSyncResumed,I18N.getMsg("ciem.audit.account_sync_resumed_reason"));
		}
		CIEMScheduleManager.setSyncStatusWithAuthId(authid, "resumed");
		return null;
	}
	
    /**
     * Reports whether the requested name and account ID already appear in CIEM_AWS_AUTH, returned
     * as strings. A value is false when the row identified by authId already has it, true when
     * some row has it otherwise, and null when no row matches or the table is empty. Example with
     * rows A named prod and B named dev: asking for dev while editing A gives true, asking for
     * prod while editing A gives false, and asking for qa gives null.
     */
    public static Map isAccntnameUnique(String accountname, Long authId, Long accountId) throws Exception {
	    Criteria cri = null;
	    // A null criteria loads every CIEM_AWS_AUTH row; they are all scanned in the loop below.
	    DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_AUTH", cri);
	    Map<String, String> resultMap = new HashMap<>();
	    String isAccountNameUnique = null;
	    String isAccountIdUnique = null;
	    if (dobj.containsTable("CIEM_AWS_AUTH")) {
	    	if (authId != null) 
	    	{
	    		Criteria cri1 = new Criteria(Column.getColumn("CIEM_AWS_AUTH", "UID"), authId, QueryConstants.EQUAL);
	    		DataObject dobj1 = CIEMLookupUtil.getObjects("CIEM_AWS_AUTH", cri1);
	    		if (dobj1.containsTable("CIEM_AWS_AUTH")) {
	    		        Row row1 = dobj1.getFirstRow("CIEM_AWS_AUTH");
	    		        String accntname_authid = (String) row1.get("ACCOUNT_NAME");
	    		        String accountId_authid = CIEMAPIUtil.decryptPassword((String) row1.get("ACCOUNT_ID"));
	    		        if (accntname_authid.equals(accountname)) {
	    		            isAccountNameUnique = "false";
	    		        }
	    		        // accountId is compared as text with the decrypted ACCOUNT_ID, so a null
	    		        // accountId becomes the string null and the comparison uses that.
	    		        if (String.valueOf(accountId).equals(accountId_authid)) {
	    		            isAccountIdUnique = "false";
	    		        }
	    		    }
	    	}
    		Iterator itr= dobj.getRows("CIEM_AWS_AUTH");
	    	while (itr.hasNext()) {
	    	    Row row = (Row) itr.next();
	    	    String existingAccountName = (String) row.get("ACCOUNT_NAME");
	    	    String existingAccountId = CIEMAPIUtil.decryptPassword((String) row.get("ACCOUNT_ID"));
	    	    // Once the edited row has set a value to false, the loop cannot overwrite it; that
	    	    // includes the edited row itself, which also appears in the full scan.
	    	    if (!"false".equals(isAccountNameUnique) && existingAccountName.equals(accountname)) {
	    	        isAccountNameUnique = "true";
	    	    }
	    	    if (!"false".equals(isAccountIdUnique) && String.valueOf(accountId).equals(existingAccountId)) {
	    	        isAccountIdUnique = "true";
	    	    }
	    	}
		}
	    resultMap.put("isAccountNameUnique", isAccountNameUnique);
	    resultMap.put("isAccountIdUnique", isAccountIdUnique);

	    return resultMap;
	}
    
    
    /**
     * User Entity - policy related Utils 
     */
		/**
	     * 
	     * @param rowId
	     * @param authId
	     * Used to get group list for user entity.
	     */
		public static JSONArray getGroupList_userEntity(Long rowId, Long authId)
		{
			// Returns one {name, count} object per group the user belongs to, with count taken
			// from AWSDBUtils.getAwsUserCountWithGroupName for that group. Any exception ends the
			// work without logging and returns the groups gathered so far; this output is also the
			// input to getusersGroupPolicy.
			JSONArray groupList = new JSONArray();
			try {
				SelectQuery query = new SelectQueryImpl(new Table("CIEM_AWS_IAM_USER"));
				query.addSelectColumn(new Column("CIEM_AWS_IAM_USER", "UID"));
				query.addSelectColumn(new Column("CIEM_AWS_IAM_USER", "AWS_AUTH_UID"));
				query.addSelectColumn(new Column("CIEM_AWS_IAM_USER_GROUP_MAP", "UID"));
				query.addSelectColumn(new Column("CIEM_AWS_IAM_USER_GROUP_MAP", "AWS_IAM_GROUP_UID"));
				query.addSelectColumn(new Column("CIEM_AWS_IAM_USER_GROUP_MAP", "AWS_IAM_USER_UID"));
				query.addSelectColumn(new Column("CIEM_AWS_IAM_GROUP", "UID"));
				query.addSelectColumn(new Column("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID"));
				query.addSelectColumn(new Column("CIEM_AWS_IAM_GROUP", "GROUP_NAME"));

				// Join CIEM_AWS_IAM_USER_GROUP_MAP with CIEM_AWS_IAM_USER using UID
				query.addJoin(new Join("CIEM_AWS_IAM_USER", "CIEM_AWS_IAM_USER_GROUP_MAP", new String[]{"UID"}, new String[]{"AWS_IAM_USER_UID"}, Join.INNER_JOIN));

				// Join CIEM_AWS_IAM_GROUP with CIEM_AWS_IAM_USER_GROUP_MAP using UID
				query.addJoin(new Join("CIEM_AWS_IAM_USER_GROUP_MAP", "CIEM_AWS_IAM_GROUP", new String[]{"AWS_IAM_GROUP_UID"}, new String[]{"UID"}, Join.INNER_JOIN));

				// Restrict to the user and its account
				Criteria c1 = new Criteria(Column.getColumn("CIEM_AWS_IAM_USER", "UID"), rowId, QueryConstants.EQUAL);
				// The group's AWS_AUTH_UID is constrained as well, so only groups of the same
				// account are joined through the map.
				c1 = c1.and(new Criteria(Column.getColumn("CIEM_AWS_IAM_USER", "AWS_AUTH_UID"), authId, QueryConstants.EQUAL))
						.and(new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID"), authId, QueryConstants.EQUAL));

				query.setCriteria(c1);

				// Execute the query
				DataObject dob = CIEMLookupUtil.getPersistence().get(query);

				if (dob.containsTable("CIEM_AWS_IAM_GROUP")) {
					Iterator itr = dob.getRows("CIEM_AWS_IAM_GROUP");

					while (itr.hasNext()) {
						JSONObject details = new JSONObject();
						Row row = (Row) itr.next();
						String group_name = (String) row.get("GROUP_NAME");
						// A separate count query runs for each group row.
						int userCount = AWSDBUtils.getAwsUserCountWithGroupName(authId,(Long) row.get("UID"),group_name);
						details.put("name", group_name);
						details.put("count", userCount);

						groupList.put(details);
					}
				}

			} catch (Exception e) {
			}
			return groupList;
		}
    	 
    	 
		/**
	     * 
	     * @param rowId
	     * @param authId
	     * Used to get inline policy list for user entity.
	     */
    	 public static JSONArray getinlinePolicy_userEntity(Long rowId, Long authId)
    	 {
    		 // Returns {policyName, document} for each inline policy linked to the user through
    		 // CIEM_AWS_IAM_USER_CUSTOMER_MANAGED_POLICIE_MAP. Errors are logged without the
    		 // exception itself and the array built so far is returned.
    		 JSONArray inlinepolicy = new JSONArray();
    		 
    		 try {
    		 SelectQuery query = new SelectQueryImpl( new Table("CIEM_AWS_IAM_USER"));
    		 query.addJoin(new Join("CIEM_AWS_IAM_USER", "CIEM_AWS_IAM_USER_CUSTOMER_MANAGED_POLICIE_MAP", new String[] {"UID"}, new String[] {"AWS_IAM_USER_UID"}, Join.INNER_JOIN));

             query.addSelectColumn(new Column("CIEM_AWS_IAM_USER", "UID"));
             query.addSelectColumn(new Column("CIEM_AWS_IAM_USER", "AWS_AUTH_UID"));
             query.addSelectColumn(new Column("CIEM_AWS_IAM_USER_CUSTOMER_MANAGED_POLICIE_MAP", "UID"));
             query.addSelectColumn(new Column("CIEM_AWS_IAM_USER_CUSTOMER_MANAGED_POLICIE_MAP", "AWS_IAM_USER_UID"));
             query.addSelectColumn(new Column("CIEM_AWS_IAM_USER_CUSTOMER_MANAGED_POLICIE_MAP", "AWS_IAM_INLINE_POLICIE_UID"));
             
             query.addJoin(new Join("CIEM_AWS_IAM_USER_CUSTOMER_MANAGED_POLICIE_MAP", "CIEM_AWS_IAM_INLINE_POLICIE", new String[] {"AWS_IAM_INLINE_POLICIE_UID"}, new String[] {"UID"}, Join.INNER_JOIN));
             
             query.addSelectColumn(new Column("CIEM_AWS_IAM_INLINE_POLICIE", "UID"));
             query.addSelectColumn(new Column("CIEM_AWS_IAM_INLINE_POLICIE", "AWS_AUTH_UID"));
             query.addSelectColumn(new Column("CIEM_AWS_IAM_INLINE_POLICIE", "POLICY_NAME"));
             query.addSelectColumn(new Column("CIEM_AWS_IAM_INLINE_POLICIE", "POLICY_DOCUMENT"));
             
             // Only the user's UID and account are filtered; inline policy rows are reached
             // through the map join.
             Criteria c1 =new Criteria( Column.getColumn("CIEM_AWS_IAM_USER", "UID"), rowId, QueryConstants.EQUAL );
             c1=c1.and(new Criteria( Column.getColumn("CIEM_AWS_IAM_USER", "AWS_AUTH_UID"), authId,QueryConstants.EQUAL));
          
             query.setCriteria(c1);
             DataObject dob =CIEMLookupUtil.getPersistence().get(query);  
             
              if(dob.containsTable("CIEM_AWS_IAM_INLINE_POLICIE"))
    		  {
    			Iterator itr = dob.getRows("CIEM_AWS_IAM_INLINE_POLICIE");
    		
    			while(itr.hasNext()) {
    					JSONObject policydetails = new JSONObject();
    					Row row = (Row) itr.next();  										
    					String policyName =(String) row.get("POLICY_NAME");
    					String policyDocument =(String) row.get("POLICY_DOCUMENT");			
    					policydetails.put("policyName",policyName);
    					policydetails.put("document",policyDocument);
    					inlinepolicy.put(policydetails);
    			}		
    		 }
    		   
    		}
          catch (Exception e) 
          {
        	 logger.log(Level.SEVERE,"Error occurred while getting inline policy details for user entity.");
          }
        	 
    	 return inlinepolicy;
    	 }
    	  
		/**
	     * 
	     * @param rowId
	     * @param authId
	     * Used to get AWS managed policy list for user entity. 
	     */
    	 public static JSONArray getattachedPolicy_userEntity(Long rowId, Long authId)
       	 {
       		 // Returns {policyName, document} for each AWS-managed policy attached to the user,
       		 // taking the document of the default version only. It walks the fetched DataObject
       		 // from user row to map rows to policy row to version rows; for a policy with versions
       		 // v1 and v2 where v2 is the default, one entry with v2's document is produced.
       		 JSONArray awsManagePolicy = new JSONArray();
       		 
       		 try {
       			    SelectQuery query = new SelectQueryImpl( new Table("CIEM_AWS_IAM_USER"));
       			    
       			 query.addSelectColumn(new Column("CIEM_AWS_IAM_USER", "*"));
       			 query.addSelectColumn(new Column("CIEM_AWS_IAM_USER_AWS_MANAGED_POLICIE_MAP", "*"));
	             query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICIE", "*"));
	             query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICY_VERSION_LIST", "UID"));
	             query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICY_VERSION_LIST", "DOCUMENT"));
	             query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICY_VERSION_LIST", "IS_DEFAULT_VERSION"));
	             query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICY_VERSION_LIST", "AWS_IAM_POLICIE_UID"));
	             query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICY_VERSION_LIST", "VERSION_ID"));
       			
                 query.addJoin(new Join("CIEM_AWS_IAM_USER", "CIEM_AWS_IAM_USER_AWS_MANAGED_POLICIE_MAP", new String[] {"UID"}, new String[] {"AWS_IAM_USER_UID"}, Join.INNER_JOIN));
                 
                 query.addJoin(new Join("CIEM_AWS_IAM_USER_AWS_MANAGED_POLICIE_MAP", "CIEM_AWS_IAM_POLICIE", new String[] {"AWS_IAM_POLICIE_UID"}, new String[] {"UID"}, Join.INNER_JOIN));
                 
                 query.addJoin(new Join("CIEM_AWS_IAM_POLICIE", "CIEM_AWS_IAM_POLICY_VERSION_LIST", new String[] {"UID"}, new String[] {"AWS_IAM_POLICIE_UID"}, Join.INNER_JOIN));
                 
                 Criteria c1 =new Criteria( Column.getColumn("CIEM_AWS_IAM_USER", "UID"), rowId, QueryConstants.EQUAL );
                 c1=c1.and(new Criteria( Column.getColumn("CIEM_AWS_IAM_USER", "AWS_AUTH_UID"), authId,QueryConstants.EQUAL))
                 .and(new Criteria( Column.getColumn("CIEM_AWS_IAM_POLICIE", "AWS_AUTH_UID"), authId,QueryConstants.EQUAL));
                        query.setCriteria(c1);

                        DataObject dob =CIEMLookupUtil.getPersistence().get(query); 

                 if(dob.containsTable("CIEM_AWS_IAM_USER"))
                 {   
                   Iterator<Row> users = dob.getRows("CIEM_AWS_IAM_USER");  
                   while(users.hasNext())
                   {
                       Row userRowMain = users.next();
                       // getRows and getRow with a parent row return the rows joined to that
                       // parent in the result, which is why the query joins every table on the
                       // path.
                       Iterator<Row> userpolicymap = dob.getRows("CIEM_AWS_IAM_USER_AWS_MANAGED_POLICIE_MAP",userRowMain);
                            while (userpolicymap.hasNext())
                             {
                            	 Row grp_poli_row = (Row) userpolicymap.next();
                                 Row poliRow = dob.getRow("CIEM_AWS_IAM_POLICIE",grp_poli_row);
                                 Iterator<Row> versionlist = dob.getRows("CIEM_AWS_IAM_POLICY_VERSION_LIST",poliRow);
                                        while(versionlist.hasNext())
                                        {
                                         Row versiondetails = versionlist.next();
                                             boolean isDefaultVersion =(Boolean)versiondetails.get("IS_DEFAULT_VERSION");
                                             JSONObject policyDetails = new JSONObject();
                                        if(isDefaultVersion)
                                                 {
                                            String policyName = (String) poliRow.get("POLICY_NAME");
                                            String policyDocument =(String) versiondetails.get("DOCUMENT");
                                            policyDetails.put("policyName",policyName);
                                            policyDetails.put("document",policyDocument);
                                        }
                                        // A non-default version leaves policyDetails empty, and
                                        // this length check keeps such empty objects out of the
                                        // result.
                                        if(policyDetails.length()>0){
                                            awsManagePolicy.put(policyDetails);
                                        }

                                    }
                                  }
                              }
                }
       		 }  
       		catch (Exception e) 
             {
       		logger.log(Level.SEVERE,"Error occurred while getting aws managed policy details for  user entity.");
             }
           	return awsManagePolicy;
            }     
    	 
    	 
    	 /**
         * Group Entity - policy related Utils 
         */
    		
		/**
	     * 
	     * @param rowId
	     * @param authId
	     * used to get User List for group entity.
	     */
    	 public static JSONArray getUserList_groupEntity(Long rowId, Long authId)
    	 {
    		// Mirror of getGroupList_userEntity: one {name, count} per member user, with count
    		// from AWSDBUtils.getAwsGroupCountWithUserName; both the group and the users must
    		// belong to authId. Errors are logged and the partial list is returned.
    		JSONArray userList = new JSONArray();
    		 
    		 try {
    			    SelectQuery query = new SelectQueryImpl( new Table ("CIEM_AWS_IAM_GROUP"));
    			    
	                query.addSelectColumn(new Column("CIEM_AWS_IAM_GROUP", "UID"));
	                query.addSelectColumn(new Column("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID"));
	                query.addSelectColumn(new Column("CIEM_AWS_IAM_GROUP", "GROUP_NAME"));
	                query.addSelectColumn(new Column("CIEM_AWS_IAM_USER_GROUP_MAP", "UID"));
	                query.addSelectColumn(new Column("CIEM_AWS_IAM_USER_GROUP_MAP", "AWS_IAM_GROUP_UID"));
	                query.addSelectColumn(new Column("CIEM_AWS_IAM_USER_GROUP_MAP", "AWS_IAM_USER_UID"));
	                query.addSelectColumn(new Column("CIEM_AWS_IAM_USER", "UID"));
	                query.addSelectColumn(new Column("CIEM_AWS_IAM_USER", "AWS_AUTH_UID"));
	                query.addSelectColumn(new Column("CIEM_AWS_IAM_USER", "USER_ID"));
	                query.addSelectColumn(new Column("CIEM_AWS_IAM_USER", "USERNAME"));

    			
                 query.addJoin(new Join("CIEM_AWS_IAM_GROUP", "CIEM_AWS_IAM_USER_GROUP_MAP", new String[] {"UID"}, new String[] {"AWS_IAM_GROUP_UID"}, Join.INNER_JOIN));
                 
                 query.addJoin(new Join("CIEM_AWS_IAM_USER_GROUP_MAP", "CIEM_AWS_IAM_USER", new String[] {"AWS_IAM_USER_UID"}, new String[] {"UID"}, Join.INNER_JOIN));
                 
                 Criteria c1 =new Criteria( Column.getColumn("CIEM_AWS_IAM_GROUP", "UID"), rowId, QueryConstants.EQUAL );
                 c1=c1.and(new Criteria( Column.getColumn("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID"), authId,QueryConstants.EQUAL))
                 .and(new Criteria( Column.getColumn("CIEM_AWS_IAM_USER", "AWS_AUTH_UID"), authId,QueryConstants.EQUAL));
                        query.setCriteria(c1);
                        DataObject dob =CIEMLookupUtil.getPersistence().get(query); 

                 if (dob.containsTable("CIEM_AWS_IAM_USER")) 
                 {
                    Iterator itr =dob.getRows("CIEM_AWS_IAM_USER"); 
                    
                     while(itr.hasNext()) {
                         
                         JSONObject details = new JSONObject();
                         Row row = (Row) itr.next();
                         String user_name = (String) row.get("USERNAME");
                         int groupCount = AWSDBUtils.getAwsGroupCountWithUserName(authId,(Long) row.get("UID"),user_name);
                         details.put("name", user_name);
                         details.put("count", groupCount);

                        
                         userList.put(details);
                     }
                 }  
             
       		}
             catch (Exception e) 
             {
           		logger.log(Level.SEVERE,"Error occurred while getting user list for group entity.");
             }
           	   
           	return userList;
               }

		/**
	     * 
	     * @param rowId
	     * @param authId
	     * used to get inline policy list for group entity.
	     */ 
    	 
    	public static JSONArray getinlinePolicy_groupEntity(Long rowId, Long authId)
       	 {
       		 // Same join pattern as the user version through the group's customer-managed map
       		 // table, returning {policyName, document} per inline policy; the output keys match
       		 // what getPolicyMasterDetails reads.
       		 JSONArray inlinepolicy = new JSONArray();
       		 
       		 try {
       	    		 
       			SelectQuery query = new SelectQueryImpl(new Table("CIEM_AWS_IAM_GROUP"));
       			    	query.addSelectColumn(new Column("CIEM_AWS_IAM_GROUP", "UID"));
    	                query.addSelectColumn(new Column("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID"));
    	                query.addSelectColumn(new Column("CIEM_AWS_IAM_GROUP_CUSTOMER_MANAGED_POLICIE_MAP", "UID"));
    	                query.addSelectColumn(new Column("CIEM_AWS_IAM_GROUP_CUSTOMER_MANAGED_POLICIE_MAP", "AWS_IAM_GROUP_UID"));
    	                query.addSelectColumn(new Column("CIEM_AWS_IAM_GROUP_CUSTOMER_MANAGED_POLICIE_MAP", "AWS_IAM_INLINE_POLICIE_UID"));
    	                query.addSelectColumn(new Column("CIEM_AWS_IAM_INLINE_POLICIE", "UID"));
    	                query.addSelectColumn(new Column("CIEM_AWS_IAM_INLINE_POLICIE", "AWS_AUTH_UID"));
    	                query.addSelectColumn(new Column("CIEM_AWS_IAM_INLINE_POLICIE", "POLICY_NAME"));
    	                query.addSelectColumn(new Column("CIEM_AWS_IAM_INLINE_POLICIE", "POLICY_DOCUMENT"));
    			 	      	
                    query.addJoin(new Join("CIEM_AWS_IAM_GROUP", "CIEM_AWS_IAM_GROUP_CUSTOMER_MANAGED_POLICIE_MAP", new String[] {"UID"}, new String[] {"AWS_IAM_GROUP_UID"}, Join.INNER_JOIN));
                    
                    query.addJoin(new Join("CIEM_AWS_IAM_GROUP_CUSTOMER_MANAGED_POLICIE_MAP", "CIEM_AWS_IAM_INLINE_POLICIE", new String[] {"AWS_IAM_INLINE_POLICIE_UID"}, new String[] {"UID"}, Join.INNER_JOIN));
                    
                 Criteria c1 =new Criteria( Column.getColumn("CIEM_AWS_IAM_GROUP", "UID"), rowId, QueryConstants.EQUAL );
                 c1=c1.and(new Criteria( Column.getColumn("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID"), authId,QueryConstants.EQUAL));
                          query.setCriteria(c1);
                          DataObject dob =CIEMLookupUtil.getPersistence().get(query);  
           		if(dob.containsTable("CIEM_AWS_IAM_INLINE_POLICIE"))
    		{
    			Iterator itr = dob.getRows("CIEM_AWS_IAM_INLINE_POLICIE");
    		
    			while(itr.hasNext()) {
    					JSONObject policydetails = new JSONObject();
    					Row row = (Row) itr.next();  										
    					String policyName =(String) row.get("POLICY_NAME");
    					String policyDocument =(String) row.get("POLICY_DOCUMENT");			
    					policydetails.put("policyName",policyName);
    					policydetails.put("document",policyDocument);
    					inlinepolicy.put(policydetails);
    			}
    		
    		 }
    		   
    		}
          catch (Exception e) 
          {
        	 logger.log(Level.SEVERE,"Error occurred while getting inline policy details for user entity.");
          }
        	 
    	 return inlinepolicy;
    	 }
    	 
		/**
	     * 
	     * @param rowId
	     * @param authId
	     * used to get AWS managed policy for group entity. 
	     */    	 
    	 public static JSONArray getattachedPolicy_groupEntity(Long rowId, Long authId)
       	 {
       		 // Same default-version walk as getattachedPolicy_userEntity, starting from the group
       		 // row; only the document of the version flagged IS_DEFAULT_VERSION is kept for each
       		 // attached policy.
       		 JSONArray awsManagePolicy = new JSONArray();
       		 
       		 try {
	                 SelectQuery query = new SelectQueryImpl(new Table("CIEM_AWS_IAM_GROUP"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_GROUP", "UID"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_GROUP_AWS_MANAGED_POLICIE_MAP", "UID"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_GROUP_AWS_MANAGED_POLICIE_MAP", "AWS_IAM_GROUP_UID"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_GROUP_AWS_MANAGED_POLICIE_MAP", "AWS_IAM_POLICIE_UID"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICIE", "UID"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICIE", "AWS_AUTH_UID"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICIE", "POLICY_ID"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICIE", "POLICY_NAME"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICY_VERSION_LIST", "UID"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICY_VERSION_LIST", "DOCUMENT"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICY_VERSION_LIST", "IS_DEFAULT_VERSION"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICY_VERSION_LIST", "AWS_IAM_POLICIE_UID"));
       			    	
       			 	      	
                    query.addJoin(new Join("CIEM_AWS_IAM_GROUP", "CIEM_AWS_IAM_GROUP_AWS_MANAGED_POLICIE_MAP", new String[] {"UID"}, new String[] {"AWS_IAM_GROUP_UID"}, Join.INNER_JOIN));
                    query.addJoin(new Join("CIEM_AWS_IAM_GROUP_AWS_MANAGED_POLICIE_MAP", "CIEM_AWS_IAM_POLICIE", new String[] {"AWS_IAM_POLICIE_UID"}, new String[] {"UID"}, Join.INNER_JOIN));
                    query.addJoin(new Join("CIEM_AWS_IAM_POLICIE", "CIEM_AWS_IAM_POLICY_VERSION_LIST", new String[] {"UID"}, new String[] {"AWS_IAM_POLICIE_UID"}, Join.INNER_JOIN));
                    
                    Criteria c1 =new Criteria( Column.getColumn("CIEM_AWS_IAM_GROUP", "UID"), rowId, QueryConstants.EQUAL );
                    c1=c1.and(new Criteria( Column.getColumn("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID"), authId,QueryConstants.EQUAL))
                    .and(new Criteria( Column.getColumn("CIEM_AWS_IAM_POLICIE", "AWS_AUTH_UID"), authId,QueryConstants.EQUAL));
                         query.setCriteria(c1);
                         DataObject dob =CIEMLookupUtil.getPersistence().get(query);  
           	
                 	    if(dob.containsTable("CIEM_AWS_IAM_GROUP"))
                  		{

                           Iterator<Row> groups = dob.getRows("CIEM_AWS_IAM_GROUP");                          
                           while(groups.hasNext())
                           {
                          	    Row groupRowMain = groups.next();
                          	    Iterator<Row> grouppolicymap = dob.getRows("CIEM_AWS_IAM_GROUP_AWS_MANAGED_POLICIE_MAP",groupRowMain);
               	       		       while (grouppolicymap.hasNext())
               	       		         {
               	       		        	 Row grp_poli_row = (Row) grouppolicymap.next();
               	       		        		 Row poliRow = dob.getRow("CIEM_AWS_IAM_POLICIE",grp_poli_row);
                                         Iterator<Row> versionlist = dob.getRows("CIEM_AWS_IAM_POLICY_VERSION_LIST",poliRow);
                                                while(versionlist.hasNext())
                                                {
                                                 Row versiondetails = versionlist.next();
                                                     boolean isDefaultVersion =(Boolean)versiondetails.get("IS_DEFAULT_VERSION");
                                                     JSONObject policyDetails = new JSONObject();
                                                if(isDefaultVersion)
                                                         {
                                                    String policyName = (String) poliRow.get("POLICY_NAME");
                                                    String policyDocument =(String) versiondetails.get("DOCUMENT");
                                                    policyDetails.put("policyName",policyName);
                                                    policyDetails.put("document",policyDocument);
                                                }
                                                if(policyDetails.length()>0){
                                                    awsManagePolicy.put(policyDetails);
                                                }

                                                 }
                                               }
                                             }
                   }
       		 }  
       		catch (Exception e) 
             {
       		logger.log(Level.SEVERE,"Error occurred while getting aws managed policy details for  user entity.");
             }
           	return awsManagePolicy;
            }
    	 
		/**
	     * 
	     * @param rowId
	     * @param authId
	     * used to get inline policy for role entity.
	     */
    	 
    	 public static JSONArray getinlinePolicy_roleEntity(Long rowId, Long authId)
       	 {
       		 // Role counterpart of the inline lookups, joining through
       		 // CIEM_AWS_IAM_ROLE_CUSTOMER_MANAGED_POLICIE_MAP and filtering on the role's UID and
       		 // account.
       		 JSONArray inlinepolicy = new JSONArray();
       		 
       		 try {
       	    		 
       			SelectQuery query = new SelectQueryImpl(new Table("CIEM_AWS_IAM_ROLE"));
       			
       			query.addSelectColumn(new Column("CIEM_AWS_IAM_ROLE", "UID"));
     		    query.addSelectColumn(new Column("CIEM_AWS_IAM_ROLE", "AWS_AUTH_UID"));
     		    query.addSelectColumn(new Column("CIEM_AWS_IAM_ROLE_CUSTOMER_MANAGED_POLICIE_MAP", "UID"));
     		    query.addSelectColumn(new Column("CIEM_AWS_IAM_ROLE_CUSTOMER_MANAGED_POLICIE_MAP", "AWS_IAM_ROLE_UID"));
             	query.addSelectColumn(new Column("CIEM_AWS_IAM_ROLE_CUSTOMER_MANAGED_POLICIE_MAP", "AWS_IAM_INLINE_POLICIE_UID"));
     		    query.addSelectColumn(new Column("CIEM_AWS_IAM_INLINE_POLICIE", "UID"));
                query.addSelectColumn(new Column("CIEM_AWS_IAM_INLINE_POLICIE", "AWS_AUTH_UID"));
                query.addSelectColumn(new Column("CIEM_AWS_IAM_INLINE_POLICIE", "POLICY_NAME"));
                query.addSelectColumn(new Column("CIEM_AWS_IAM_INLINE_POLICIE", "POLICY_DOCUMENT"));
       			 	      	
                    query.addJoin(new Join("CIEM_AWS_IAM_ROLE", "CIEM_AWS_IAM_ROLE_CUSTOMER_MANAGED_POLICIE_MAP", new String[] {"UID"}, new String[] {"AWS_IAM_ROLE_UID"}, Join.INNER_JOIN));
                    
                    query.addJoin(new Join("CIEM_AWS_IAM_ROLE_CUSTOMER_MANAGED_POLICIE_MAP", "CIEM_AWS_IAM_INLINE_POLICIE", new String[] {"AWS_IAM_INLINE_POLICIE_UID"}, new String[] {"UID"}, Join.INNER_JOIN));
                    
                 Criteria c1 =new Criteria( Column.getColumn("CIEM_AWS_IAM_ROLE", "UID"), rowId, QueryConstants.EQUAL );
                 c1=c1.and(new Criteria( Column.getColumn("CIEM_AWS_IAM_ROLE", "AWS_AUTH_UID"), authId,QueryConstants.EQUAL));
                          query.setCriteria(c1);
                          DataObject dob =CIEMLookupUtil.getPersistence().get(query);  
           		if(dob.containsTable("CIEM_AWS_IAM_INLINE_POLICIE"))
    		{
    			Iterator itr = dob.getRows("CIEM_AWS_IAM_INLINE_POLICIE");
    		
    			while(itr.hasNext()) {
    					JSONObject policydetails = new JSONObject();
    					Row row = (Row) itr.next();  										
    					String policyName =(String) row.get("POLICY_NAME");
    					String policyDocument =(String) row.get("POLICY_DOCUMENT");			
    					policydetails.put("policyName",policyName);
    					policydetails.put("document",policyDocument);
    					inlinepolicy.put(policydetails);
    			}
    		
    		 }
    		   
    		}
          catch (Exception e) 
          {
        	 logger.log(Level.SEVERE,"Error occurred while getting inline policy details for user entity.");
          }
        	 
    	 return inlinepolicy;
    	 }
    	 
    	 
		/**
	     * 
	     * @param rowId
	     * @param authId
	     * used to get AWS managed policy for role entity.
	     */    	 
    	 public static JSONArray getattachedPolicy_roleEntity(Long rowId, Long authId)
       	 {
       		 // Role counterpart of the managed-policy walk; the policy table is constrained to the
       		 // same account as the role.
       		 JSONArray awsManagePolicy = new JSONArray();
       		 
       		 try {
	                 SelectQuery query = new SelectQueryImpl(new Table("CIEM_AWS_IAM_ROLE"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_ROLE", "UID"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_ROLE", "AWS_AUTH_UID"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_ROLE_AWS_MANAGED_POLICIE_MAP", "UID"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_ROLE_AWS_MANAGED_POLICIE_MAP", "AWS_IAM_ROLE_UID"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_ROLE_AWS_MANAGED_POLICIE_MAP", "AWS_IAM_POLICIE_UID"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICIE", "UID"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICIE", "AWS_AUTH_UID"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICIE", "POLICY_ID"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICIE", "POLICY_NAME"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICY_VERSION_LIST", "UID"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICY_VERSION_LIST", "DOCUMENT"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICY_VERSION_LIST", "IS_DEFAULT_VERSION"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICY_VERSION_LIST", "AWS_IAM_POLICIE_UID"));
	                 query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICY_VERSION_LIST", "VERSION_ID"));
       			    	
       			 	      	
                    query.addJoin(new Join("CIEM_AWS_IAM_ROLE", "CIEM_AWS_IAM_ROLE_AWS_MANAGED_POLICIE_MAP", new String[] {"UID"}, new String[] {"AWS_IAM_ROLE_UID"}, Join.INNER_JOIN));
                    query.addJoin(new Join("CIEM_AWS_IAM_ROLE_AWS_MANAGED_POLICIE_MAP", "CIEM_AWS_IAM_POLICIE", new String[] {"AWS_IAM_POLICIE_UID"}, new String[] {"UID"}, Join.INNER_JOIN));
                    query.addJoin(new Join("CIEM_AWS_IAM_POLICIE", "CIEM_AWS_IAM_POLICY_VERSION_LIST", new String[] {"UID"}, new String[] {"AWS_IAM_POLICIE_UID"}, Join.INNER_JOIN));
                    
                    Criteria c1 =new Criteria( Column.getColumn("CIEM_AWS_IAM_ROLE", "UID"), rowId, QueryConstants.EQUAL );
                    c1=c1.and(new Criteria( Column.getColumn("CIEM_AWS_IAM_ROLE", "AWS_AUTH_UID"), authId,QueryConstants.EQUAL))
                    .and(new Criteria( Column.getColumn("CIEM_AWS_IAM_POLICIE", "AWS_AUTH_UID"), authId,QueryConstants.EQUAL));
                         query.setCriteria(c1);
                        DataObject dob =CIEMLookupUtil.getPersistence().get(query);  
           	
                 	    if(dob.containsTable("CIEM_AWS_IAM_ROLE"))
                  		{

                           Iterator<Row> roles = dob.getRows("CIEM_AWS_IAM_ROLE");                          
                           while(roles.hasNext())
                           {
                          	    Row roleRowMain = roles.next();
                          	    Iterator<Row> rolepolicymap = dob.getRows("CIEM_AWS_IAM_ROLE_AWS_MANAGED_POLICIE_MAP",roleRowMain);
               	       		       while (rolepolicymap.hasNext())
               	       		         {
               	       		        	 Row grp_poli_row = (Row) rolepolicymap.next();
               	       		        		 Row poliRow = dob.getRow("CIEM_AWS_IAM_POLICIE",grp_poli_row);
                                         Iterator<Row> versionlist = dob.getRows("CIEM_AWS_IAM_POLICY_VERSION_LIST",poliRow);
                                                while(versionlist.hasNext())
                                                {
                                                 Row versiondetails = versionlist.next();
                                                     boolean isDefaultVersion =(Boolean)versiondetails.get("IS_DEFAULT_VERSION");
                                                     JSONObject policyDetails = new JSONObject();
                                                if(isDefaultVersion)
                                                         {
                                                    String policyName = (String) poliRow.get("POLICY_NAME");
                                                    String policyDocument =(String) versiondetails.get("DOCUMENT");
                                                    policyDetails.put("policyName",policyName);
                                                    policyDetails.put("document",policyDocument);
                                                }
                                                if(policyDetails.length()>0){
                                                    awsManagePolicy.put(policyDetails);
                                                }

                                                 }
                                               }
                                             }
                   }
       		 }  
       		catch (Exception e) 
             {
       		logger.log(Level.SEVERE,"Error occurred while getting aws managed policy details for  user entity.");
             }
           	return awsManagePolicy;
            }
    		
    	 
		/**
	     * 
	     * @param rowId
	     * @param authId
	     * used to get AWS managed policy for policy entity.
	     */
    	 public static JSONArray getattachedPolicy_policyEntity(Long rowId, Long authId)
          	 {
          		 // For a policy entity there is no map table: each policy row's version rows are
          		 // scanned and the default version's document is emitted, directly inside the
          		 // default check.
          		 JSONArray awsManagePolicy = new JSONArray();
          		 
          		 try {
          			    SelectQuery query = new SelectQueryImpl( new Table("CIEM_AWS_IAM_POLICIE"));
          			       	query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICIE", "UID"));
          			    	query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICIE", "AWS_AUTH_UID"));
          			    	query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICIE", "POLICY_ID"));
          			    	query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICIE", "POLICY_NAME"));
          				    query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICY_VERSION_LIST", "UID"));
          				   	query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICY_VERSION_LIST", "AWS_IAM_POLICIE_UID"));
          				   	query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICY_VERSION_LIST", "DOCUMENT"));
          				   	query.addSelectColumn(new Column("CIEM_AWS_IAM_POLICY_VERSION_LIST", "IS_DEFAULT_VERSION"));
          		            
          		            query.addJoin(new Join("CIEM_AWS_IAM_POLICIE", "CIEM_AWS_IAM_POLICY_VERSION_LIST", new String[] {"UID"}, new String[] {"AWS_IAM_POLICIE_UID"}, Join.INNER_JOIN));
          		            
          		            Criteria c1 =new Criteria( Column.getColumn("CIEM_AWS_IAM_POLICIE", "UID"), rowId, QueryConstants.EQUAL );
          		            c1=c1.and(new Criteria( Column.getColumn("CIEM_AWS_IAM_POLICIE", "AWS_AUTH_UID"), authId,QueryConstants.EQUAL));
          		                 query.setCriteria(c1);
                                 DataObject dob =CIEMLookupUtil.getPersistence().get(query);  
          		           	
          	            	    if(dob.containsTable("CIEM_AWS_IAM_POLICIE"))
          	            		{

          	                     Iterator itr = dob.getRows("CIEM_AWS_IAM_POLICIE");     
          	                     
          	                     while(itr.hasNext())
     	       		        	   {
     	       		        		 Row policy= (Row) itr.next();
     	       		        		Iterator<Row> rolepolicymap = dob.getRows("CIEM_AWS_IAM_POLICY_VERSION_LIST",policy);
     	       		        		 while(rolepolicymap.hasNext()) {
     	       		        		 
     	       		        		 Row row = (Row)rolepolicymap.next();
     	       		        		JSONObject policydetails = new JSONObject();
     	       		        		
     	       		        		if((Boolean)row.get("IS_DEFAULT_VERSION"))
     	       		        		{
     	       		        			String policyName = (String)policy.get("POLICY_NAME");
     	       		        			String policydocument =(String)row.get("DOCUMENT");
     	       		        			policydetails.put("policyName",policyName);
     	       		        			policydetails.put("document",policydocument);
     	       		        			awsManagePolicy.put(policydetails);
     	       		        			}
     	       		        		}
     	       		        	   }              }
          		      	 }  
          		       		catch (Exception e) 
          		             {
          		       		logger.log(Level.SEVERE,"Error occurred while getting aws managed policy details for  user entity.");
          		             }
          		           	return awsManagePolicy;
          		            }    
             
    	 
		/**
	     * 
	     * @param groupList
	     * @param authId
	     * used to get users group policy managed by user entity.
	     */
    	 	public static JSONArray getusersGroupPolicy(JSONArray groupList ,Long authId)
            {
                // For each {name, count} entry from getGroupList_userEntity it resolves the group
                // UID by GROUP_NAME within the account, then attaches that group's inline and
                // AWS-managed policies under GroupName, inlineUserGroupPolicy and
                // attachedUserGroupPolciy. An exception stops the loop at the failing group,
                // keeping earlier groups; if two groups share a name within the account, only the
                // row getRow returns is used.
                JSONArray userGroupPolicyArray = new JSONArray();

                // Iterate through each group in the groupList
                try {
                for (int i = 0; i < groupList.length(); i++) {
                    JSONObject groupObject = groupList.getJSONObject(i);
                    String groupName = groupObject.getString("name");
                    Row row = CIEMLookupUtil.getObjects("CIEM_AWS_IAM_GROUP",new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "GROUP_NAME"), groupName, QueryConstants.EQUAL).
                    		and(new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID"), authId, QueryConstants.EQUAL))).
                    					getRow("CIEM_AWS_IAM_GROUP");
                    Long rowID = row.getLong("UID");
                    JSONObject groupPolicy = new JSONObject();
                    groupPolicy.put("GroupName",groupName);
                    groupPolicy.put("inlineUserGroupPolicy",getinlinePolicy_groupEntity(rowID,authId));
                    groupPolicy.put("attachedUserGroupPolciy",getattachedPolicy_groupEntity(rowID,authId));
                    userGroupPolicyArray.put(groupPolicy);
                }
                }
                catch(Exception e) {
                	logger.log(Level.SEVERE,"Exception occured when getting group policy for users");
                }
                return userGroupPolicyArray;
            }
		
		
 
       
	/**
	 * Sends a remediation request to the AWSIAMRiskRemediation handler for the entity kind:
	 * usergroups, roles or users. Any other entityType returns null without calling a handler.
	 */
	public static JSONArray remediationFix(Long activeRiskUid,String accountName,
			String entityType, String entityName, Long entityUid,
			Long riskUid, Long authId,
			Boolean confirmationCheckbox, Boolean mailCheckbox,
			String remfixReason,Long userId,String loginUser) throws Exception 
	{
		if(entityType.equals("usergroups"))
			return AWSIAMRiskRemediation.fixGroup(activeRiskUid,accountName, entityName, authId, entityUid, riskUid,userId,loginUser,mailCheckbox,remfixReason);
		else if(entityType.equals("roles"))
			return AWSIAMRiskRemediation.fixRole(activeRiskUid, accountName, entityName, authId, entityUid, riskUid,userId,loginUser,mailCheckbox,remfixReason);
		else if(entityType.equals("users"))
			return AWSIAMRiskRemediation.fixUser(activeRiskUid, accountName, entityName, authId, entityUid, riskUid,userId,loginUser,mailCheckbox,remfixReason);
		return null;
	}
	
    /**
     * True only when the account's SYNC_STATUS is exactly completed; running, failed, paused,
     * resumed or no row all give false.
     */
    public static boolean ifSync(Long authId) throws Exception 
    {
    	DataObject dobj = CIEMLookupUtil.getObjects("CIEM_CLOUD_ACCOUNTS",new Criteria(Column.getColumn("CIEM_CLOUD_ACCOUNTS", "UID"), authId, QueryConstants.EQUAL));
		if (dobj.containsTable("CIEM_CLOUD_ACCOUNTS")) {
			 Row row = dobj.getFirstRow("CIEM_CLOUD_ACCOUNTS");
			 String status = (String) row.get("SYNC_STATUS");
			 if(status.equals("completed"))
				 return true;
        }
    	return false;
	}
	
	
	/**
	 * Reads only the inlinePolicy array of the first object into the two parallel lists; get
	 * throws a JSONException when that key is absent, as in the object fetchGeneralDetails builds
	 * for policies.
	 */
	public static void getInlinePolicyDetails(String entityName,JSONArray tempDetails, List<String> policyNames, List<String> policyDocuments) {
		JSONObject jObj = (JSONObject) tempDetails.get(0);
		JSONArray inlinePolicy = (JSONArray) jObj.get("inlinePolicy");
		for (Object obj : inlinePolicy) {
			JSONObject awsPolicyJob = (JSONObject) obj;
			policyNames.add((String)awsPolicyJob.get("policyName"));
			policyDocuments.add((String)awsPolicyJob.get("document"));
	    }
	}
	
	/**
	 * Builds the overview rows for the entity's menu panel, returning an empty array when
	 * CIEM_RemediateRiskAccess is disabled or the entity name is not users, usergroups or roles.
	 * Null columns are replaced by N/A. For users every column is cast to String, so those columns
	 * must hold strings; the group and role time columns are put as stored.
	 */
	public static JSONArray getMenuTempDetails(Long authId,Long rowId,String entityName) throws Exception 
	{
		JSONArray menuTempDetails = new JSONArray();
		if(!PMPCIEMConnector.pmpciemaccess.isAccessForFeatureEnabled("CIEM_RemediateRiskAccess")) {
			return menuTempDetails;
		}
		if(entityName.equals("users")) 
		{
			SelectQuery query = new SelectQueryImpl( new Table("CIEM_AWS_IAM_USER"));
	       	query.addSelectColumn(Column.getColumn("CIEM_AWS_IAM_USER", "*"));
	         Criteria c1 =new Criteria( Column.getColumn("CIEM_AWS_IAM_USER", "UID"), rowId, QueryConstants.EQUAL );
	         c1=c1.and(new Criteria( Column.getColumn("CIEM_AWS_IAM_USER", "AWS_AUTH_UID"), authId,QueryConstants.EQUAL));
	         query.setCriteria(c1);
	         DataObject dob =CIEMLookupUtil.getPersistence().get(query);  
	         Iterator itr = dob.getRows("CIEM_AWS_IAM_USER"); 
	        
	        if(dob.containsTable("CIEM_AWS_IAM_USER"))
	        {
	        	   while(itr.hasNext()) 
	        	   {
	        		   JSONObject userdetails = new JSONObject();
	        		   Row row = (Row) itr.next();
				 	   userdetails.put("USERNAME",row.get("USERNAME")!=null ? (String)row.get("USERNAME") : "N/A");
				 	   userdetails.put("ARN",row.get("ARN")!=null ? (String)row.get("ARN") : "N/A");
				 	   userdetails.put("RISK",row.get("RISK")!=null ? (String)row.get("RISK") : "N/A");
				 	   userdetails.put("RECOMMENDATIONS",row.get("RECOMMENDATIONS")!=null ? (String)row.get("RECOMMENDATIONS") : "N/A");
				 	   userdetails.put("CONSOLE_ACCESS",row.get("CONSOLE_ACCESS")!=null ? (String)row.get("CONSOLE_ACCESS") : "N/A");
				 	   userdetails.put("LAST_ACTIVITY",row.get("LAST_ACTIVITY")!=null ? (String)row.get("LAST_ACTIVITY") : "N/A");
				 	   userdetails.put("LAST_CONSOLE_ACTIVITY",row.get("LAST_CONSOLE_ACTIVITY")!=null ? (String)row.get("LAST_CONSOLE_ACTIVITY") : "N/A");
				 	   userdetails.put("LAST_ACCESS_KEY_ACTIVITY",row.get("LAST_ACCESS_KEY_ACTIVITY")!=null ? (String)row.get("LAST_ACCESS_KEY_ACTIVITY") : "N/A");
				 	   userdetails.put("CREATED_TIME",row.get("CREATED_TIME")!=null ? (String)row.get("CREATED_TIME") : "N/A");
				 	   menuTempDetails.put(userdetails);
	        	   }
	        }
		}else if(entityName.equals("usergroups")) 
		{
			SelectQuery query = new SelectQueryImpl( new Table("CIEM_AWS_IAM_GROUP"));
			query.addSelectColumn(Column.getColumn("CIEM_AWS_IAM_GROUP", "*"));
			Criteria c1 =new Criteria( Column.getColumn("CIEM_AWS_IAM_GROUP", "UID"), rowId, QueryConstants.EQUAL );
	        c1=c1.and(new Criteria( Column.getColumn("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID"), authId,QueryConstants.EQUAL));
	        query.setCriteria(c1);
	        DataObject dob =CIEMLookupUtil.getPersistence().get(query);  
	        Iterator itr = dob.getRows("CIEM_AWS_IAM_GROUP"); 
		          if(dob.containsTable("CIEM_AWS_IAM_GROUP"))
			        {
		        	   while(itr.hasNext()) 
		        	   {
		        		   JSONObject groupdetails = new JSONObject();
		        		   Row row = (Row) itr.next();
				 	   groupdetails.put("GROUP_NAME",row.get("GROUP_NAME")!=null ? (String)row.get("GROUP_NAME") : "N/A");
				 	   groupdetails.put("ARN",row.get("ARN")!=null ? (String)row.get("ARN") : "N/A");
				 	   groupdetails.put("RECOMMENDATIONS",row.get("RECOMMENDATIONS")!=null ? (String)row.get("RECOMMENDATIONS") : "N/A");
				 	   groupdetails.put("CREATED_TIME",row.get("CREATED_TIME")!=null ? row.get("CREATED_TIME") : "N/A");
				 	   menuTempDetails.put(groupdetails);
		        	   }
			        }
		}else if(entityName.equals("roles")) 
		{
			SelectQuery query = new SelectQueryImpl( new Table("CIEM_AWS_IAM_ROLE"));
 	       	query.addSelectColumn(Column.getColumn("CIEM_AWS_IAM_ROLE", "*"));
 	         Criteria c1 =new Criteria( Column.getColumn("CIEM_AWS_IAM_ROLE", "UID"), rowId, QueryConstants.EQUAL );
 	         c1=c1.and(new Criteria( Column.getColumn("CIEM_AWS_IAM_ROLE", "AWS_AUTH_UID"), authId,QueryConstants.EQUAL));
 	         query.setCriteria(c1);
 	         DataObject dob =CIEMLookupUtil.getPersistence().get(query);  
 	         Iterator itr = dob.getRows("CIEM_AWS_IAM_ROLE"); 
 		          if(dob.containsTable("CIEM_AWS_IAM_ROLE"))
 			        {
 		        	   while(itr.hasNext()) 
 		        	   {
 		        		   JSONObject roledetails = new JSONObject();
 		        		   Row row = (Row) itr.next();
	 		        	   roledetails.put("ROLE_NAME",row.get("ROLE_NAME")!=null ? (String)row.get("ROLE_NAME") : "N/A");
				 	   roledetails.put("DESCRIPTION",row.get("DESCRIPTION")!=null ? (String)row.get("DESCRIPTION") : "N/A");
				 	   roledetails.put("ARN",row.get("ARN")!=null ? (String)row.get("ARN") : "N/A");
				 	   roledetails.put("RISK",row.get("RISK")!=null ? (String)row.get("RISK") : "N/A");
				 	   roledetails.put("RECOMMENDATIONS",row.get("RECOMMENDATIONS")!=null ? (String)row.get("RECOMMENDATIONS") : "N/A");
				 	   roledetails.put("LAST_ACTIVITY_TIME",row.get("LAST_ACTIVITY_TIME")!=null ? row.get("LAST_ACTIVITY_TIME") : "N/A");
				 	   roledetails.put("CREATION_TIME",row.get("CREATION_TIME")!=null ? row.get("CREATION_TIME") : "N/A");
				 	   menuTempDetails.put(roledetails);
 		        	   }
 			        }
		}
		
		return menuTempDetails;
	}
	
	/**
	 * Lists the open risks of one account by risk id. Entity counts are taken once, then risk ids
	 * 1 to 11 are queried in turn and only ids with at least one open row are added. The first row
	 * supplies severity, risk type and entity type; for example risk 5 with three open rows on
	 * users gives total 3, totalCount equal to the user count and the users route.
	 */
	public static JSONArray getActiveRisk(Long aws_auth_uid) throws Exception
	{
		JSONArray resultArray = new JSONArray();
		int userCount = DBUtils.getRowCount("CIEM_AWS_IAM_USER", "UID",
				getEqualCriteria("CIEM_AWS_IAM_USER", "AWS_AUTH_UID", aws_auth_uid));
		int roleCount = DBUtils.getRowCount("CIEM_AWS_IAM_ROLE", "UID",
				getEqualCriteria("CIEM_AWS_IAM_ROLE", "AWS_AUTH_UID", aws_auth_uid));
		int groupCount = DBUtils.getRowCount("CIEM_AWS_IAM_GROUP", "UID",
				getEqualCriteria("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID", aws_auth_uid));
		
		// Eleven lookups run per call, one per id, each filtered to open rows of this account.
		for(long riskId=1L;riskId<=11L;riskId++)
		{
			JSONObject json = new JSONObject();
			DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_RISK_ACTIVE",new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "RISK_UID"), riskId, QueryConstants.EQUAL).
					and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "STATUS"), true, QueryConstants.EQUAL).
					and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "AWS_AUTH_UID"), aws_auth_uid, QueryConstants.EQUAL))));
			if (dobj.containsTable("CIEM_AWS_RISK_ACTIVE")) 
			{
				Row firstRow = dobj.getFirstRow("CIEM_AWS_RISK_ACTIVE");
				// total is the number of open rows, so an entity listed twice is counted twice.
				JSONArray userUIDs = getEntityUID(dobj);
				firstRow.get("RISK_NAME").toString();
				
				// riskName is set only when DBUtils.RISKMAPI18N has an entry for the id; otherwise
				// the key is absent.
				if (DBUtils.RISKMAPI18N.containsKey(riskId)) {
					json.put("riskName", DBUtils.RISKMAPI18N.get(riskId));
				}

				StringBuilder riskhtml = new StringBuilder();
				StringBuilder findings = new StringBuilder();
				String entity = firstRow.get("ENTITY_TYPE").toString();
				String severity = firstRow.get("SEVERITY").toString();
				getSeverityCss(severity, json);
				String risktype = firstRow.get("RISK_TYPE").toString();
				
				json.put("riskId", riskId);
				json.put("entityUID", userUIDs);
				json.put("total",userUIDs.length());
				
				// Each risk id picks its own steps message, while findings keys are shared: ids 4,
				// 6 and 8 share findings_sa, ids 5, 7 and 9 share findings_ep, and ids 10 and 11
				// share findings_iuir.
				switch ((int) riskId) {
		            case 1:
		                riskhtml.append(I18N.getMsg("ciem.riskactive.steps_mfa"));
		                findings.append(I18N.getMsg("ciem.riskactives.step.findings_mfa"));
		                break;
		            case 2:
		                riskhtml.append(I18N.getMsg("ciem.riskactive.steps_pr"));
		                findings.append(I18N.getMsg("ciem.riskactives.step.findings_pr"));
		                break;
		            case 3:
		                riskhtml.append(I18N.getMsg("ciem.riskactive.steps_ar"));
		                findings.append(I18N.getMsg("ciem.riskactives.step.findings_ar"));
		            	break;
		            case 4:
		            	riskhtml.append(I18N.getMsg("ciem.riskactive.steps_sa_user"));
		                findings.append(I18N.getMsg("ciem.riskactives.step.findings_sa"));
		            	break;
		            case 5:
		            	riskhtml.append(I18N.getMsg("ciem.riskactive.steps_ep_user"));
		                findings.append(I18N.getMsg("ciem.riskactives.step.findings_ep"));
		            	break;
		            case 6:
		            	riskhtml.append(I18N.getMsg("ciem.riskactive.steps_sa_user_group"));
		                findings.append(I18N.getMsg("ciem.riskactives.step.findings_sa"));
		            	break;
		            case 7:
		            	riskhtml.append(I18N.getMsg("ciem.riskactive.steps_ep_user_group"));
		                findings.append(I18N.getMsg("ciem.riskactives.step.findings_ep"));
		            	break;
		            case 8:
		            	riskhtml.append(I18N.getMsg("ciem.riskactive.steps_sa_role"));
		                findings.append(I18N.getMsg("ciem.riskactives.step.findings_sa"));
		            	break;
		            case 9:
		            	riskhtml.append(I18N.getMsg("ciem.riskactive.steps_ep_role"));
		                findings.append(I18N.getMsg("ciem.riskactives.step.findings_ep"));
		            	break;
		            case 10:
		            	riskhtml.append(I18N.getMsg("ciem.riskactive.steps_iu"));
		                findings.append(I18N.getMsg("ciem.riskactives.step.findings_iuir"));
		            	break;
		            case 11:
		            	riskhtml.append(I18N.getMsg("ciem.riskactive.steps_ir"));
		                findings.append(I18N.getMsg("ciem.riskactives.step.findings_iuir"));
		            	break;
					default:
					riskhtml.append("");
					findings.append("");
					break;
				}
				
				// The entity type of the first row decides the denominator, label and route; a
				// type other than USER, GROUP or ROLE leaves totalCount, entity and routeName
				// unset.
				if ("USER".equals(entity)) {
					json.put("totalCount", userCount);
					json.put("entity", I18N.getMsg("ciem.tab.users"));
					json.put("routeName","ciem-comp.users-comp.temp");
				} else if ("GROUP".equals(entity)) {
					json.put("totalCount", groupCount);
					json.put("entity", I18N.getMsg("ciem.tab.usergroups"));
					json.put("routeName","ciem-comp.usergroups-comp.usergroups-temp");
				} else if ("ROLE".equals(entity)) {
					json.put("totalCount", roleCount);
					json.put("entity", I18N.getMsg("ciem.tab.roles"));
					json.put("routeName","ciem-comp.roles-comp.roles-temp");
				}
				json.put("exposure", severity);
				json.put("description", riskhtml);
				json.put("findings", findings);
				json.put("severity",severity);
				json.put("risktype",risktype);
				resultArray.put(json);
			}
		}
		
		return resultArray;
	}

	/**
	 * Collects ENTITY_UID from every CIEM_AWS_RISK_ACTIVE row of the DataObject in iteration
	 * order, keeping duplicates. An exception is logged at INFO and the UIDs gathered so far are
	 * returned.
	 */
	public static JSONArray getEntityUID(DataObject dobj) {
		JSONArray entityuids = new JSONArray();
		try {
			Iterator itr = dobj.getRows("CIEM_AWS_RISK_ACTIVE");
			while (itr.hasNext()) 
			{
				Row row = (Row) itr.next();
				Long uid = (Long) row.get("ENTITY_UID");
				entityuids.put(uid);				
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage());
		}
		return entityuids;
	}
	
	/**
	 * Mirror of remediationFix for undoing a resolved risk: dispatches on the entity kind to
	 * AWSIAMRiskRemediation and returns null for any other entityType.
	 */
	public static JSONArray revertFix(Long resolvedRiskUid,String accountName,
			String entityType, String entityName, Long entityUid,
			Long riskUid, Long authId,
			Boolean confirmationCheckbox, Boolean mailCheckbox,
			String revertfixReason,Long userId,String loginUser) throws Exception 
	{
		if(entityType.equals("usergroups"))
			return AWSIAMRiskRemediation.revertGroup(resolvedRiskUid,accountName, entityName, authId, entityUid, riskUid,userId,loginUser,mailCheckbox,revertfixReason);
		else if(entityType.equals("roles"))
			return AWSIAMRiskRemediation.revertRole(resolvedRiskUid, accountName, entityName, authId, entityUid, riskUid,userId,loginUser,mailCheckbox,revertfixReason);
		else if(entityType.equals("users"))
			return AWSIAMRiskRemediation.revertUser(resolvedRiskUid, accountName, entityName, authId, entityUid, riskUid,userId,loginUser,mailCheckbox,revertfixReason);
		return null;
	}
	
	/**
	 * Returns [{entityUID: [...]}] with the entity UIDs of open rows for one risk id, account and
	 * entity type. The id must fall in 1 to 11, the same range getActiveRisk scans; out-of-range
	 * ids and ids with no open rows give the same shape with an empty array.
	 */
	public static JSONArray getActiveRiskEntityID(Long aws_auth_uid, Long riskId, String entityType) throws Exception {
	    JSONArray resultArray = new JSONArray();
	    JSONObject json = new JSONObject();

	    if (riskId>0L && riskId < 12L) {
	        DataObject dobj = CIEMLookupUtil.getObjects("CIEM_AWS_RISK_ACTIVE",new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "RISK_UID"), riskId, QueryConstants.EQUAL).
	        									 and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "AWS_AUTH_UID"), aws_auth_uid, QueryConstants.EQUAL)).
	        									 and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "ENTITY_TYPE"), entityType, QueryConstants.EQUAL)).
	        									 and(new Criteria(Column.getColumn("CIEM_AWS_RISK_ACTIVE", "STATUS"), true, QueryConstants.EQUAL)));
	        if (dobj.containsTable("CIEM_AWS_RISK_ACTIVE")) {
	            JSONArray userUIDs = getEntityUID(dobj);
	            json.put("entityUID", userUIDs);
	            resultArray.put(json);
	            return resultArray;
	        }
	    }
	    json.put("entityUID", new JSONArray());
	    resultArray.put(json);
	    return resultArray;
	}

	
	/**
	 * Maps a risk UID to its description message key by ordinal position: getWordByIndex returns
	 * the key of the constant at that index, so the constants must stay in this order and adding
	 * or removing one shifts every later mapping. RISK1 carries the same key getActiveRisk uses as
	 * the steps text for risk 1.
	 */
	public enum RiskDec {
	    RISK0("java.ciem.risks.uid0"),
	    RISK1("ciem.riskactive.steps_mfa"),
	    RISK2("java.ciem.risks.uid2"),
	    RISK3("java.ciem.risks.uid3"),
	    RISK4("java.ciem.risks.uid4"),
	    RISK5("java.ciem.risks.uid5"),
	    RISK6("java.ciem.risks.uid6"),
	    RISK7("java.ciem.risks.uid7"),
	    RISK8("java.ciem.risks.uid8"),
	    RISK9("java.ciem.risks.uid9"),
	    RISK10("java.ciem.risks.uid10"),
	    RISK11("java.ciem.risks.uid11"),
	    RISK12("java.ciem.risks.uid12");

	    private final String value;

	    RiskDec(String value) {
	        this.value = value;
	    }
	    /**
	     * Casts to int and indexes values(): index 5 gives RISK5's key, and any index outside 0 to
	     * 12 throws ArrayIndexOutOfBoundsException.
	     */
	    public static String getWordByIndex(long index) {
	        return values()[(int)index].value;
	    }
	}
	
	/**
	 * Deletes one entity row from tableName, then flags its active and resolved risk rows by
	 * setting STATUS to the text false, audits the deletion and returns a single success object.
	 * Any table other than the user or group table is treated as a role when choosing ENTITY_TYPE
	 * and the audit label.
	 */
	public static JSONArray deleteRow(Long authid,String accountName,Long rowId,String tableName,String entityName) throws Exception {
	    Criteria cri = new Criteria(Column.getColumn(tableName, "UID"), rowId, QueryConstants.EQUAL);
	    CIEMLookupUtil.delete(cri);
	    String entityType = tableName.equals("CIEM_AWS_IAM_USER") ? "USER" : (tableName.equals("CIEM_AWS_IAM_GROUP") ? "GROUP" : "ROLE");
	    String[] tableNames = { "CIEM_AWS_RISK_ACTIVE", "CIEM_AWS_RISK_RESOLVED" };
	    for (String table : tableNames) {
	        DataObject dobj = CIEMLookupUtil.getObjects(table, new Criteria(Column.getColumn(table, "AWS_AUTH_UID"), authid, QueryConstants.EQUAL)
	                .and(new Criteria(Column.getColumn(table, "ENTITY_TYPE"), entityType, QueryConstants.EQUAL))
	                .and(new Criteria(Column.getColumn(table, "ENTITY_UID"),rowId , QueryConstants.EQUAL)));
	        if (dobj.containsTable(table)) {
	            Iterator itr = dobj.getRows(table);
	            while (itr.hasNext()) {
	                Row row = (Row) itr.next();
	                // Each matching row is changed in the DataObject, and the whole DataObject is
	                // persisted once per table by updateDO.
	                row.set("STATUS", "false");
	                dobj.updateRow(row);
	            }
	            CIEMLookupUtil.updateDO(dobj);
	        }
	    }
	    String auditEntityType = tableName.equals("CIEM_AWS_IAM_USER") ? "user" : (tableName.equals("CIEM_AWS_IAM_GROUP") ? "user group" : "role");
	    // The message receives the upper-case ENTITY_TYPE as its argument, while auditEntityType
	    // supplies the readable lowercase label recorded with the entity name.
	    CIEMAudit.getInstance().addCIEMAudit(accountName, authid, CIEMAuditConstant.AuditActions.DeleteRow,
	            I18N.getMsg("ciem.audit.row_deleted_reason", entityType), auditEntityType, entityName);
	    JSONObject jObj = new JSONObject();
	    JSONArray result = new JSONArray();
	    jObj.put("IS_SUCCESS", true);
	    jObj.put("MESSAGE", "SUCCESS");
	    result.put(jObj);
	    return result;
	}
	 
	   
}
