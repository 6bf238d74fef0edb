/*
 * Operation names, mostly prefixed get or is, kept as string constants. The value is the text in
 * use, not the constant name: GET_POLICIE holds "getPolicie", and GET_ENTITY_ID holds
 * "getEntity_id", with an underscore that no other value here has.
 */
package com.calvodex.ciem.constant;

public class CIEMGETAPIConstant {
	public static final String GET_TEST_API = "getTestApi";
	public static final String GET_MAIN_DASH_BOARD = "getMainDashBoard";
	public static final String GET_PLATFORM = "getPlatform";
	public static final String GET_DASHBOARD = "getDashBoard";
	public static final String GET_DASHBOARD_TILE = "getDashBoardTile";
	public static final String GET_USER = "getUser";
	public static final String GET_GROUP = "getGroup";
	public static final String GET_ROLE = "getRole";
	public static final String GET_POLICIE = "getPolicie";
	public static final String GET_ENTITY_ID = "getEntity_id";
	public static final String ISINTERNETACCESSIBLE = "isInternetAccessible";
	public static final String ISACCESSALLOWED = "isAccessAllowed";
    public static final String GET_ACCESSPERMISSION = "getAccessPermission";
    public static final String GET_ACCESSPERMISSIONLIST = "getAccessPermissionList";

}
