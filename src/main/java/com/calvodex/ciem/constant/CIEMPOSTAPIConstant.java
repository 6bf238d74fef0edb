/*
 * Operation names kept as string constants in mixed styles: deletecloudaccount and
 * editcloudaccount are all lowercase, while every other value is camel case.
 */
package com.calvodex.ciem.constant;

public class CIEMPOSTAPIConstant {
	public static final String POST_TEST_API = "postTestApi";
	public static final String POST_DELETE_CLOUD_ACCOUNT = "deletecloudaccount";
	public static final String EDIT_CLOUDACCOUNT = "editcloudaccount";
	public static final String SYNC_CLOUD = "syncCloud";
	public static final String PAUSE_CLOUD = "pauseCloud";
	public static final String RESUME_CLOUD = "resumeCloud";
	/**
	 * Several values here begin with get or is even though the class name marks them as POST
	 * names.
	 */
	public static final String GET_TEMPDETAILS = "getTempDetails";
	public static final String GET_MENUTEMPDETAILS = "getMenuTempDetails";
	/**
	 * The value is a question-style name, isAccntnameUnique, which shares no wording with
	 * VALIDATION; NEW_ACCOUNTCHECK below works the same way.
	 */
	public static final String ACCNTNAME_VALIDATION = "isAccntnameUnique";
    public static final String REMEDIATION_FIX = "remediationFix";
    public static final String REVERT_FIX = "revertFix";
    public static final String IF_SYNC = "ifSync";
    public static final String GET_ACTIVERISK = "getActiveRisk";
    public static final String CHECK_RESOURCES = "checkResources";
    public static final String GET_ACTIVERISKID = "getActiveRiskEntityID";
    public static final String DELETE_ROW = "deleteRow";
    public static final String NEW_ACCOUNTCHECK = "isNewAccountAllowed";
    public static final String GENERATE_CIEM_POLICY_AI_RESPONSE = "generateCIEMPolicyAIResponse";
	   
}
