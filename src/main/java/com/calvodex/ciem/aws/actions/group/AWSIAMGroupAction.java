/*
 * Wraps single IAM group operations from the AWS SDK for Java v1. Each method builds one request
 * object from its arguments with the fluent with-setters, sends it through the
 * AmazonIdentityManagement client it is given, and returns the SDK result object unchanged. The
 * class keeps no fields, so all state lives in the caller's client and in IAM itself. No method
 * catches exceptions, so service errors such as a missing group or a name already in use reach the
 * caller. Calls that depend on each other, such as creating a group before adding users or
 * attaching policies to it, are ordered by the caller.
 */
package com.calvodex.ciem.aws.actions.group;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AddUserToGroupRequest;
import com.amazonaws.services.identitymanagement.model.AddUserToGroupResult;
import com.amazonaws.services.identitymanagement.model.AttachGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachGroupPolicyResult;
import com.amazonaws.services.identitymanagement.model.CreateGroupRequest;
import com.amazonaws.services.identitymanagement.model.CreateGroupResult;
import com.amazonaws.services.identitymanagement.model.DeleteGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteGroupPolicyResult;
import com.amazonaws.services.identitymanagement.model.DeleteGroupRequest;
import com.amazonaws.services.identitymanagement.model.DeleteGroupResult;
import com.amazonaws.services.identitymanagement.model.DetachGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachGroupPolicyResult;
import com.amazonaws.services.identitymanagement.model.GetGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetGroupPolicyResult;
import com.amazonaws.services.identitymanagement.model.GetGroupRequest;
import com.amazonaws.services.identitymanagement.model.GetGroupResult;
import com.amazonaws.services.identitymanagement.model.ListAttachedGroupPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedGroupPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListGroupPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListGroupPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListGroupsForUserRequest;
import com.amazonaws.services.identitymanagement.model.ListGroupsForUserResult;
import com.amazonaws.services.identitymanagement.model.ListGroupsRequest;
import com.amazonaws.services.identitymanagement.model.ListGroupsResult;
import com.amazonaws.services.identitymanagement.model.PutGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.PutGroupPolicyResult;
import com.amazonaws.services.identitymanagement.model.RemoveUserFromGroupRequest;
import com.amazonaws.services.identitymanagement.model.RemoveUserFromGroupResult;

public class AWSIAMGroupAction {

	/**
	 * The request is sent empty, with no path prefix or marker, so the result holds the first page
	 * of the account's groups; getIsTruncated and getMarker on the result tell whether more groups
	 * remain.
	 */
	public static ListGroupsResult listGroups(AmazonIdentityManagement client) {
		ListGroupsRequest request = new ListGroupsRequest();
		ListGroupsResult response = client.listGroups(request);
		return response;
	}

	private static ListAttachedGroupPoliciesResult listAttachedGroupPolicies(
			AmazonIdentityManagement client,String groupName) {
		// Lists managed policies attached to the group, as name and ARN pairs, not the inline
		// policies embedded in it, which listGroupPolicies returns. No marker is set, so this is
		// the first page.
		ListAttachedGroupPoliciesRequest request = new ListAttachedGroupPoliciesRequest().withGroupName(groupName);
		ListAttachedGroupPoliciesResult response = client.listAttachedGroupPolicies(request);
		return response;
	}

	private static AddUserToGroupResult addUserToGroup( AmazonIdentityManagement amazonIAM,
			String userName,String groupName) {
		// Both the user and the group must already exist in IAM; otherwise the SDK raises
		// NoSuchEntityException.
		AddUserToGroupRequest amazonIAMRequest = new AddUserToGroupRequest().withGroupName(groupName)
				.withUserName(userName);
		AddUserToGroupResult amazonIAMResult = amazonIAM.addUserToGroup(amazonIAMRequest);
		return amazonIAMResult;
	}
	
	
	private static RemoveUserFromGroupResult removeUserFromGroup( AmazonIdentityManagement amazonIAM,
			String userName,String groupName) {
		// Only the membership is removed; the user and the group both remain, and the user stops
		// receiving permissions granted through this group's policies.
		RemoveUserFromGroupRequest amazonIAMRequest = new RemoveUserFromGroupRequest().withGroupName(groupName)
				.withUserName(userName);
		RemoveUserFromGroupResult amazonIAMResult = amazonIAM.removeUserFromGroup(amazonIAMRequest);
		return amazonIAMResult;
	}
	
	
	private static AttachGroupPolicyResult attachGroupPolicy(AmazonIdentityManagement amazonIAM,
			String userName,String groupName, String policyArn) {
		// Managed policies are attached by ARN, while inline policies are addressed by name, as in
		// putGroupPolicy and deleteGroupPolicy.
		AttachGroupPolicyRequest amazonIAMRequest = new AttachGroupPolicyRequest().withGroupName(groupName).withPolicyArn(policyArn);
		AttachGroupPolicyResult amazonIAMResult = amazonIAM.attachGroupPolicy(amazonIAMRequest);
		return amazonIAMResult;
	}
	
	
	private static CreateGroupResult createGroup(AmazonIdentityManagement amazonIAM,
			String userName,String groupName) {
		// The result's group carries the new group's ARN and id. A group name already used in the
		// account makes IAM raise EntityAlreadyExistsException.
		CreateGroupRequest amazonIAMRequest = new CreateGroupRequest().withGroupName(groupName);
		CreateGroupResult amazonIAMResult = amazonIAM.createGroup(amazonIAMRequest);
		return amazonIAMResult;
	}
	
	
	private static DeleteGroupResult deleteGroup(AmazonIdentityManagement amazonIAM,
			String userName,String groupName) {
		// IAM refuses to delete a group that still has members, attached managed policies or
		// inline policies, raising DeleteConflictException, so removeUserFromGroup,
		// detachGroupPolicy and deleteGroupPolicy must run for each of those first.
		DeleteGroupRequest amazonIAMRequest = new DeleteGroupRequest().withGroupName(groupName);
		DeleteGroupResult amazonIAMResult = amazonIAM.deleteGroup(amazonIAMRequest);
		return amazonIAMResult;
	}
	
	
	private static DeleteGroupPolicyResult deleteGroupPolicy(AmazonIdentityManagement amazonIAM,
			String userName,String groupName, String policyName) {
		// Deletes the inline policy named policyName together with its document; a managed policy
		// removed with detachGroupPolicy instead stays in the account.
		DeleteGroupPolicyRequest amazonIAMRequest = new DeleteGroupPolicyRequest().withGroupName(groupName).withPolicyName(policyName);
		DeleteGroupPolicyResult amazonIAMResult = amazonIAM.deleteGroupPolicy(amazonIAMRequest);
		return amazonIAMResult;
	}
	
	private static DetachGroupPolicyResult detachGroupPolicy(AmazonIdentityManagement amazonIAM,
			String userName,String groupName, String policyArn) {
		// Unlinks the managed policy from this group only; the policy stays in the account and on
		// any other user, group or role.
		DetachGroupPolicyRequest amazonIAMRequest = new DetachGroupPolicyRequest().withGroupName(groupName).withPolicyArn(policyArn);
		DetachGroupPolicyResult amazonIAMResult = amazonIAM.detachGroupPolicy(amazonIAMRequest);
		return amazonIAMResult;
	}
	
	
	private static ListGroupPoliciesResult listGroupPolicies(AmazonIdentityManagement amazonIAM,
			String userName,String groupName, String policyArn) {
		// Returns the names of the group's inline policies only, not their documents; each name
		// can be passed to getGroupPolicy to read one.
		ListGroupPoliciesRequest amazonIAMRequest = new ListGroupPoliciesRequest().withGroupName(groupName);
		ListGroupPoliciesResult amazonIAMResult = amazonIAM.listGroupPolicies(amazonIAMRequest);
		return amazonIAMResult;
	}
	
	
	private static ListGroupsForUserResult listGroupsForUser(AmazonIdentityManagement amazonIAM,
			String userName,String groupName, String policyArn) {
		// Keyed by user rather than group: the result lists the groups this user belongs to, first
		// page only since no marker is set.
		ListGroupsForUserRequest amazonIAMRequest = new ListGroupsForUserRequest().withUserName(userName);
		ListGroupsForUserResult amazonIAMResult = amazonIAM.listGroupsForUser(amazonIAMRequest);
		return amazonIAMResult;
	}
	
	
	
	private static GetGroupPolicyResult getGroupPolicy(AmazonIdentityManagement client,String groupName, String policyName) {
		// The policy document in the result is URL-encoded JSON and has to be decoded before it is
		// parsed.
		GetGroupPolicyRequest getGroupPolicyRequest = new GetGroupPolicyRequest().withGroupName(groupName).withPolicyName(policyName);
		GetGroupPolicyResult getGroupPolicyResult = client.getGroupPolicy(getGroupPolicyRequest);
		return getGroupPolicyResult;
	}
	private static PutGroupPolicyResult putGroupPolicy(AmazonIdentityManagement client,String groupName, String policyName, String policyDocument) {
		// Creates the inline policy, or replaces it if the group already has one with this name,
		// so a second call with the same name overwrites the earlier document.
		PutGroupPolicyRequest putGroupPolicyRequest = new PutGroupPolicyRequest().withGroupName(groupName).withPolicyName(policyName).withPolicyDocument(policyDocument);
		PutGroupPolicyResult  putGroupPolicyResult = client.putGroupPolicy(putGroupPolicyRequest);
		return putGroupPolicyResult;
	}
	private static GetGroupResult getGroup(AmazonIdentityManagement client,String groupName) {
		// The result combines the group's own details with a list of its member users, and that
		// list is paged like the other list calls.
		GetGroupRequest getGroupRequest = new GetGroupRequest().withGroupName(groupName);
		GetGroupResult getGroupResult = client.getGroup(getGroupRequest);
		return getGroupResult;
	}
	
	
	
	
	
}
