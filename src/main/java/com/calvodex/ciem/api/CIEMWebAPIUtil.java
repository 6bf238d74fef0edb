/*
 * Routes dashboard, IAM listing and entity-id requests to a cloud-specific implementation, keyed
 * on the account's cloud type. Every public dashboard and listing method first calls
 * getCloudTypeWithAuthId, which reads the account row for the given auth id and returns its uid
 * and cloud type as JSON. Only cloud type 0 is handled, by forwarding to AWSAPIUtils; any other
 * type, or an account that is not found, yields an empty array. getEntity_id instead queries the
 * AWS IAM tables directly by auth id.
 */
package com.calvodex.ciem.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ciem.aws.utils.AWSAPIUtils;
import com.calvodex.ciem.util.CIEMLookupUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CIEMWebAPIUtil {

	public static JSONArray getDashBoard(Long authid,  Long userId) throws Exception{
		JSONArray result =new JSONArray();
		JSONObject type=getCloudTypeWithAuthId(authid);

		 // A missing "cloud_type" key means no account row was found, so -1 is used and the empty
		 // result is returned.
		 int cloud_type= type.has("cloud_type")  ?  (int)type.get("cloud_type") : -1;

		if (cloud_type == 0) {//aws
			result = AWSAPIUtils.getDashBoard(authid, userId);
		}
		return result;
	}
	
	/**
	 * Same dispatch as getDashBoard, with tileId passed through unchanged to the AWS
	 * implementation.
	 */
	public static JSONArray getDashBoardTile(Long authid,  Long userId,int tileId) throws Exception{
		JSONArray result =new JSONArray();
		JSONObject type=getCloudTypeWithAuthId(authid);

		 int cloud_type= type.has("cloud_type")  ?  (int)type.get("cloud_type") : -1;

		if (cloud_type == 0) {//aws
			result = AWSAPIUtils.getDashBoardTile(authid, userId, tileId);
		}
		return result;
	}
	
	/**
	 * Each listing method below follows the same pattern: it resolves the cloud type and, for type
	 * 0, returns what AWSAPIUtils gives for that entity; otherwise it returns an empty array.
	 */
	public static JSONArray getUser(Long authid, Long userId) throws Exception { 
		JSONArray result =new JSONArray(); 
		JSONObject type=getCloudTypeWithAuthId(authid); 
		 
		 int cloud_type=  type.has("cloud_type")  ?  (int)type.get("cloud_type") : -1; 
		 
		 if (cloud_type == 0) {//aws
			 result = AWSAPIUtils.getUser(authid, userId); 
			 } 
		 return result; 
		 }
	
	public static JSONArray getGroup(Long authid, Long userId) throws Exception { 
		JSONArray result =new JSONArray(); 
		JSONObject type=getCloudTypeWithAuthId(authid); 
		 
		 int cloud_type=  type.has("cloud_type")  ?  (int)type.get("cloud_type") : -1; 
		 
		 if (cloud_type == 0) {//aws
		 result = AWSAPIUtils.getGroup(authid, userId); 
		 }
		 return result; 
	 }
	
	public static JSONArray getRole(Long authid, Long userId) throws Exception {
		JSONArray result =new JSONArray(); 
		JSONObject type=getCloudTypeWithAuthId(authid);
		 
		 int cloud_type=  type.has("cloud_type")  ?  (int)type.get("cloud_type") : -1;
		 
		 if (cloud_type == 0) {//aws
		 result = AWSAPIUtils.getRole(authid, userId);
		 }
		 return result;
	 }

	public static JSONArray getPolicie(Long authid, Long userId) throws Exception {
		JSONArray result = new JSONArray();
		JSONObject type = getCloudTypeWithAuthId(authid);

		int cloud_type = type.has("cloud_type") ? (int) type.get("cloud_type") : -1;

		if (cloud_type == 0) {// aws
			result = AWSAPIUtils.getPolicie(authid, userId);
		}
		return result;
	}

	
	/**
	 * Returns an empty JSONObject when the table is absent from the lookup result, which callers
	 * read as cloud type -1.
	 */
	private static JSONObject getCloudTypeWithAuthId(Long authid) throws Exception {
		Criteria cri = null;

		JSONObject jObj=new JSONObject();
		
		// With a null authid no criteria is built, and null is passed to the lookup.
		if (authid != null) {
			cri = new Criteria(Column.getColumn("CIEM_CLOUD_ACCOUNTS", "UID"), authid, QueryConstants.EQUAL);
		}
		
		DataObject dobj =CIEMLookupUtil.getObjects("CIEM_CLOUD_ACCOUNTS", cri);

		if (dobj.containsTable("CIEM_CLOUD_ACCOUNTS")) {
			 Iterator itr = dobj.getRows("CIEM_CLOUD_ACCOUNTS");

				// Only the first matching row is read; UID is expected to pick at most one
				// account.
				Row row = (Row) itr.next();
				Long uid = (Long) row.get("UID");
				int cloud_type = (int) row.get("CLOUD_TYPE");
				
				jObj.put("uid", uid);
				jObj.put("cloud_type", cloud_type);
		}

		return jObj;
	}
	
	/**
	 * Maps "users", "usergroups" and "roles" to their AWS IAM tables and returns the UID of every
	 * row whose AWS_AUTH_UID equals authid, in iterator order; no matches give an empty array.
	 */
	public static JSONArray getEntity_id(Long authid, String entityName) throws Exception {
		JSONArray entity_id = new JSONArray();
		String tableName=null;
		switch (entityName) {
			case "users":
				tableName="CIEM_AWS_IAM_USER";
				break;
			case "usergroups":
				tableName="CIEM_AWS_IAM_GROUP";
				break;
			case "roles":
				tableName="CIEM_AWS_IAM_ROLE";
				break;
	
			default:
				break;
		}
		Criteria cri = new Criteria(Column.getColumn(tableName, "AWS_AUTH_UID"), authid, QueryConstants.EQUAL);
		DataObject dobj =CIEMLookupUtil.getObjects(tableName, cri);
		if (dobj.containsTable(tableName)) {
			Iterator itr = dobj.getRows(tableName);
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				Long uid = (Long) row.get("UID");
				entity_id.put(uid);
			}
			
		}
		return entity_id;
	}
	

}
