/*
 * Handles adding or editing an AWS account configuration and answers with a JSON object holding a
 * status and a message. GET is routed to doPost, which reads every setting from request parameters
 * and proceeds only when the license allows another account, a type parameter is present and the
 * session user is an MSP admin. The account's AWS resources are checked first. "save" then stores
 * the configuration, creates a daily schedule that runs AWSDiscoverTask, maps it to the user and
 * runs the same scan pipeline synchronously within the request, while "edit" only updates the
 * stored configuration.
 */
package com.calvodex.ciem.servlets.aws;

import com.adventnet.i18n.I18N;
import com.amazonaws.services.glue.model.PartitionInput;
import com.calvodex.ciem.aws.CheckAWSResources;
import com.calvodex.ciem.aws.constants.enums.CloudTypes;
import com.calvodex.ciem.aws.general.AWSCredentialReport;
import com.calvodex.ciem.aws.general.AWSEntityAnalyser;
import com.calvodex.ciem.aws.general.AWSPolicyEditorConfiguration;
import com.calvodex.ciem.aws.general.CloudtrailScanner;
import com.calvodex.ciem.aws.general.IAMScanner;
import com.calvodex.ciem.client.ClientUtil;
import com.calvodex.ciem.configuration.ConfigurationManager;
import com.calvodex.ciem.license.CIEMLicenseMgmt;
import com.calvodex.ciem.pmp.PMPCIEMConnector;
import com.calvodex.ciem.proxy.AWSProxySetup;
import com.calvodex.ciem.scheduler.CIEMScheduleManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AWSAccountsManualConfigure extends HttpServlet {
	private static Logger logger = Logger.getLogger(AWSAccountsManualConfigure.class.getName());
	
	/**
	 * Delegating to doPost means the same parameters are accepted from a query string.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req,resp);
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		        
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
		
		PrintWriter wri = resp.getWriter();
		AWSProxySetup awsProxySetup = new AWSProxySetup();
		String actionType = req.getParameter("type");
		String accessKey= req.getParameter("access_key");
		String secretKey= req.getParameter("secret_key");
		String accountname= req.getParameter("accountname");
		String accountId= req.getParameter("accountId");
		String syncData= req.getParameter("syncData");
		String awsCloudTrial= req.getParameter("awsCloudTrial");
		String athenaWorkGroup= req.getParameter("athenaWorkGroup");
		String queryLocation= req.getParameter("queryLocation");
		String region= req.getParameter("selectedRegion");
		String multiSelectRegion= req.getParameter("multiSelectRegion");
		String userInput = req.getParameter("userInput");
		String userGroupInput = req.getParameter("userGroupInput");
		String roleInput = req.getParameter("roleInput");




		// This user id is stored with the account details and also owns the new schedule and its
		// mapping.
		Long userId = ClientUtil.getUserIdFromSession(req);
		boolean isMSPAdmin;
		try {
			// A failure here is rethrown outside the JSON try block, so the client gets no JSON
			// body for it.
			isMSPAdmin = PMPCIEMConnector.pmpciemaccess.isMSPAdmin(req);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		try {
			JSONObject resJSON = new JSONObject();
			boolean isNewAccountAllowedResult = CIEMLicenseMgmt.getInstance().isNewAccountAllowed();
			// Replaced only when the caller is not an MSP admin. An MSP admin who has license room
			// but sends no type also receives this text.
			String msg = "License limit exceeded";
			if(isNewAccountAllowedResult && actionType != null && isMSPAdmin){

				// checkResources fills resJSON with at least a "status" entry. When that is false,
				// the object is returned as-is and nothing is saved.
				CheckAWSResources.checkResources(resJSON, accountname, accountId, region, multiSelectRegion, accessKey, secretKey, athenaWorkGroup, awsCloudTrial, queryLocation);

				if (!(Boolean) resJSON.get("status")) {
					resp.getWriter().write(resJSON.toString());
					System.out.println(resp);
					return;
				}

				JSONObject awsDetails = new JSONObject();

				// add awscred
				awsDetails.put("user_id",userId);
				// The stored cloud type is the enum's ordinal, so reordering CloudTypes would
				// change the value written for new accounts.
				awsDetails.put("cloud_type", CloudTypes.aws.ordinal());
				awsDetails.put("home_region",region);
				awsDetails.put("multiSelectRegion",multiSelectRegion);
				awsDetails.put("account_id",accountId);
				awsDetails.put("access_key",accessKey);
				awsDetails.put("secret_key",secretKey);
				awsDetails.put("accountname",accountname);
				awsDetails.put("syncData",syncData);
				awsDetails.put("awsCloudTrial",awsCloudTrial);
				awsDetails.put("athenaWorkGroup",athenaWorkGroup);
				awsDetails.put("queryLocation",queryLocation);
				awsDetails.put("userInput",userInput);
				awsDetails.put("userGroupInput",userGroupInput);
				awsDetails.put("roleInput",roleInput);

				if ("save".equals(actionType)) {
					JSONObject jobj = ConfigurationManager.addAwsCloudConfig(awsDetails);
					Long awsAuthUid  = (Long) jobj.get("awsAuthUID");
					Long cloudAccountUid  = (Long) jobj.get("cloudAccountUID");
					String accountName  = (String) jobj.get("ACCOUNT_NAME");
					// For example, cloud account uid 15 gives "CIEMAwsDiscovery_15", one schedule
					// per account.
					String scheduleName = "CIEMAwsDiscovery_"+cloudAccountUid;
					// The task shares the schedule's name, by which deletePeriodicSchedule removes it.
					String taskName = scheduleName;
					// The task is named by class so the engine instantiates AWSDiscoverTask on
					// each run. The returned scheduleId and instanceId go to
					// mapScheduleTaskWithUser, and that instance id is how the task later finds
					// its mapping row.
					JSONObject scheduleJobj = CIEMScheduleManager.addDailySchedule(taskName,scheduleName,2,"com.calvodex.ciem.scheduler.task.AWSDiscoverTask",accountName,userId);
					CIEMScheduleManager.mapScheduleTaskWithUser(cloudAccountUid,userId,scheduleName,scheduleJobj.optLong("scheduleId"),scheduleJobj.optLong("instanceId"),"AWS");
					// When no auth uid comes back, the schedule and mapping already exist but no
					// scan runs. The reply then carries the raw message key, while the
					// unknown-type branch below sends the translated text.
					if (awsAuthUid != null) {
						// Set before the scan starts. If a scan step throws, the outer catch
						// writes the error JSON without touching this status.
						CIEMScheduleManager.setSyncStatus(scheduleJobj.getLong("instanceId"),"running");

						IAMScanner scanner = new IAMScanner(userId,awsAuthUid);
						scanner.syncIAM();


						AWSCredentialReport credentialReport = new AWSCredentialReport(userId, awsAuthUid);
						credentialReport.generateReport();

						String orgUnitId = null;
						CloudtrailScanner cloudTrailScan = new CloudtrailScanner(userId,awsAuthUid);
						String trailBucketLocation = null;
						// A non-numeric syncData throws here, after the configuration and schedule
						// have been saved, and the client receives the exception text.
						int lastDays = Integer.parseInt(syncData);

						String year = null;
						String month = null;
						String day = null;
						List<PartitionInput> partitionInputs = new ArrayList<>();
						
						// Uses the same arguments as the scheduled task. Unlike AWSDiscoverTask,
						// this path has no deleteAthenaDetails step and takes no lock.
						cloudTrailScan.scan(accountId, orgUnitId, awsCloudTrial, trailBucketLocation, lastDays, year, month, day, athenaWorkGroup, queryLocation, partitionInputs, multiSelectRegion);

						AWSPolicyEditorConfiguration awsPolicyGen = new AWSPolicyEditorConfiguration(userId, awsAuthUid);

						awsPolicyGen.pullPolicyEditorConfig();

						AWSEntityAnalyser awsEntityAnalyser = new AWSEntityAnalyser(userId, awsAuthUid);
						awsEntityAnalyser.analyseAllEntity();

						CIEMScheduleManager.setSyncStatus(scheduleJobj.getLong("instanceId"),"completed");



						resJSON.put("status", true);
						resJSON.put("message", "saved");
						resp.getWriter().write(resJSON.toString());
						System.out.println(resp);
						return;
					} else {
						resJSON.put("status", false);
						resJSON.put("message", "java.ciem.discovery.servelt.unknowntype");
						resp.getWriter().write(resJSON.toString());
						System.out.println(resp);
						return;
					}
				} else if ("edit".equals(actionType)) {
					// The edit path identifies the account only by the authId parameter and
					// neither touches the schedule nor starts a scan.
					String authId = req.getParameter("authId");
					ConfigurationManager.editAwsCloudConfig(awsDetails, authId);
					resJSON.put("status", true);
					resJSON.put("message", "saved");
					resp.getWriter().write(resJSON.toString());
					return;

				} else {
					resJSON.put("status",false);
					resJSON.put("message",I18N.getMsg("java.ciem.discovery.servelt.unknowntype"));
					resp.getWriter().write(resJSON.toString());
					System.out.println(resp);
					return;
				}
			}else {
				if (!isMSPAdmin) {
					msg = "Allowed only for MSP";
				}
				resJSON.put("status",false);
				resJSON.put("message",msg);
				wri.println(resJSON.toString());
			}
		}catch(Exception exp) {
			logger.log( Level.SEVERE,"Exception in AWSAccountsManualConfigure",exp);
			// The exception's toString becomes the client-visible message.
			wri.println(new JSONObject().put("status", false).put("message", exp.toString()));
		}

	}

}
