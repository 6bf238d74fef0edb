/*
 * Serves the CIEM GET endpoints as static handlers. Each one reads request parameters, usually
 * adds the session user id, fetches a JSONArray from DashBoardAPIUtils or CIEMWebAPIUtil, and
 * wraps it as a string under message with a boolean status. The connectivity and permission
 * handlers ask CloudEntitlementsHandler and PMPCIEMConnector instead. No handler keeps state
 * between calls.
 */
package com.calvodex.ciem.api;

import com.calvodex.ciem.CIEMFeatureRoleNames;
import com.calvodex.ciem.CloudEntitlementsHandler;
import com.calvodex.ciem.client.ClientUtil;
import com.calvodex.ciem.dashboard.DashBoardAPIUtils;
import com.calvodex.ciem.pmp.PMPCIEMConnector;

import java.io.IOException;
import java.lang.reflect.Field;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class CIEMServletRequestGetHandler  {

    /**
     * Always reports failure, using IS_SUCCESS and MESSAGE keys instead of the status and message
     * keys the other handlers use.
     */
    public static JSONObject getTestApi(HttpServletRequest request) throws ServletException, IOException {
        JSONObject responseObject = new JSONObject();
        responseObject.put("IS_SUCCESS", false);
        responseObject.put("MESSAGE", "failed");
        return responseObject;
    }
    
    /**
     * A missing type parameter yields Invalid data with status false. Otherwise the array is
     * turned into text, so clients must parse message as JSON.
     */
    public static JSONObject getMainDashBoard(HttpServletRequest request) throws Exception {
	JSONObject json = new JSONObject();
	String message ="Invalid data";
        Boolean status = false;
	String type = request.getParameter("type");
	// The user id is taken from the session rather than from a request parameter.
	Long userId= ClientUtil.getUserIdFromSession(request);
	if( type != null  ){
		JSONArray result= DashBoardAPIUtils.getMainDashBoard(type, userId);
		message = ""+ result;
		status=true;
	}
	json.put("message", message);
	json.put("status", status);
	return json;
   }

	/**
	 * Needs a numeric authid parameter. It passes authid with the session user id to
	 * DashBoardAPIUtils.getPlatform and returns the resulting array as text.
	 */
	public static JSONObject getPlatform(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String message = "Invalid data";
		Boolean status = false;
		// Long.parseLong throws NumberFormatException for a missing or non-numeric authid. So
		// authid is never null below, and the handler either throws or returns status true.
		Long authid = Long.parseLong(request.getParameter("authid"));
		Long userId = ClientUtil.getUserIdFromSession(request);
		if (authid != null) {
			JSONArray result = DashBoardAPIUtils.getPlatform(authid, userId);
			message = "" + result;
			status = true;
		}
		json.put("message", message);
		json.put("status", status);
		return json;
	}

	/**
	 * Same flow as getPlatform, with the users for the given authid fetched from CIEMWebAPIUtil.
	 */
	public static JSONObject getUser(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String message = "Invalid data";
		Boolean status = false;
		Long userId = ClientUtil.getUserIdFromSession(request);
		Long authid = Long.parseLong(request.getParameter("authid"));
		if (authid != null) {
			JSONArray result = CIEMWebAPIUtil.getUser(authid, userId);
			message = "" + result;
			status = true;
		}
		json.put("message", message);
		json.put("status", status);
		return json;
	}

	/**
	 * Same flow as getUser, fetching groups.
	 */
	public static JSONObject getGroup(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String message = "Invalid data";
		Boolean status = false;
		Long userId = ClientUtil.getUserIdFromSession(request);
		Long authid = Long.parseLong(request.getParameter("authid"));
		if (authid != null) {
			JSONArray result = CIEMWebAPIUtil.getGroup(authid, userId);
			message = "" + result;
			status = true;
		}
		json.put("message", message);
		json.put("status", status);
		return json;
	}

	/**
	 * Same flow, returning dashboard data for the authid and session user.
	 */
	public static JSONObject getDashBoard(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String message = "Invalid data";
		Boolean status = false;
		Long userId = ClientUtil.getUserIdFromSession(request);
		Long authid = Long.parseLong(request.getParameter("authid"));
		if (authid != null) {
			JSONArray result = CIEMWebAPIUtil.getDashBoard(authid, userId);
			message = "" + result;
			status = true;
		}
		json.put("message", message);
		json.put("status", status);
		return json;
	}

	public static JSONObject getDashBoardTile(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String message = "Invalid data";
		Boolean status = false;
		Long userId = ClientUtil.getUserIdFromSession(request);
		Long authid = Long.parseLong(request.getParameter("authid"));
		// tileId is parsed the same way, so a missing or non-numeric value throws before any data
		// is fetched.
		Integer tileId = Integer.parseInt(request.getParameter("tileId"));
		if (authid != null) {
			JSONArray result = CIEMWebAPIUtil.getDashBoardTile(authid, userId, tileId);
			message = "" + result;
			status = true;
		}
		json.put("message", message);
		json.put("status", status);
		return json;
	}

    /**
     * Same authid-and-user flow as getUser, returning roles.
     */
    public static JSONObject getRole(HttpServletRequest request) throws Exception {
        JSONObject json = new JSONObject();
        String message = "Invalid data";
        Boolean status = false;
        Long userId = ClientUtil.getUserIdFromSession(request);
        Long authid = Long.parseLong(request.getParameter("authid"));
        if (authid != null) {
            JSONArray result = CIEMWebAPIUtil.getRole(authid, userId);
            message = "" + result;
            status = true;
        }
        json.put("message", message);
        json.put("status", status);
        return json;
    }

    /**
     * Same flow, returning policies.
     */
    public static JSONObject getPolicie(HttpServletRequest request) throws Exception {
        JSONObject json = new JSONObject();
        String message = "Invalid data";
        Boolean status = false;
        Long userId = ClientUtil.getUserIdFromSession(request);
        Long authid = Long.parseLong(request.getParameter("authid"));
        if (authid != null) {
            JSONArray result = CIEMWebAPIUtil.getPolicie(authid, userId);
            message = "" + result;
            status = true;
        }
        json.put("message", message);
        json.put("status", status);
        return json;
    }

    /**
     * Unlike its sibling handlers, this one uses no session user id, and entityName is passed on
     * as given, possibly null.
     */
    public static JSONObject getEntity_id(HttpServletRequest request) throws Exception {
        JSONObject json = new JSONObject();
        String message = "Invalid data";
        Boolean status = false;
        Long authid = Long.parseLong(request.getParameter("authid"));
        String entityName = request.getParameter("entityName");
        if (authid != null) {
            JSONArray result = CIEMWebAPIUtil.getEntity_id(authid, entityName);
            message = "" + result;
            status = true;
        }
        json.put("message", message);
        json.put("status", status);
        return json;
    }

    public static JSONObject isInternetAccessible() throws Exception {
        JSONObject json = new JSONObject();
        // Both checks run before any branching, so isAccessAllowed is called even when the network
        // check fails.
        Boolean isInternetAccessible = CloudEntitlementsHandler.isInternetAccessible();
        Boolean isAccessAllowed = CloudEntitlementsHandler.isAccessAllowed();
        // Lack of internet takes priority over a restricted server. Status is true with an empty
        // message only when both checks pass.
        if (!isInternetAccessible){
            json.put("message", "Check your Internet Connection");
            json.put("status", false);
        } else if (!isAccessAllowed){
            json.put("message", "Action Restricted in this server");
            json.put("status", false);
        } else {
            json.put("message", "");
            json.put("status", true);
        }
        return json;
    }

    public static JSONObject getAccessPermission (HttpServletRequest request) throws Exception
    {
        JSONObject json = new JSONObject();
        String message;
        Boolean access = false;
        Boolean status = false;
        // status reports whether the check ran, not its outcome. A missing roleName gives status
        // false; a present one gives status true with the answer in access.
        if(request.getParameter("roleName") != null)
        {
            // roleName is passed on as given, e.g. CIEM_ViewAccess from CIEMFeatureRoleNames, and
            // nothing here limits it to those names.
            boolean isAccessPermitted = PMPCIEMConnector.pmpciemaccess.isAccessForFeatureEnabled(request.getParameter("roleName"));
            if (isAccessPermitted) {
                message = "Access allowed for user";
                access = true;
                status = true;
            } else {
                message = "Access denied for user";
                access = false;
                status = true;
            }
        }
        else
        {
            message = "Missing parameter";
        }

        json.put("message", message);
        json.put("access", access);
        json.put("status", status);
        return json;
    }

    public static JSONObject getAccessPermissionList(HttpServletRequest request) throws Exception {

        JSONObject response = new JSONObject();
        // getDeclaredFields returns every field of CIEMFeatureRoleNames in no guaranteed order.
        // The whole array goes to the connector's field-based overload, and its result is returned
        // under permissions.
        Field[] featureRoleNameFields = CIEMFeatureRoleNames.class.getDeclaredFields();
        response.put("permissions", PMPCIEMConnector.pmpciemaccess.isAccessForFeatureEnabled(featureRoleNameFields));

        return response;
    }
}
