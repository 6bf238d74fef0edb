/*
 * A servlet that serves the JSON API. Each GET or POST splits the request URI on "/", refuses the
 * call unless the CIEM_ENABLE setting is on, and asks CIEMRequestUtils.grepResource for a resource
 * name. That name selects a static handler in CIEMServletRequestGetHandler for GET or
 * CIEMServletRequestPostHandler for POST. The handler's JSONObject is printed as the body. The
 * servlet keeps no per-request fields, any exception becomes HTTP 500 after logging, and the
 * writer is closed in finally.
 */
package com.calvodex.ciem.api;

import com.calvodex.ciem.pmp.PMPCIEMConnector;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CIEMWebAPIServelt extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(CIEMWebAPIServelt.class.getName());

	public CIEMWebAPIServelt() {
		super();

	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PrintWriter out = null;
		try {
			String URI = request.getRequestURI();
			String[] endPointPath = URI.split("/");

			// Encoding and content type are set before getWriter, because the writer's charset is
			// fixed at the moment getWriter is called.
			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/json");
			out = response.getWriter();
			JSONObject json = new JSONObject();

			// When CIEM is disabled the status is left at its default, so clients must read the
			// message field to see the refusal.
			if (!PMPCIEMConnector.pmpciemaccess.isSettingEnabled("CIEM_ENABLE")) {
				logger.log(Level.INFO, "ACCESS DENIED. REASON: CIEM DISABLED");
				json.put("message", "ACCESS DENIED. REASON: CIEM DISABLED");
				out.println(json);
				return;
			}

			// A name with no matching case leaves json empty, so "{}" is printed. A null name
			// makes the String switch throw NullPointerException, which the catch turns into a
			// 500.
			switch (CIEMRequestUtils.grepResource(request, endPointPath)) {
			case "getTestApi":
				json = CIEMServletRequestGetHandler.getTestApi(request);
				break;

			case "getMainDashBoard":
				json = CIEMServletRequestGetHandler.getMainDashBoard(request);
				break;

			case "getPlatform":
				json = CIEMServletRequestGetHandler.getPlatform(request);
				break;

			case "getDashBoard":
				json = CIEMServletRequestGetHandler.getDashBoard(request);
				break;

			case "getDashBoardTile":
				json = CIEMServletRequestGetHandler.getDashBoardTile(request);
				break;
			case "getUser":
				json = CIEMServletRequestGetHandler.getUser(request);
				break;
			case "getGroup":
				json = CIEMServletRequestGetHandler.getGroup(request);
				break;

			case "getRole":
				json = CIEMServletRequestGetHandler.getRole(request);
				break;
			case "getPolicie":
				json = CIEMServletRequestGetHandler.getPolicie(request);
				break;
			case "getEntity_id":
				json = CIEMServletRequestGetHandler.getEntity_id(request);
				break;
			case "isInternetAccessible":
				// This handler is the only one here that takes no request argument.
				json = CIEMServletRequestGetHandler.isInternetAccessible();
				break;

			case "getAccessPermission":
				json = CIEMServletRequestGetHandler.getAccessPermission(request);
				break;
			case "getAccessPermissionList":
				json = CIEMServletRequestGetHandler.getAccessPermissionList(request);
				break;
			}
			// Printing happens only after the handler returns, so a failing handler writes no body
			// and only the 500 status reaches the client.
			out.println(json);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			try {
				if (out != null) {
					// Closing the writer commits the response, and a failure while closing is only
					// logged.
					out.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Error Occured!", e);
			}
		}

	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PrintWriter out = null;
		try {
			String URI = request.getRequestURI();
			String[] endPointPath = URI.split("/");

			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/json");
			out = response.getWriter();

			JSONObject json = new JSONObject();
			if (!PMPCIEMConnector.pmpciemaccess.isSettingEnabled("CIEM_ENABLE")) {
				logger.log(Level.INFO, "ACCESS DENIED. REASON: CIEM DISABLED");
				json.put("message", "ACCESS DENIED. REASON: CIEM DISABLED");
				out.println(json);
				return;
			}
			// Case labels are matched exactly and are case-sensitive. For example
			// "deletecloudaccount" reaches postDeleteCloudAccount. The POST names that begin with
			// "get" are served only by doPost.
			switch (CIEMRequestUtils.grepResource(request, endPointPath)) {
			case "postTestApi":
				json = CIEMServletRequestPostHandler.postTestApi(request);
				break;
			case "deletecloudaccount":
				json = CIEMServletRequestPostHandler.postDeleteCloudAccount(request);
				break;
			case "getTempDetails":
				json = CIEMServletRequestPostHandler.getTempDetails(request);
				break;
			case "editcloudaccount":
				json = CIEMServletRequestPostHandler.editcloudaccount(request);
				break;
			case "syncCloud":
				json = CIEMServletRequestPostHandler.syncCloud(request);
				break;
			case "pauseCloud":
				json = CIEMServletRequestPostHandler.pauseCloud(request);
				break;
			case "resumeCloud":
				json = CIEMServletRequestPostHandler.resumeCloud(request);
				break;

			case "isAccntnameUnique":
				json = CIEMServletRequestPostHandler.isAccntnameUnique(request);
				break;
			// remediationFix and revertFix catch their own exceptions and return status false with
			// the exception message, so their failures arrive as normal JSON, not as a 500.
			case "remediationFix":
				json = CIEMServletRequestPostHandler.remediationFix(request);
				break;
			case "revertFix":
				json = CIEMServletRequestPostHandler.revertFix(request);
				break;
			case "ifSync":
				json = CIEMServletRequestPostHandler.ifSync(request);
				break;
			case "getMenuTempDetails":
				json = CIEMServletRequestPostHandler.getMenuTempDetails(request);
				break;
			case "getActiveRisk":
				json = CIEMServletRequestPostHandler.getActiveRisk(request);
				break;
			case "checkResources":
				json = CIEMServletRequestPostHandler.checkResources(request);
				break;
			case "getActiveRiskEntityID":
				json = CIEMServletRequestPostHandler.getActiveRiskEntityID(request);
				break;
			case "deleteRow":
				json = CIEMServletRequestPostHandler.deleteRow(request);
				break;
			case "isNewAccountAllowed":
				json = CIEMServletRequestPostHandler.isNewAccountAllowed(request);
				break;
			// This handler also catches its own exceptions, audits the failure and returns status
			// false. A parse error in most other POST handlers escapes to the catch below instead.
			case "generateCIEMPolicyAIResponse":
				json = CIEMServletRequestPostHandler.generateCIEMPolicyAIResponse(request);
				break;
			}
			out.println(json);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error Occured", e);
			// The status is set after the exception, but nothing has been written yet at that
			// point, so the 500 still applies.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error Occured", e);
			}
		}

	}

}
