/*
 * Wraps IAM role operations of the AWS SDK for Java client. Each private helper builds one request
 * with the chained with-setters, sends it through the AmazonIdentityManagement client the caller
 * passes in, and hands back the SDK result (or, for the two-argument listAttachedRolePolicies,
 * just its list), so no state is kept between calls. Client exceptions are not caught and reach
 * the caller. Only getRoleLastUsedDate is public; it reduces a role lookup to a millisecond
 * timestamp. Managed policies are handled by ARN, inline policies by name and document, and
 * instance-profile membership by profile name.
 */
package com.calvodex.ciem.aws.actions.role;

import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AddRoleToInstanceProfileRequest;
import com.amazonaws.services.identitymanagement.model.AddRoleToInstanceProfileResult;
import com.amazonaws.services.identitymanagement.model.AttachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.AttachRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.AttachedPolicy;
import com.amazonaws.services.identitymanagement.model.CreateRoleRequest;
import com.amazonaws.services.identitymanagement.model.CreateRoleResult;
import com.amazonaws.services.identitymanagement.model.DeleteRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.DeleteRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.DeleteRoleRequest;
import com.amazonaws.services.identitymanagement.model.DeleteRoleResult;
import com.amazonaws.services.identitymanagement.model.DetachRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.DetachRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.GetRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.GetRoleRequest;
import com.amazonaws.services.identitymanagement.model.GetRoleResult;
import com.amazonaws.services.identitymanagement.model.ListAttachedRolePoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListAttachedRolePoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListInstanceProfilesForRoleRequest;
import com.amazonaws.services.identitymanagement.model.ListInstanceProfilesForRoleResult;
import com.amazonaws.services.identitymanagement.model.ListRolePoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListRolePoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListRolesRequest;
import com.amazonaws.services.identitymanagement.model.ListRolesResult;
import com.amazonaws.services.identitymanagement.model.PutRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.PutRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.RemoveRoleFromInstanceProfileRequest;
import com.amazonaws.services.identitymanagement.model.RemoveRoleFromInstanceProfileResult;
import com.amazonaws.services.identitymanagement.model.Role;
import com.amazonaws.services.identitymanagement.model.RoleLastUsed;
import com.amazonaws.services.identitymanagement.model.UpdateAssumeRolePolicyRequest;
import com.amazonaws.services.identitymanagement.model.UpdateAssumeRolePolicyResult;
import com.amazonaws.services.identitymanagement.model.UpdateRoleRequest;
import com.amazonaws.services.identitymanagement.model.UpdateRoleResult;

import java.util.Date;
import java.util.List;

/**
 * Has no fields, and every member is static.
 */
public class AWSIAMRoleAction {
	/**
	 * Returns only the attached-policy list from one call with no marker, so the truncation flag
	 * and marker are dropped and only the first page is available.
	 */
	private static List<AttachedPolicy> listAttachedRolePolicies(AmazonIdentityManagement client, String roleName) {
		ListAttachedRolePoliciesRequest request = new ListAttachedRolePoliciesRequest().withRoleName(roleName);

		ListAttachedRolePoliciesResult response = client.listAttachedRolePolicies(request);

		return response.getAttachedPolicies();
	}

	/**
	 * Both the role and the instance profile are identified by name and must already exist.
	 */
	private static AddRoleToInstanceProfileResult addRoleToInstanceProfile(AmazonIdentityManagement client,
			String roleName, String instanceProfileName) {
		AddRoleToInstanceProfileRequest request = new AddRoleToInstanceProfileRequest()
				.withInstanceProfileName(instanceProfileName).withRoleName(roleName);

		AddRoleToInstanceProfileResult response = client.addRoleToInstanceProfile(request);
		return response;
	}

	/**
	 * Attaches a managed policy identified by its ARN, whereas putRolePolicy embeds an inline
	 * policy by name.
	 */
	private static AttachRolePolicyResult attachRolePolicy(AmazonIdentityManagement client, String roleName,
			String policyArn) {
		AttachRolePolicyRequest request = new AttachRolePolicyRequest().withPolicyArn(policyArn)
				.withRoleName(roleName);

		AttachRolePolicyResult response = client.attachRolePolicy(request);
		return response;
	}

	/**
	 * The trust document is the JSON saying who may assume the role. The path groups roles so that
	 * listRoles can filter by prefix; for example, a role created under /app/ is returned for
	 * prefix /app/.
	 */
	private static CreateRoleResult createRole(AmazonIdentityManagement client, String roleName, String path,
			String assumeRolePolicyDocument) {
		CreateRoleRequest request = new CreateRoleRequest().withRoleName(roleName).withPath(path)
				.withAssumeRolePolicyDocument(assumeRolePolicyDocument);

		CreateRoleResult response = client.createRole(request);
		return response;
	}

	/**
	 * IAM refuses to delete a role that still has managed or inline policies or instance-profile
	 * memberships. Those must be removed first with detachRolePolicy, deleteRolePolicy and
	 * removeRoleFromInstanceProfile.
	 */
	private static DeleteRoleResult deleteRole(AmazonIdentityManagement client, String roleName, String path,
			String assumeRolePolicyDocument) {
		DeleteRoleRequest request = new DeleteRoleRequest().withRoleName(roleName);

		DeleteRoleResult response = client.deleteRole(request);
		return response;
	}

	/**
	 * Removes an inline policy by name; a managed policy needs detachRolePolicy instead.
	 */
	private static DeleteRolePolicyResult deleteRolePolicy(AmazonIdentityManagement client, String roleName,
			String policyName) {
		DeleteRolePolicyRequest request = new DeleteRolePolicyRequest().withRoleName(roleName)
				.withPolicyName(policyName);

		DeleteRolePolicyResult response = client.deleteRolePolicy(request);
		return response;
	}

	/**
	 * Detaches a managed policy by ARN; the policy itself stays in the account.
	 */
	private static DetachRolePolicyResult detachRolePolicy(AmazonIdentityManagement client, String roleName,
			String policyArn) {
		DetachRolePolicyRequest request = new DetachRolePolicyRequest().withRoleName(roleName).withPolicyArn(policyArn);

		DetachRolePolicyResult response = client.detachRolePolicy(request);
		return response;
	}

	/**
	 * Returns the full role record, the same lookup getRoleLastUsedDate performs itself.
	 */
	private static GetRoleResult getRole(AmazonIdentityManagement client, String roleName, String policyName) {
		GetRoleRequest request = new GetRoleRequest().withRoleName(roleName);

		GetRoleResult response = client.getRole(request);
		return response;
	}

	/**
	 * IAM returns the inline policy document URL-encoded, so it must be decoded before being
	 * parsed as JSON.
	 */
	private static GetRolePolicyResult getRolePolicy(AmazonIdentityManagement client, String roleName,
			String policyName) {
		GetRolePolicyRequest request = new GetRolePolicyRequest().withRoleName(roleName).withPolicyName(policyName);

		GetRolePolicyResult response = client.getRolePolicy(request);
		return response;
	}

	/**
	 * Unlike the two-argument listAttachedRolePolicies, this keeps the whole result so the caller can check
	 * isTruncated and fetch further pages with the marker.
	 */
	private static ListAttachedRolePoliciesResult listAttachedRolePolicies(AmazonIdentityManagement client,
			String roleName, String policyName) {
		// No marker is set, so each call asks for the first page.
		ListAttachedRolePoliciesRequest request = new ListAttachedRolePoliciesRequest().withRoleName(roleName);

		ListAttachedRolePoliciesResult response = client.listAttachedRolePolicies(request);
		return response;
	}

	/**
	 * Lists the instance profiles holding the role, whose names removeRoleFromInstanceProfile
	 * needs before the role can be deleted.
	 */
	private static ListInstanceProfilesForRoleResult listInstanceProfilesForRole(AmazonIdentityManagement client,
			String roleName, String policyName) {
		ListInstanceProfilesForRoleRequest request = new ListInstanceProfilesForRoleRequest().withRoleName(roleName);

		ListInstanceProfilesForRoleResult response = client.listInstanceProfilesForRole(request);
		return response;
	}

	/**
	 * Lists inline policy names only; attached managed policies come from
	 * listAttachedRolePolicies.
	 */
	private static ListRolePoliciesResult listRolePolicies(AmazonIdentityManagement client, String roleName,
			String policyName) {
		ListRolePoliciesRequest request = new ListRolePoliciesRequest().withRoleName(roleName);

		ListRolePoliciesResult response = client.listRolePolicies(request);
		return response;
	}

	/**
	 * Matches roles whose path starts with pathPrefix, so "/" matches every role; only one page is
	 * requested.
	 */
	private static ListRolesResult listRoles(AmazonIdentityManagement client, String pathPrefix) {
		ListRolesRequest request = new ListRolesRequest().withPathPrefix(pathPrefix);

		ListRolesResult response = client.listRoles(request);
		return response;
	}

	/**
	 * Creates or replaces the inline policy of this name, so two calls with the same name leave
	 * one policy holding the later document.
	 */
	private static PutRolePolicyResult putRolePolicy(AmazonIdentityManagement client, String roleName, String policyName,
			String policyDocument) {
		PutRolePolicyRequest request = new PutRolePolicyRequest().withRoleName(roleName).withPolicyName(policyName)
				.withPolicyDocument(policyDocument);

		PutRolePolicyResult response = client.putRolePolicy(request);
		return response;
	}

	/**
	 * Takes the role out of the profile without deleting either one.
	 */
	private static RemoveRoleFromInstanceProfileResult removeRoleFromInstanceProfile(AmazonIdentityManagement client,
			String roleName, String instanceProfileName) {
		RemoveRoleFromInstanceProfileRequest request = new RemoveRoleFromInstanceProfileRequest()
				.withInstanceProfileName(instanceProfileName).withRoleName(roleName);

		RemoveRoleFromInstanceProfileResult response = client.removeRoleFromInstanceProfile(request);
		return response;
	}

	/**
	 * Replaces the whole trust policy rather than merging into it, so the document must hold every
	 * statement to keep.
	 */
	private static UpdateAssumeRolePolicyResult updateAssumeRolePolicy(AmazonIdentityManagement client, String roleName,
			String policyDocument) {
		UpdateAssumeRolePolicyRequest request = new UpdateAssumeRolePolicyRequest().withPolicyDocument(policyDocument)
				.withRoleName(roleName);

		UpdateAssumeRolePolicyResult response = client.updateAssumeRolePolicy(request);
		return response;
	}

	/**
	 * sessionDuration is the maximum assumed-role session length in seconds, for example 3600 for
	 * one hour; the int is boxed into the request's Integer field.
	 */
	private static UpdateRoleResult updateRole(AmazonIdentityManagement client, String roleName, String description,
			int sessionDuration) {
		UpdateRoleRequest request = new UpdateRoleRequest().withRoleName(roleName).withDescription(description)
				.withMaxSessionDuration(sessionDuration);

		UpdateRoleResult response = client.updateRole(request);
		return response;
	}

	/**
	 * Returns the role's last-used time in milliseconds since the epoch, or 0 when no use is
	 * recorded.
	 */
	public static long getRoleLastUsedDate(AmazonIdentityManagement client, String roleName) {
		// Because 0 stands for no recorded use, a caller comparing against a cutoff sees an unused
		// role as older than any real use.
		long lastUsedMillis = 0;
		GetRoleRequest request = new GetRoleRequest().withRoleName(roleName);
		// A missing role makes getRole throw rather than return null, and the exception is not
		// caught here.
		GetRoleResult roleResponse = client.getRole(request);
		// Each link of the chain is null-checked, and the first null leaves the result at 0. For
		// example, a role without RoleLastUsed returns 0, while a date whose getTime() is 1700
		// yields 1700.
		if (roleResponse != null) {
			Role role = roleResponse.getRole();
			if (role != null) {
				RoleLastUsed roleLastUsed = role.getRoleLastUsed();
				if (roleLastUsed != null) {
					Date lastUsedDate = roleLastUsed.getLastUsedDate();
					if (lastUsedDate != null) {
						lastUsedMillis = lastUsedDate.getTime();
					}
				}
			}
		}
		return lastUsedMillis;
	}
}
