/*
 * String constants naming AI features and uses. They mix uppercase keys such as
 * CIEM_POLICY_GENERATION with display text such as "Remote Session(SSH)" and "Policy Suggestion",
 * and a constant's name does not always match its value.
 */
package com.calvodex.ciem.constant;

public class CIEMAIConstant {

	public static final String CIEM = "CIEM";
	public static final String SSH = "Remote Session(SSH)";
	public static final String CHAT = "Chat";
	public static final String SUMMARY = "Summary";
	public static final String AI = "ai";
	public static final String CIEMPOLICYGENERATION = "CIEM_POLICY_GENERATION";
	public static final String CIEMPOLICYSUMMARY = "CIEM_POLICY_SUMMARY";
	public static final String POLICY_SUGGESTION = "Policy Suggestion";
	public static final String POLICY_REMEDIATION_SUMMARY = "Policy Remediation Summary";

}
