package com.calvodex.ciem.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.i18n.I18N;
import com.calvodex.ciem.audit.CIEMAudit;
import com.calvodex.ciem.audit.CIEMAuditConstant;
import com.calvodex.ciem.aws.CheckAWSResources;
import com.calvodex.ciem.client.ClientUtil;
import com.calvodex.ciem.connector.PAMAIConnector;
import com.calvodex.ciem.dashboard.DashBoardAPIUtils;
import com.calvodex.ciem.license.CIEMLicenseMgmt;
import com.calvodex.ciem.pmp.PMPCIEMConnector;
import com.calvodex.ciem.scheduler.CIEMScheduleManager;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class CIEMServletRequestPostHandler 
{
	public static JSONObject postTestApi(HttpServletRequest request)
	{
		JSONObject responseObject =new JSONObject();
		responseObject.put("IS_SUCCESS", false);
		responseObject.put("MESSAGE", "failed");
		return responseObject;
	}
	
	
	public static JSONObject postDeleteCloudAccount(HttpServletRequest request) throws Exception {
		
		JSONObject responseObject =new JSONObject();
		String message="Failed";
		Boolean status=false;
		Long  uid= Long.parseLong(request.getParameter("uid"));
		
		
		
		if(uid!=null)
		{
			JSONArray result=DashBoardAPIUtils.deleteCloudAccount(uid);
			message=""+result;
			status=true;
		}
		responseObject.put("IS_SUCCESS", status);
		responseObject.put("MESSAGE", message);
		return responseObject;
	}

	public static JSONObject editcloudaccount(HttpServletRequest request) throws Exception {

		JSONObject json = new JSONObject();
		
		 // Variable used to hold the error message
		 String message = "Invalid data";
		
		// Variable used to hold the status of update
        Boolean status = false;
        
        // Variable used to hold the Account Id
        Long authid =  Long.parseLong(request.getParameter("uid"));
        
        if(authid!=null){
        	// Fetches the account details for the given account ID
			JSONArray result= DashBoardAPIUtils.editcloudaccount(authid);
		message= ""+result;
			 status = true;
        }
		
		
		json.put("message",message);
		json.put("status",status);
       		
		
		return json;
	}

	public static JSONObject syncCloud(HttpServletRequest request) throws Exception {

		JSONObject json = new JSONObject();
		
		 // Variable used to hold the error message
		 String message = "Invalid data";
		
		// Variable used to hold the status of update
        Boolean status = false;
        
        // Variable used to hold the Account Id
        Long authid =  Long.parseLong(request.getParameter("uid"));
        
        if(authid!=null){
        	// Syncs the account with the given account ID
			JSONArray result= DashBoardAPIUtils.syncCloud(authid);
		message= ""+result;
			 status = true;
        }
		
		
		json.put("message",message);
		json.put("status",status);
       		
		
		return json;
	}

	public static JSONObject pauseCloud(HttpServletRequest request) throws Exception {

		JSONObject json = new JSONObject();
		
		 // Variable used to hold the error message
		 String message = "Invalid data";
		
		// Variable used to hold the status of update
        Boolean status = false;
        
        // Variable used to hold the Account Id
        Long authid =  Long.parseLong(request.getParameter("uid"));
        
        if(authid!=null){
        	// Pauses the account with the given account ID
			JSONArray result= DashBoardAPIUtils.pauseCloud(authid);
		message= ""+result;
			 status = true;
        }
		
		
		json.put("message",message);
		json.put("status",status);
       		
		
		return json;
	}
	public static JSONObject getTempDetails(HttpServletRequest request) throws Exception {

		JSONObject json = new JSONObject();
		
		 // Variable used to hold the error message
		 String message = "Invalid data";
		
		// Variable used to hold the status of update
       Boolean status = false;
       
       // Variable used to hold the Account Id
       Long authid =  Long.parseLong(request.getParameter("authid"));
       Long rowId =Long.parseLong(request.getParameter("rowId"));
       String tempName = request.getParameter("tempName");
       String entityName  = request.getParameter("entityName");
       
       if(authid!=null){
       	// Fetches the template details for the given account ID and row
			JSONArray result= DashBoardAPIUtils.getTempDetails(authid,rowId,tempName,entityName);
		if(result != null)
		{
			message= ""+result;
			status = true;
		}
			
       }
		
		
		json.put("message",message);
		json.put("status",status);
       		
		
		return json;
	}

	public static JSONObject isAccntnameUnique(HttpServletRequest request) throws Exception {

		JSONObject json = new JSONObject();
		
		
		// Variable used to hold the status of the Account Name Uniqueness
		Boolean status = false;

		// Variable used to hold the Account Name need to be checked
		String accountname = request.getParameter("accountname");

		// Variable used to hold the AuthId details to check details of the same
		// account
		String authIdParam = request.getParameter("authId");

		// Variable used to hold the Long value of Account Id
		Long accountId = Long.valueOf(request.getParameter("accountId"));

		// Variable used to hold the Long value of Auth Id
		Long authId = (authIdParam != null && !authIdParam.isEmpty()) ? Long.valueOf(authIdParam) : null;

		if (accountname != null) {
			// Checks the uniqueness of the account name and account id
			Map result = DashBoardAPIUtils.isAccntnameUnique(accountname,authId,accountId);
			json.put("isAccountNameUnique", result.get("isAccountNameUnique"));
			json.put("isAccountIdUnique", result.get("isAccountIdUnique"));
			status = true;
		}
		
		json.put("status",status);
		return json;
	}

	public static JSONObject remediationFix(HttpServletRequest request) throws Exception {

		JSONObject json = new JSONObject();
		
		 // Variable used to hold the error message
		 String message = "Invalid data";
		
		// Variable used to hold the status of update
       Boolean status = false;
       try{
       Long entityUid =Long.valueOf(request.getParameter("entityUid"));
       Long riskUid =Long.valueOf(request.getParameter("riskUid"));
       Long activeRiskUid =Long.valueOf(request.getParameter("uid"));
       
       Long authId = Long.valueOf(request.getParameter("authId"));
       String entityName = request.getParameter("entityName");
       String entityType = request.getParameter("entityType");
       String accountName = request.getParameter("accountName");

       // Variable used to hold the User Id of the logged in account
       Long userId =  ClientUtil.getUserIdFromSession(request);

       // Variable used to hold the login name account for which remediation is processed
       String loginUser = AuthUtil.getUserCredential().getLoginName() ;
       Boolean confirmationCheckbox = Boolean.valueOf(request.getParameter("confirmationCheckbox"));
       Boolean mailCheckbox = Boolean.valueOf(request.getParameter("mailCheckbox"));
       String remfixReason = request.getParameter("remfixReason");
       PMPCIEMConnector.pmpciemaccess.getRemoteHost(request);
       if(authId!=null){
			JSONArray result= DashBoardAPIUtils.remediationFix(activeRiskUid,accountName, entityType, entityName, entityUid, riskUid, authId, confirmationCheckbox,mailCheckbox,remfixReason,userId,loginUser);
		message= ""+result;
			 status = true;
       }
       }catch(Exception exception ){
      	 message = exception.getMessage();
       }
		
		
		json.put("message",message);
		json.put("status",status);
       		
		
		return json;
	}

	public static JSONObject ifSync(HttpServletRequest request) throws Exception {

		JSONObject json = new JSONObject();
		
		// Variable used to hold the status if Account sync is working or not
       Boolean status = false;
       
       // Variable used to hold the Account Id
       Long authId =  Long.parseLong(request.getParameter("uid"));
       
       if(authId!=null){
    	   // Checks whether the account sync is running
			 status = DashBoardAPIUtils.ifSync(authId);
       }
		
		
		json.put("status",status);
       		
		
		return json;
	}

	public static JSONObject resumeCloud(HttpServletRequest request) throws Exception {

		JSONObject json = new JSONObject();
		
		 // Variable used to hold the error message
		 String message = "Invalid data";
		
		// Variable used to hold the status of update
        Boolean status = false;
        
        // Variable used to hold the Account Id
        Long authid =  Long.parseLong(request.getParameter("uid"));
        
        if(authid!=null){
        	// Resumes the account with the given account ID
			JSONArray result= DashBoardAPIUtils.resumeCloud(authid);
		message= ""+result;
			 status = true;
        }
		
		
		json.put("message",message);
		json.put("status",status);
       		
		
		return json;
	}

	public static JSONObject getMenuTempDetails(HttpServletRequest request) throws Exception {

		JSONObject json = new JSONObject();
		
		 // Variable used to hold the error message
		 String message = "Invalid data";
		
		// Variable used to hold the status of update
       Boolean status = false;
       
       // Variable used to hold the Account Id
       Long authid =  Long.parseLong(request.getParameter("authid"));
       Long rowId =Long.parseLong(request.getParameter("rowId"));
       String entityName = request.getParameter("entityName");
       
       if(authid!=null){
    	
			JSONArray result= DashBoardAPIUtils.getMenuTempDetails(authid,rowId, entityName);
		message= ""+result;
			 status = true;

       }
		
		
		json.put("message",message);
		json.put("status",status);
       		
		
		return json;
	}

	public static JSONObject getActiveRisk(HttpServletRequest request) throws Exception {

		JSONObject json = new JSONObject();
		
		 // Variable used to hold the error message
		 String message = "Invalid data";
		
		// Variable used to hold the status of update
       Boolean status = false;
       
       // Variable used to hold the Account Id
       Long authid =  Long.parseLong(request.getParameter("authid"));
    
			JSONArray result= DashBoardAPIUtils.getActiveRisk(authid);
		message= ""+result;
			 status = true;

      
		
		
		json.put("message",message);
		json.put("status",status);
       		
		
		return json;
	}

	public static JSONObject revertFix(HttpServletRequest request) throws Exception {

		   String message = "Invalid data";
		   
		   Boolean status = false;
		   
		   JSONObject json = new JSONObject();
		   
		    try{	   
	       Long entityUid =Long.valueOf(request.getParameter("entityUid"));
	       Long riskUid =Long.valueOf(request.getParameter("riskUid"));
	       Long resolvedRiskUid =Long.valueOf(request.getParameter("uid"));//current risk uid
	       
	       Long authId = Long.valueOf(request.getParameter("authId"));//authid
	       String entityName = request.getParameter("entityName");
	       String entityType = request.getParameter("entityType");
	       String accountName = request.getParameter("accountName");//accountname
	       // Variable used to hold the User Id of the logged in account
	       Long userId =  ClientUtil.getUserIdFromSession(request);
	       // Variable used to hold the login name account for which remediation is processed
	       String loginUser = AuthUtil.getUserCredential().getLoginName() ;
	       Boolean confirmationCheckbox = Boolean.valueOf(request.getParameter("confirmationCheckbox"));
	       Boolean mailCheckbox = Boolean.valueOf(request.getParameter("mailCheckbox"));
	       String revertfixReason = request.getParameter("revertfixReason");
	       if(authId!=null){
				JSONArray result= DashBoardAPIUtils.revertFix(resolvedRiskUid, accountName, entityType, entityName, entityUid, riskUid, authId, confirmationCheckbox,mailCheckbox,revertfixReason,userId,loginUser);
			message= ""+result;
				 status = true;
	       }
			   }catch(Exception exception ){
			        message = exception.getMessage();
			   }   
	       json.put("message",message);
			json.put("status",status);    
			return json;
	}

 	public static JSONObject checkResources(HttpServletRequest request) throws Exception {
		
		   JSONObject json = new JSONObject();

	       String accessKey = request.getParameter("access_key");
	       String secretKey = request.getParameter("secret_key");
	       String accountId = request.getParameter("accountId");
	       String awsCloudTrial = request.getParameter("awsCloudTrial");
	       String athenaWorkGroup = request.getParameter("athenaWorkGroup");
	       String queryLocation=request.getParameter("queryLocation");
	       String region=request.getParameter("selectedRegion");
	       String multiSelectRegion=request.getParameter("multiSelectRegion");
	       String accountName=request.getParameter("accountname");
	    
	       CheckAWSResources.checkResources(json,accountName,accountId,region,multiSelectRegion,accessKey,secretKey,athenaWorkGroup,awsCloudTrial,queryLocation);
	      
		
		return json;
	}

 	public static JSONObject getActiveRiskEntityID(HttpServletRequest request) throws Exception {

		JSONObject json = new JSONObject();
		
		 // Variable used to hold the error message
		 String message = "Invalid data";
		
		// Variable used to hold the status of update
      Boolean status = false;
      
      // Variable used to hold the Account Id
      Long aws_auth_uid =  Long.valueOf(request.getParameter("authid"));
      Long riskId = Long.valueOf(request.getParameter("riskFilterValue"));
      String entityType = request.getParameter("entityName");
      
      if(aws_auth_uid!=null){
   	
			JSONArray result= DashBoardAPIUtils.getActiveRiskEntityID(aws_auth_uid,riskId,entityType);
		message= ""+result;
			 status = true;

      }
		
		
		json.put("message",message);
		json.put("status",status);
      		
		
		return json;
	}
 	public static JSONObject deleteRow(HttpServletRequest request) throws Exception {
		
		JSONObject responseObject =new JSONObject();
		String message="Failed";
		Boolean status=false;
		Long  authid= Long.valueOf(request.getParameter("authid"));
		String accountName = request.getParameter("accountName");
		Long  rowId= Long.valueOf(request.getParameter("rowId"));
		String tableName = request.getParameter("tableName");
		String entityName = request.getParameter("entityName");
		
		
		if(rowId!=null)
		{
			JSONArray result=DashBoardAPIUtils.deleteRow(authid, accountName, rowId, tableName, entityName);
			message=""+result;
			status=true;
		}
		responseObject.put("IS_SUCCESS", status);
		responseObject.put("MESSAGE", message);
		return responseObject;
	}
 	public static JSONObject isNewAccountAllowed(HttpServletRequest request) throws Exception {

		JSONObject json = new JSONObject();
		
		
		// Variable used to hold the status of new account allowed or not
      Boolean status = false;
    	boolean result = CIEMLicenseMgmt.getInstance().isNewAccountAllowed();
		status = result;

      
		
		
		json.put("status",status);
      		
		
		return json;
	}
	public static JSONObject generateCIEMPolicyAIResponse(HttpServletRequest request) throws Exception {

		JSONObject json = new JSONObject();
		// Variable used to hold the request category
		String category = "";

		String promptData = "";

		Long authid = 0L;
		
		String accountName = "";

		String entityType = "";
		
		String activeAIName = "",activeAIDisplayName="";

		try {
			// Variable used to hold the Account Id
			authid = Long.parseLong(request.getParameter("authid"));
			category = request.getParameter("CATEGORY");
			accountName = CIEMScheduleManager.getAccountName(authid);
			Long rowId = Long.parseLong(request.getParameter("rowId"));
			entityType = request.getParameter("entityType");
			String prompttemplate = request.getParameter("PROMPTTEMPLATE");
			Long loginUserID = AuthUtil.getUserCredential().getLoginId();
			String aiInfo[] = PAMAIConnector.pamAIAccess.getActiveAIInfo();
			activeAIName = aiInfo[0];
			activeAIDisplayName = aiInfo[1];

			if (authid != null) {
				promptData = DashBoardAPIUtils.getPromptDataForAI(authid, rowId, entityType, prompttemplate);
			}

			if (promptData.equals("")) {
				json.put("status", true);
				json.put("INSUFFICIENT_DATA", true);
				String insufficientMessage = category.equals("Chat")
						? I18N.getMsg("ciem.policygeneration.insufficientData")
						: I18N.getMsg("ciem.policysummary.insufficientData");
				json.put("message", insufficientMessage);
				return json;
			}

			JSONObject inputParams = new JSONObject();
			inputParams.put("CATEGORY",category);
			inputParams.put("AINAME",activeAIName);
			inputParams.put("INPUTPROMPT", promptData);
			inputParams.put("USERID", loginUserID);
			inputParams.put("PROMPTTEMPLATE", prompttemplate);
			json = PAMAIConnector.pamAIAccess.generateAIResponse(inputParams);
			json.put("status", true);
			json.put("aiDisplayName", activeAIDisplayName);
			String auditReason = category.equals("Chat")
					? I18N.getMsg("ciem.audit.awsaipolicygenerationreason", new String[] { activeAIDisplayName })
					: I18N.getMsg("ciem.audit.awsaipolicysummaryreason", new String[] { activeAIDisplayName });
			CIEMAudit.getInstance().addCIEMAudit(accountName, authid, category.equals("Chat")? CIEMAuditConstant.AuditActions.AwsAIPolicyGeneration : CIEMAuditConstant.AuditActions.AwsAIPolicySummary,
					auditReason, entityType, "N/A");
			
		} catch (Exception exception) {
			json.put("status", false);
			String auditReason = category.equals("Chat")
					? I18N.getMsg("ciem.audit.awsaipolicygenerationfailedreason", new String[] { activeAIDisplayName })
					: I18N.getMsg("ciem.audit.awsaipolicysummaryfailedreason", new String[] { activeAIDisplayName });
			CIEMAudit.getInstance().addCIEMAudit(accountName,authid,  category.equals("Chat")? CIEMAuditConstant.AuditActions.AwsAIPolicyGenerationFailed : CIEMAuditConstant.AuditActions.AwsAIPolicySummaryFailed,
					auditReason, entityType, "N/A");
		}

		

		return json;
	}
}
