/*
 * Wraps IAM user operations of the AWS SDK for Java client. Each method builds one request with
 * the chained with-setters, sends it through the AmazonIdentityManagement client the caller passes
 * in, and returns the SDK result as is. No state is kept, and client exceptions are not caught.
 * Only listUsers and listAttachedUserPolicies are public. As with roles, managed policies go by
 * ARN while inline policies go by name and document.
 */
package com.calvodex.ciem.aws.actions.user;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AttachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachUserPolicyResult;
import com.amazonaws.services.identitymanagement.model.CreateUserRequest;
import com.amazonaws.services.identitymanagement.model.CreateUserResult;
import com.amazonaws.services.identitymanagement.model.DeleteUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteUserPolicyResult;
import com.amazonaws.services.identitymanagement.model.DeleteUserRequest;
import com.amazonaws.services.identitymanagement.model.DeleteUserResult;
import com.amazonaws.services.identitymanagement.model.DetachUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachUserPolicyResult;
import com.amazonaws.services.identitymanagement.model.GetUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetUserPolicyResult;
import com.amazonaws.services.identitymanagement.model.GetUserRequest;
import com.amazonaws.services.identitymanagement.model.GetUserResult;
import com.amazonaws.services.identitymanagement.model.ListAttachedUserPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedUserPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListUserPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListUserPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListUsersRequest;
import com.amazonaws.services.identitymanagement.model.ListUsersResult;
import com.amazonaws.services.identitymanagement.model.PutUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.PutUserPolicyResult;
import com.amazonaws.services.identitymanagement.model.UpdateUserRequest;
import com.amazonaws.services.identitymanagement.model.UpdateUserResult;

/**
 * Has no fields, and every method is static.
 */
public class AWSIAMUserAction {
	/**
	 * The request is sent empty, so no path prefix or marker is set and only the first page of
	 * users comes back; callers must check isTruncated on the result.
	 */
	public static ListUsersResult listUsers(AmazonIdentityManagement client) {
		ListUsersRequest request = new ListUsersRequest();

		ListUsersResult response = client.listUsers(request);
		return response;
	}
	
	/**
	 * Lists the managed policies attached directly to the user, one page per call since no marker
	 * is passed.
	 */
	public static ListAttachedUserPoliciesResult listAttachedUserPolicies(AmazonIdentityManagement client,String userName) {
		ListAttachedUserPoliciesRequest request= new ListAttachedUserPoliciesRequest().withUserName(userName);
		
		ListAttachedUserPoliciesResult response = client.listAttachedUserPolicies(request);
		return response;
	}
	
	/**
	 * Attaches a managed policy by ARN; putUserPolicy is the inline counterpart.
	 */
	private static AttachUserPolicyResult attachUserPolicy(AmazonIdentityManagement client,String userName, String policyArn) {
		AttachUserPolicyRequest request = new AttachUserPolicyRequest().withPolicyArn(policyArn).withUserName(userName);
		
		AttachUserPolicyResult response = client.attachUserPolicy(request);
		return response;
	}
	
	/**
	 * The path groups users under a prefix such as /admins/ for later filtering.
	 */
	private static CreateUserResult createUser(AmazonIdentityManagement client,String userName, String path) {
		CreateUserRequest request= new CreateUserRequest().withPath(path).withUserName(userName);
		
		CreateUserResult response = client.createUser(request);
		return response;
	}
	
	/**
	 * IAM refuses to delete a user that still has attached or inline policies, among other links,
	 * so detachUserPolicy and deleteUserPolicy must run first.
	 */
	private static DeleteUserResult deleteUser(AmazonIdentityManagement client,String userName, String path) {
		DeleteUserRequest request= new DeleteUserRequest().withUserName(userName);
		
		DeleteUserResult response = client.deleteUser(request);
		return response;
	}
	/**
	 * Deletes an inline policy by name; a managed policy needs detachUserPolicy instead.
	 */
	private static DeleteUserPolicyResult deleteUserPolicy(AmazonIdentityManagement client,String userName, String policyName) {
		DeleteUserPolicyRequest request= new DeleteUserPolicyRequest().withUserName(userName).withPolicyName(policyName);
		
		DeleteUserPolicyResult response = client.deleteUserPolicy(request);
		return response;
	}
	/**
	 * Detaches a managed policy by ARN; the policy itself stays in the account.
	 */
	private static DetachUserPolicyResult detachUserPolicy(AmazonIdentityManagement client,String userName, String policyArn) {
		DetachUserPolicyRequest request= new DetachUserPolicyRequest().withPolicyArn(policyArn).withUserName(userName);
		
		DetachUserPolicyResult response = client.detachUserPolicy(request);
		return response;
	}
	
	/**
	 * When userName is null the field is left unset, and IAM then describes the user whose
	 * credentials signed the request.
	 */
	private static GetUserResult getUser(AmazonIdentityManagement client,String userName) {
		GetUserRequest request= new GetUserRequest().withUserName(userName);
		
		GetUserResult response = client.getUser(request);
		return response;
	}
	/**
	 * IAM returns the inline policy document URL-encoded, so it must be decoded before being
	 * parsed as JSON.
	 */
	private static GetUserPolicyResult getUserPolicy(AmazonIdentityManagement client,String userName, String policyName) {
		GetUserPolicyRequest request= new GetUserPolicyRequest().withUserName(userName).withPolicyName(policyName);
		
		GetUserPolicyResult response = client.getUserPolicy(request);
		return response;
	}
	
	/**
	 * Lists inline policy names only; managed ones come from listAttachedUserPolicies.
	 */
	private static ListUserPoliciesResult listUserPolicies(AmazonIdentityManagement client,String userName) {
		ListUserPoliciesRequest request= new ListUserPoliciesRequest().withUserName(userName);
		
		ListUserPoliciesResult response = client.listUserPolicies(request);
		return response;
	}
	
	/**
	 * Creates or overwrites the named inline policy, so repeating a name replaces its document.
	 */
	private static PutUserPolicyResult putUserPolicy(AmazonIdentityManagement client,String userName, String policyName,String policyDocument) {
		PutUserPolicyRequest request= new PutUserPolicyRequest().withUserName(userName).withPolicyName(policyName).withPolicyDocument(policyDocument);
		
		PutUserPolicyResult response = client.putUserPolicy(request);
		return response;
	}
	
	/**
	 * Renames the user in place; for example, userName "dev" and newUserName "developer" leave the
	 * same user under the name "developer".
	 */
	private static UpdateUserResult updateUser(AmazonIdentityManagement client,String userName, String newUserName) {
		UpdateUserRequest request= new UpdateUserRequest().withUserName(userName).withNewUserName(newUserName);
		
		UpdateUserResult response = client.updateUser(request);
		return response;
	}
}
