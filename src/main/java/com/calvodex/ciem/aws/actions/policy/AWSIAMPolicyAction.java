/*
 * Wraps IAM policy operations for users, groups and roles from the AWS SDK for Java v1. Two kinds
 * of policy are handled: managed policies, addressed by ARN through the create, delete, get,
 * attach, detach and list-entities calls, and inline policies, addressed by name inside one entity
 * through the put, get, delete and list-policies calls. Each method builds one request from its
 * arguments, sends it through the client it is given, and returns the SDK result unchanged,
 * without catching exceptions. The class keeps no fields, and the group methods send the same
 * requests as the group action class.
 */
package com.calvodex.ciem.aws.actions.policy;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AttachGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachGroupPolicyResult;
import com.amazonaws.services.identitymanagement.model.AttachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.AttachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachUserPolicyResult;
import com.amazonaws.services.identitymanagement.model.CreatePolicyRequest;
import com.amazonaws.services.identitymanagement.model.CreatePolicyResult;
import com.amazonaws.services.identitymanagement.model.DeleteGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteGroupPolicyResult;
import com.amazonaws.services.identitymanagement.model.DeletePolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeletePolicyResult;
import com.amazonaws.services.identitymanagement.model.DeleteRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.DeleteUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteUserPolicyResult;
import com.amazonaws.services.identitymanagement.model.DetachGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachGroupPolicyResult;
import com.amazonaws.services.identitymanagement.model.DetachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.DetachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachUserPolicyResult;
import com.amazonaws.services.identitymanagement.model.GetAccountAuthorizationDetailsRequest;
import com.amazonaws.services.identitymanagement.model.GetAccountAuthorizationDetailsResult;
import com.amazonaws.services.identitymanagement.model.GetGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetGroupPolicyResult;
import com.amazonaws.services.identitymanagement.model.GetPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetPolicyResult;
import com.amazonaws.services.identitymanagement.model.GetRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.GetUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetUserPolicyResult;
import com.amazonaws.services.identitymanagement.model.ListAttachedGroupPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedGroupPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListAttachedRolePoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedRolePoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListAttachedUserPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedUserPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListEntitiesForPolicyRequest;
import com.amazonaws.services.identitymanagement.model.ListEntitiesForPolicyResult;
import com.amazonaws.services.identitymanagement.model.ListGroupPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListGroupPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListPoliciesGrantingServiceAccessRequest;
import com.amazonaws.services.identitymanagement.model.ListPoliciesGrantingServiceAccessResult;
import com.amazonaws.services.identitymanagement.model.ListPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListRolePoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListRolePoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListUserPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListUserPoliciesResult;
import com.amazonaws.services.identitymanagement.model.PutGroupPolicyRequest;
import com.amazonaws.services.identitymanagement.model.PutGroupPolicyResult;
import com.amazonaws.services.identitymanagement.model.PutRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.PutRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.PutUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.PutUserPolicyResult;

public class AWSIAMPolicyAction {

	/**
	 * The request has no entity filter, so one call returns users, groups, roles and the account's
	 * managed policies together with their policy documents. Large accounts are paged, and
	 * getIsTruncated and getMarker on the result show whether more data remains.
	 */
	private static GetAccountAuthorizationDetailsResult getAccountAuthorizationDetails(AmazonIdentityManagement client) {
		GetAccountAuthorizationDetailsRequest getAccountAuthorizationDetailsRequest = new GetAccountAuthorizationDetailsRequest();
		GetAccountAuthorizationDetailsResult getAccountAuthorizationDetailsResult = client
				.getAccountAuthorizationDetails(getAccountAuthorizationDetailsRequest);
		return getAccountAuthorizationDetailsResult;
	}

	private static AttachGroupPolicyResult attachGroupPolicy(AmazonIdentityManagement amazonIAM,
			String userName,String groupName, String policyArn) {
		// Attaches the managed policy at policyArn to the group; the request carries the group
		// name and the ARN.
		AttachGroupPolicyRequest amazonIAMRequest = new AttachGroupPolicyRequest().withGroupName(groupName).withPolicyArn(policyArn);
		AttachGroupPolicyResult amazonIAMResult = amazonIAM.attachGroupPolicy(amazonIAMRequest);
		return amazonIAMResult;
	}
	private static AttachRolePolicyResult attachRolePolicy(AmazonIdentityManagement client, String roleName,
			String policyArn) {
		// The ARN may name an AWS managed or a customer managed policy. A missing role or policy
		// makes IAM raise NoSuchEntityException, and IAM enforces a per-entity quota on attached
		// managed policies, raising LimitExceededException once it is reached.
		AttachRolePolicyRequest attachRolePolicyRequest = new AttachRolePolicyRequest().withPolicyArn(policyArn)
				.withRoleName(roleName);
		AttachRolePolicyResult attachRolePolicyResult = client.attachRolePolicy(attachRolePolicyRequest);
		return attachRolePolicyResult;
	}
	
	private static AttachUserPolicyResult attachUserPolicy(AmazonIdentityManagement client, String userName,
			String policyArn) {
		// Same attach step as for roles, keyed by user name; the user gains the policy's
		// permissions directly, not through a group.
		AttachUserPolicyRequest attachUserPolicyRequest = new AttachUserPolicyRequest().withPolicyArn(policyArn)
				.withUserName(userName);
		AttachUserPolicyResult attachUserPolicyResult = client.attachUserPolicy(attachUserPolicyRequest);
		return attachUserPolicyResult;
	}
		
	private static CreatePolicyResult createPolicy(AmazonIdentityManagement client, String policyName,String policyDocument) {
		// Creates a customer managed policy from the JSON text in policyDocument. The result's
		// policy holds the new ARN that attachUserPolicy, attachRolePolicy, getPolicy and
		// deletePolicy expect. No path is set, so the default path applies, and a name already
		// used in the account raises EntityAlreadyExistsException.
		CreatePolicyRequest createPolicyRequest = new CreatePolicyRequest().withPolicyName(policyName).withPolicyDocument(policyDocument);
		CreatePolicyResult  createPolicyResult = client.createPolicy(createPolicyRequest);
		return createPolicyResult;
	}
	
	private static DeleteGroupPolicyResult deleteGroupPolicy(AmazonIdentityManagement amazonIAM,
			String userName,String groupName, String policyName) {
		// Deletes the inline policy named policyName from the group; managed policies attached to
		// the group are left in place.
		DeleteGroupPolicyRequest amazonIAMRequest = new DeleteGroupPolicyRequest().withGroupName(groupName).withPolicyName(policyName);
		DeleteGroupPolicyResult amazonIAMResult = amazonIAM.deleteGroupPolicy(amazonIAMRequest);
		return amazonIAMResult;
	}
	
	
	/**
	 * IAM rejects deleting a managed policy that is still attached to any user, group or role, or
	 * that has non-default versions. Detach it from the entities listed by
	 * listEntitiesForPolicy and delete the extra versions first.
	 */
	private static DeletePolicyResult deletePolicy(AmazonIdentityManagement client,String policyArn) {
		// Only customer managed policies can be deleted; IAM refuses the ARN of an AWS managed
		// policy. After success the ARN no longer resolves for getPolicy.
		DeletePolicyRequest deletePolicyRequest = new DeletePolicyRequest().withPolicyArn(policyArn);
		DeletePolicyResult deletePolicyResult = client.deletePolicy(deletePolicyRequest);
		return deletePolicyResult;
	}
	private static DeleteRolePolicyResult deleteRolePolicy(AmazonIdentityManagement client,String roleName, String policyName) {
		// Removes the inline policy named policyName from the role; the role's managed policy
		// attachments are untouched.
		DeleteRolePolicyRequest deleteRolePolicyRequest = new DeleteRolePolicyRequest().withRoleName(roleName).withPolicyName(policyName);
		DeleteRolePolicyResult deleteRolePolicyResult = client.deleteRolePolicy(deleteRolePolicyRequest);
		return deleteRolePolicyResult;
	}
	private static DeleteUserPolicyResult deleteUserPolicy(AmazonIdentityManagement client,String userName, String policyName) {
		// Removes the inline policy named policyName from the user; the user's managed policy
		// attachments are untouched.
		DeleteUserPolicyRequest deleteUserPolicyRequest = new DeleteUserPolicyRequest().withUserName(userName).withPolicyName(policyName);
		DeleteUserPolicyResult deleteUserPolicyResult = client.deleteUserPolicy(deleteUserPolicyRequest);
		return deleteUserPolicyResult;
	}
	
	private static DetachGroupPolicyResult detachGroupPolicy(AmazonIdentityManagement amazonIAM,
			String userName,String groupName, String policyArn) {
		// Unlinks the managed policy from the group; the policy itself stays in the account.
		DetachGroupPolicyRequest amazonIAMRequest = new DetachGroupPolicyRequest().withGroupName(groupName).withPolicyArn(policyArn);
		DetachGroupPolicyResult amazonIAMResult = amazonIAM.detachGroupPolicy(amazonIAMRequest);
		return amazonIAMResult;
	}
	
	
	private static DetachRolePolicyResult detachRolePolicy(AmazonIdentityManagement client,String roleName, String policyArn) {
		// Only this role's link to the policy goes; the policy stays in the account, and
		// deletePolicy still fails while any other entity keeps it attached.
		DetachRolePolicyRequest detachRolePolicyRequest = new DetachRolePolicyRequest().withRoleName(roleName).withPolicyArn(policyArn);
		DetachRolePolicyResult detachRolePolicyResult = client.detachRolePolicy(detachRolePolicyRequest);
		return detachRolePolicyResult;
	}
	
	
	private static DetachUserPolicyResult detachUserPolicy(AmazonIdentityManagement client,String userName, String policyArn) {
		// Unlinks the managed policy from the user only; permissions the user gets from the same
		// policy through a group are not affected.
		DetachUserPolicyRequest detachUserPolicyRequest = new DetachUserPolicyRequest().withPolicyArn(policyArn).withUserName(userName);
		DetachUserPolicyResult detachUserPolicyResult = client.detachUserPolicy(detachUserPolicyRequest);
		return detachUserPolicyResult;
	}
	


	private static GetGroupPolicyResult getGroupPolicy(AmazonIdentityManagement client,String groupName, String policyName) {
		// The returned policy document is URL-encoded JSON and must be decoded before it is
		// parsed.
		GetGroupPolicyRequest getGroupPolicyRequest = new GetGroupPolicyRequest().withGroupName(groupName).withPolicyName(policyName);
		GetGroupPolicyResult getGroupPolicyResult = client.getGroupPolicy(getGroupPolicyRequest);
		return getGroupPolicyResult;
	}
	private static GetPolicyResult getPolicy(AmazonIdentityManagement client,String policy_arn) {
		// The result describes the managed policy, such as its default version id and attachment
		// count, but does not hold the policy document itself.
		GetPolicyRequest getPolicyRequest = new GetPolicyRequest().withPolicyArn(policy_arn);
		GetPolicyResult getPolicyResult = client.getPolicy(getPolicyRequest);
		return getPolicyResult;
	}
	private static GetRolePolicyResult getRolePolicy(AmazonIdentityManagement client,String roleName, String policyName) {
		// Reads an inline permissions policy embedded in the role, which is separate from the
		// role's trust policy; the returned document is URL-encoded JSON.
		GetRolePolicyRequest getRolePolicyRequest = new GetRolePolicyRequest().withRoleName(roleName).withPolicyName(policyName);
		GetRolePolicyResult getRolePolicyResult = client.getRolePolicy(getRolePolicyRequest);
		return getRolePolicyResult;
	}
	private static GetUserPolicyResult getUserPolicy(AmazonIdentityManagement client,String userName, String policyName) {
		// Reads one inline policy embedded in the user; as with the group and role variants, the
		// document comes back URL-encoded.
		GetUserPolicyRequest getUserPolicyRequest = new GetUserPolicyRequest().withUserName(userName).withPolicyName(policyName);
		GetUserPolicyResult getUserPolicyResult = client.getUserPolicy(getUserPolicyRequest);
		return getUserPolicyResult;
	}


	

	
	private static ListAttachedGroupPoliciesResult listAttachedGroupPolicies(AmazonIdentityManagement client,String groupName) {
		// Each entry of the result gives a policy name and ARN, and the ARN can be passed straight
		// to detachGroupPolicy.
		ListAttachedGroupPoliciesRequest listAttachedGroupPoliciesRequest = new ListAttachedGroupPoliciesRequest().withGroupName(groupName);
		ListAttachedGroupPoliciesResult listAttachedGroupPoliciesResult = client.listAttachedGroupPolicies(listAttachedGroupPoliciesRequest);
		return listAttachedGroupPoliciesResult;
	}
	private static ListAttachedRolePoliciesResult listAttachedRolePolicies(AmazonIdentityManagement client,String roleName,String policyName) {
		// The request is keyed by role name, so the result lists the managed policies attached to
		// that role as name and ARN pairs, first page only since no marker is set.
		ListAttachedRolePoliciesRequest listAttachedRolePoliciesRequest = new ListAttachedRolePoliciesRequest().withRoleName(roleName);
		ListAttachedRolePoliciesResult listAttachedRolePoliciesResult = client.listAttachedRolePolicies(listAttachedRolePoliciesRequest);
		return listAttachedRolePoliciesResult;
		}
	public static ListAttachedUserPoliciesResult listAttachedUserPolicies(AmazonIdentityManagement client,String userName) {
		// Each AttachedPolicy in the result carries the ARN that detachUserPolicy takes. This
		// covers policies attached to the user directly, not those reached through the user's
		// groups.
		ListAttachedUserPoliciesRequest listAttachedUserPoliciesRequest = new ListAttachedUserPoliciesRequest().withUserName(userName);
		ListAttachedUserPoliciesResult listAttachedUserPoliciesResult = client.listAttachedUserPolicies(listAttachedUserPoliciesRequest);
		return listAttachedUserPoliciesResult;
		}
	
	
	private static ListEntitiesForPolicyResult listEntitiesForPolicy(AmazonIdentityManagement client,String policy_arn) {
		// With no entity filter the result holds three separate lists: the users, the groups and
		// the roles that have this managed policy attached. Each entry names an entity to pass to
		// the matching detach method before deletePolicy can succeed.
		ListEntitiesForPolicyRequest listEntitiesForPolicyRequest = new ListEntitiesForPolicyRequest().withPolicyArn(policy_arn);
		ListEntitiesForPolicyResult listEntitiesForPolicyResult = client.listEntitiesForPolicy(listEntitiesForPolicyRequest);
		return listEntitiesForPolicyResult;
	}

	private static ListGroupPoliciesResult listGroupPolicies(AmazonIdentityManagement amazonIAM,
			String userName,String groupName, String policyArn) {
		// Returns the names of the group's inline policies, not their documents; getGroupPolicy
		// reads each one.
		ListGroupPoliciesRequest amazonIAMRequest = new ListGroupPoliciesRequest().withGroupName(groupName);
		ListGroupPoliciesResult amazonIAMResult = amazonIAM.listGroupPolicies(amazonIAMRequest);
		return amazonIAMResult;
	}
	private static ListPoliciesResult listPolicies(AmazonIdentityManagement client) {
		// No scope is set, so IAM's default scope applies and both AWS managed and customer
		// managed policies are listed, attached or not. The first page alone is therefore mostly
		// AWS managed policies, and the result's marker shows whether more remain.
		ListPoliciesRequest listPoliciesRequest = new ListPoliciesRequest();
		ListPoliciesResult listPoliciesResult = client.listPolicies(listPoliciesRequest);
		return listPoliciesResult;
		}
	
	private static ListPoliciesGrantingServiceAccessResult listPoliciesGrantingServiceAccess(AmazonIdentityManagement client,String arn,String serviceName) {
		// arn names a user, group or role, and serviceName is one service namespace such as s3,
		// passed as the single value of the namespace list. The result groups, per namespace, the
		// managed and inline policies that grant the entity access to that service; for a user it
		// also covers policies reached through its groups.
		ListPoliciesGrantingServiceAccessRequest listPoliciesGrantingServiceAccessRequest = new ListPoliciesGrantingServiceAccessRequest().withArn(arn).withServiceNamespaces(serviceName);
		ListPoliciesGrantingServiceAccessResult listPoliciesGrantingServiceAccessResult = client.listPoliciesGrantingServiceAccess(listPoliciesGrantingServiceAccessRequest);
		return listPoliciesGrantingServiceAccessResult;
		}
	
	private static ListRolePoliciesResult listRolePolicies(AmazonIdentityManagement client,String roleName,String policyName) {
		// Returns the names of the inline policies embedded in the role, not their documents;
		// getRolePolicy reads each one.
		ListRolePoliciesRequest listRolePoliciesRequest = new ListRolePoliciesRequest().withRoleName(roleName);
		ListRolePoliciesResult listRolePoliciesResult = client.listRolePolicies(listRolePoliciesRequest);
		return listRolePoliciesResult;
	}
	private static ListUserPoliciesResult listUserPolicies(AmazonIdentityManagement client,String userName) {
		// Returns the names of the inline policies embedded in the user, first page only;
		// getUserPolicy reads each document.
		ListUserPoliciesRequest listUserPoliciesRequest = new ListUserPoliciesRequest().withUserName(userName);
		ListUserPoliciesResult listUserPoliciesResult = client.listUserPolicies(listUserPoliciesRequest);
		return listUserPoliciesResult;
		}

	private static PutGroupPolicyResult putGroupPolicy(AmazonIdentityManagement client,String groupName, String policyName, String policyDocument) {
		// Creates the group's inline policy, or overwrites its document when a policy with this
		// name already exists on the group.
		PutGroupPolicyRequest putGroupPolicyRequest = new PutGroupPolicyRequest().withGroupName(groupName).withPolicyName(policyName).withPolicyDocument(policyDocument);
		PutGroupPolicyResult  putGroupPolicyResult = client.putGroupPolicy(putGroupPolicyRequest);
		return putGroupPolicyResult;
	}
	private static PutRolePolicyResult putRolePolicy(AmazonIdentityManagement client,String roleName, String policyName, String policyDocument) {
		// Creates or replaces the role's inline permissions policy of this name; this call does
		// not change the role's trust policy.
		PutRolePolicyRequest putRolePolicyRequest = new PutRolePolicyRequest().withRoleName(roleName).withPolicyName(policyName).withPolicyDocument(policyDocument);
		PutRolePolicyResult putRolePolicyResult = client.putRolePolicy(putRolePolicyRequest);
		return putRolePolicyResult;
	}
	private static PutUserPolicyResult putUserPolicy(AmazonIdentityManagement client,String userName, String policyName, String policyDocument) {
		// Creates or replaces the user's inline policy of this name; calling it twice with the
		// same name keeps only the second document.
		PutUserPolicyRequest putUserPolicyRequest = new PutUserPolicyRequest().withUserName(userName).withPolicyName(policyName).withPolicyDocument(policyDocument);
		PutUserPolicyResult putUserPolicyResult = client.putUserPolicy(putUserPolicyRequest);
		return putUserPolicyResult;
	}
	
	
	
}
