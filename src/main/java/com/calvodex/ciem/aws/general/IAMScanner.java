/*
 * Copies one cloud account's IAM users, groups, roles and managed policies from AWS into the
 * database, and flags stored users, groups and roles that AWS no longer returns. syncIAM builds an
 * IAM client from the account's credentials, home region and optional proxy, loads the UIDs
 * already stored via getAllUId, then pages through GetAccountAuthorizationDetails once per filter.
 * Each page goes through processGetAWSAPIResult to processUser, processRole, processGroup or
 * processPolicy, which upsert a row through AWSDBUtils and rebuild its mapping rows by deleting,
 * then reinserting. After groups, roles and users each finish, updateSyncStatusWithUid sets ISSYNC
 * false on the UIDs still left in that type's list. syncAWSEntity and syncPolicies refresh a
 * single entity or every policy using a client from AWSClientManager.
 */
package com.calvodex.ciem.aws.general;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;
import com.amazonaws.services.identitymanagement.model.AttachedPermissionsBoundary;
import com.amazonaws.services.identitymanagement.model.AttachedPolicy;
import com.amazonaws.services.identitymanagement.model.GetAccountAuthorizationDetailsRequest;
import com.amazonaws.services.identitymanagement.model.GetAccountAuthorizationDetailsResult;
import com.amazonaws.services.identitymanagement.model.GetPolicyVersionRequest;
import com.amazonaws.services.identitymanagement.model.GetPolicyVersionResult;
import com.amazonaws.services.identitymanagement.model.GroupDetail;
import com.amazonaws.services.identitymanagement.model.InstanceProfile;
import com.amazonaws.services.identitymanagement.model.ListPoliciesRequest;
import com.amazonaws.services.identitymanagement.model.ListPoliciesResult;
import com.amazonaws.services.identitymanagement.model.ListPolicyVersionsRequest;
import com.amazonaws.services.identitymanagement.model.ListPolicyVersionsResult;
import com.amazonaws.services.identitymanagement.model.ManagedPolicyDetail;
import com.amazonaws.services.identitymanagement.model.Policy;
import com.amazonaws.services.identitymanagement.model.PolicyDetail;
import com.amazonaws.services.identitymanagement.model.PolicyVersion;
import com.amazonaws.services.identitymanagement.model.RoleDetail;
import com.amazonaws.services.identitymanagement.model.UserDetail;
import com.calvodex.ciem.audit.CIEMAudit;
import com.calvodex.ciem.audit.CIEMAuditConstant;
import com.calvodex.ciem.aws.AWSClientManager;
import com.calvodex.ciem.aws.actions.role.AWSIAMRoleAction;
import com.calvodex.ciem.aws.constants.enums.EntityType;
import com.calvodex.ciem.aws.entities.Group;
import com.calvodex.ciem.aws.entities.IamEntity;
import com.calvodex.ciem.aws.entities.LocalPolicy;
import com.calvodex.ciem.aws.entities.Role;
import com.calvodex.ciem.aws.entities.User;
import com.calvodex.ciem.aws.utils.AWSAPIUtils;
import com.calvodex.ciem.configuration.ConfigurationManager;
import com.calvodex.ciem.proxy.AWSProxySetup;
import com.calvodex.ciem.scheduler.CIEMScheduleManager;
import com.calvodex.ciem.util.CIEMLookupUtil;
import com.calvodex.ciem.util.DBUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IAMScanner 
{
	private static Logger logger = Logger.getLogger(IAMScanner.class.getName());
	
	/**
	 * Per scanner. Before a sync they hold the UIDs already stored for the account. Each entity returned by IAM is removed, so whatever is left afterwards was not seen
	 * in this sync.
	 */
	private List<Long> user_uids=Collections.synchronizedList(new ArrayList<Long>());
	private List<Long> group_uids=Collections.synchronizedList(new ArrayList<Long>());
	private List<Long> role_uids=Collections.synchronizedList(new ArrayList<Long>());
	Long userid;
	/**
	 * Account key used for every database read and write the processing methods make, including
	 * those reached from syncAWSEntity and syncPolicies, whose own authId argument only selects
	 * the client.
	 */
	Long aws_auth_id;
	/**
	 * Only stores the two keys; nothing is fetched until a sync method is called.
	 */
	public IAMScanner(Long userid,Long aws_auth_id) 
	{
		this.userid=userid;
		this.aws_auth_id=aws_auth_id;
	}
	/**
	 * getAllUId has to run before any processing, because the process methods remove returned UIDs
	 * from the lists it fills. Each updateSyncStatusWithUid call follows its own type, so it sees
	 * only the leftovers of that type.
	 */
	public void syncIAM() throws Exception
	{
		AWSProxySetup proxyObj=new AWSProxySetup();
		try 
		{
			AWSCredentials awscred = ConfigurationManager.getAwsCredentials(aws_auth_id);
			String region = ConfigurationManager.getHomeRegion(aws_auth_id);
			AmazonIdentityManagementClientBuilder clientBuilder = AmazonIdentityManagementClientBuilder.standard().withRegion(region).withCredentials(new AWSStaticCredentialsProvider(awscred));
			// The proxy configuration is applied only when awsProxySettings returns non-null;
			// otherwise the builder keeps its default client configuration.
			if(proxyObj.awsProxySettings()!=null) {
				clientBuilder.withClientConfiguration(proxyObj.awsProxySettings());
			}

			AmazonIdentityManagement amazonIdentityManagement=clientBuilder.build();
			getAllUId(aws_auth_id);
			// Both kinds of managed policy are written before groups, roles and users are
			// processed.
			getAWSAPI(amazonIdentityManagement,"LocalManagedPolicy");
			getAWSAPI(amazonIdentityManagement,"AWSManagedPolicy");
			getAWSAPI(amazonIdentityManagement,"Group");
			this.updateSyncStatusWithUid(aws_auth_id, "CIEM_AWS_IAM_GROUP");
			getAWSAPI(amazonIdentityManagement,"Role");
			this.updateSyncStatusWithUid(aws_auth_id, "CIEM_AWS_IAM_ROLE");
			getAWSAPI(amazonIdentityManagement,"User");
			this.updateSyncStatusWithUid(aws_auth_id, "CIEM_AWS_IAM_USER");
			
		} 
		catch (AmazonServiceException ase) 
		{
			Logger.getLogger("Config").log(Level.SEVERE,"IAMScanner : Caught an AmazonServiceException, which means your request made it "+ "to Amazon, but was rejected with an error response for some reason.");
			CIEMScheduleManager.setSyncStatusWithAuthId(aws_auth_id,"failed");
			throw ase;
		} 
		catch (AmazonClientException  ace)
		{
			Logger.getLogger("Config").log(Level.SEVERE,"IAMScanner : Caught an AmazonClientException, which means the client encountered an internal error while trying to "+ "communicate with AWS, such as not being able to access the network.");
			CIEMScheduleManager.setSyncStatusWithAuthId(aws_auth_id,"failed");
			throw ace;
		}
		catch(Exception exp)
		{
			// Errors other than AWS service or client exceptions mark the schedule as failed and
			// write an audit entry. The two AWS exception types mark it failed and are rethrown.
			try
			{
				CIEMScheduleManager.setSyncStatusWithAuthId(aws_auth_id,"failed");
				DataObject dataObj=CIEMLookupUtil.getObjects("CIEM_CLOUD_ACCOUNTS",new Criteria(Column.getColumn("CIEM_CLOUD_ACCOUNTS","UID"),aws_auth_id, QueryConstants.EQUAL));
				Row row=dataObj.getRow("CIEM_CLOUD_ACCOUNTS");
				CIEMAudit.getInstance().addCIEMAudit(row.get("ACCOUNT_NAME").toString(), aws_auth_id, CIEMAuditConstant.AuditActions.ScheduleCreated, I18N.getMsg("ciem.AuditActions.schedule.failed", new Object[0]));
			}
			catch(Exception e)
			{
				// Failures while recording the failure are only logged, and nothing is rethrown
				// from this branch, so syncIAM returns normally after a non-AWS error.
				logger.log(Level.INFO,"Exception in IAMScanner",exp.getMessage());
			}
		}
	}
	/**
	 * Pages ListPolicies: the first request carries a null marker, and the loop ends when a
	 * response has no marker. For each policy it upserts the row, clears its stored versions and
	 * stores the default version only. A policy with versions v1, v2 and v3, where v3 is the
	 * default, costs one listPolicyVersions call and one getPolicyVersion call for v3. If no
	 * version is flagged default, null is passed to addPolicyVersionDO. These policy rows do not
	 * touch the UID lists.
	 */
	private void getAllAWSPolicies(AmazonIdentityManagement amazonIdentityManagement) 
	{
		String marker = null;
		do 
		{
	        ListPoliciesRequest request = new ListPoliciesRequest();
	        request.setMarker(marker);
	        ListPoliciesResult response = amazonIdentityManagement.listPolicies(request);
	        
	        for (Policy policy : response.getPolicies()) 
	        {
	        	String policyName = policy.getPolicyName();
	            String policyId = policy.getPolicyId();
	            String arn = policy.getArn();
	            String path = policy.getPath();
	            String defaultVersionId = policy.getDefaultVersionId();
	            Integer attachmentCount = policy.getAttachmentCount();
	            Integer permissionsBoundaryUsageCount = policy.getPermissionsBoundaryUsageCount();
	            Boolean isAttachable = policy.getIsAttachable();
	            String description = policy.getDescription();
	            Date createDate = policy.getCreateDate();
	            Date updateDate = policy.getUpdateDate();
	            
	            Long pUid = AWSDBUtils.addPolicyDO(aws_auth_id, policyName, policyId, arn, path, defaultVersionId, attachmentCount, permissionsBoundaryUsageCount, isAttachable, description, createDate, updateDate);
	            
	            // Old version rows are deleted before the current default version is stored, so
	            // the table holds only what this pass saw.
	            AWSDBUtils.deleteDetailsFromDB(pUid, "AWS_IAM_POLICIE_UID", "CIEM_AWS_IAM_POLICY_VERSION_LIST");
	            
	            ListPolicyVersionsRequest versionsRequest=new ListPolicyVersionsRequest().withPolicyArn(arn);
	            ListPolicyVersionsResult versionsResponse = amazonIdentityManagement.listPolicyVersions(versionsRequest);
	            
	            PolicyVersion defaultVersion = null;
	            // getPolicyVersion is needed because the version listing is used only to find
	            // which version is default; the stored version comes from the separate fetch.
	            for(final PolicyVersion version : versionsResponse.getVersions())
	            {
	            	if(version.getIsDefaultVersion())
	            	{
	            		GetPolicyVersionRequest versionRequest = new GetPolicyVersionRequest().withPolicyArn(arn).withVersionId(version.getVersionId());
		                GetPolicyVersionResult versionResponse = amazonIdentityManagement.getPolicyVersion(versionRequest);
		                defaultVersion = versionResponse.getPolicyVersion();
	            	}
	            }
	           
	            AWSDBUtils.addPolicyVersionDO(pUid, defaultVersion);
	        }
	        
	        marker = response.getMarker();
		}
    	while(marker != null);
	}
	/**
	 * Picks the leftover list by table name; any name other than the user or role table uses the
	 * group list. Example: UIDs {10, 11, 12} are stored, the sync returns 10 and 12, so 11 remains
	 * and only row 11 of this account gets ISSYNC false.
	 */
	private void updateSyncStatusWithUid(Long aws_auth_id, String tableName) throws DataAccessException {
		List uIds;
		if(tableName.equals("CIEM_AWS_IAM_USER")) 
		{
			uIds=user_uids;
		}
		else if(tableName.equals("CIEM_AWS_IAM_ROLE"))
		{
			uIds=role_uids;
		}
		else 
		{
			uIds=group_uids;
		}
		// Entities left in the list were not returned by this sync
		if(!uIds.isEmpty())
		{
			UpdateQueryImpl updateQuery = new UpdateQueryImpl(tableName);
			// The account criteria is combined with the UID list, so rows of other accounts are
			// never changed even if their UIDs were somehow in the list.
			updateQuery.setCriteria(new Criteria(Column.getColumn(tableName, "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(tableName,"UID"),uIds.toArray(new Long[0]),QueryConstants.IN)));
			updateQuery.setUpdateColumn("ISSYNC",false);
			CIEMLookupUtil.getPersistence().update(updateQuery);
		}
	}
	/**
	 * Clears, then replaces, each of the scanner's lists with the UIDs stored for this account.
	 * This must finish before any entity is processed.
	 */
	private void getAllUId(Long aws_auth_id) throws Exception
	{
		user_uids.clear();
		group_uids.clear();
		role_uids.clear();
		user_uids=DBUtils.getAllRow("CIEM_AWS_IAM_USER", "UID",new Criteria(Column.getColumn("CIEM_AWS_IAM_USER", "AWS_AUTH_UID"), aws_auth_id,QueryConstants.EQUAL));
		group_uids=DBUtils.getAllRow("CIEM_AWS_IAM_GROUP", "UID",new Criteria(Column.getColumn("CIEM_AWS_IAM_GROUP", "AWS_AUTH_UID"), aws_auth_id,QueryConstants.EQUAL));
		role_uids=DBUtils.getAllRow("CIEM_AWS_IAM_ROLE", "UID",new Criteria(Column.getColumn("CIEM_AWS_IAM_ROLE", "AWS_AUTH_UID"), aws_auth_id,QueryConstants.EQUAL));
	}
	/**
	 * Unlike updateSyncStatusWithUid, sets ISSYNC false on every row of the account in all four
	 * tables, policies included, issuing one update per table regardless of what AWS returned.
	 */
	public void updateSyncStatus(Long aws_auth_id) throws DataAccessException {
		String [] tableNames={"CIEM_AWS_IAM_USER","CIEM_AWS_IAM_GROUP","CIEM_AWS_IAM_ROLE", "CIEM_AWS_IAM_POLICIE"};
		for(String tableName :tableNames)
		{
			UpdateQueryImpl updateQuery = new UpdateQueryImpl(tableName);
			updateQuery.setCriteria(new Criteria(Column.getColumn(tableName, "AWS_AUTH_UID"), aws_auth_id, QueryConstants.EQUAL));
			updateQuery.setUpdateColumn("ISSYNC",false);
			CIEMLookupUtil.getPersistence().update(updateQuery);
		}
	}
	/**
	 * Fetches the first page for the filter, then reuses the same request with the returned marker
	 * while the result is truncated. Each page is written before the next is fetched, so an
	 * exception midway leaves the earlier pages already stored.
	 */
	private void getAWSAPI(AmazonIdentityManagement amazonIdentityManagement, String filter) throws Exception
	{
		GetAccountAuthorizationDetailsRequest request = new GetAccountAuthorizationDetailsRequest().withFilter(filter);
		GetAccountAuthorizationDetailsResult result = amazonIdentityManagement.getAccountAuthorizationDetails(request);
		processGetAWSAPIResult(amazonIdentityManagement, result, filter);
		
		while(result.isTruncated())
		{
			request.setMarker(result.getMarker());
			result = amazonIdentityManagement.getAccountAuthorizationDetails(request);
			processGetAWSAPIResult(amazonIdentityManagement, result, filter);
		}
	}
	/**
	 * The type string must equal one of the five filter names exactly; any other value, or a null
	 * result, writes nothing. Both managed-policy filters are handled by processPolicy.
	 */
	private void processGetAWSAPIResult(AmazonIdentityManagement amazonIdentityManagement,
			GetAccountAuthorizationDetailsResult result, String type) throws Exception 
	{
		if(result != null)
		{
			switch(type)
			{
				case "User":
				{
					for(UserDetail user: result.getUserDetailList())
					{
						processUser(amazonIdentityManagement, user);
					}
					break;
				}
				case "Role":
				{
					for(RoleDetail role: result.getRoleDetailList())
					{
						processRole(amazonIdentityManagement, role);
					}
					break;
				}
				case "Group":
				{
					for(GroupDetail group: result.getGroupDetailList())
					{
						processGroup(group);
					}
					break;
				}
				case "AWSManagedPolicy":
				{
					for(ManagedPolicyDetail policy: result.getPolicies())
					{
						processPolicy(policy);
					}
					break;
				}
				case "LocalManagedPolicy":
				{
					for(ManagedPolicyDetail policy: result.getPolicies()) 
					{
						processPolicy(policy);
					}
					break;
				}
			}
		}
		
	}
	/**
	 * Wraps each detail of the requested type in its entity class and collects the AWS id at the
	 * same index. Only User, Role, Group and LocalPolicy are read; any other type yields empty
	 * lists, on which processIamEntity returns at once.
	 */
	public void processEntities(GetAccountAuthorizationDetailsResult result, EntityType type) 
	{
		ArrayList<IamEntity> list = new ArrayList<>();
		ArrayList<String> idList = new ArrayList<>();
		
		if(type == EntityType.User) {
			for(final UserDetail user : result.getUserDetailList()) {
				list.add(new User(user));
				idList.add(user.getUserId());
			}
		}
		
		if(type == EntityType.Role) {
			for(final RoleDetail role : result.getRoleDetailList()) {
				list.add(new Role(role));
				idList.add(role.getRoleId());
			}
		}
		
		if(type == EntityType.Group) {
			for(final GroupDetail group : result.getGroupDetailList()) {
				list.add(new Group(group));
				idList.add(group.getGroupId());
			}
		}
		
		if(type == EntityType.LocalPolicy) {
			for(final ManagedPolicyDetail policy : result.getPolicies()) {
				list.add(new LocalPolicy(policy));
				idList.add(policy.getPolicyId());
			}
		}
		
		processIamEntity(list,idList,type);
	}
	/**
	 * Returns early on an empty list, then dispatches by type; at most one branch matches, since
	 * the checks compare a single enum value.
	 */
	public void processIamEntity(ArrayList<IamEntity> list, ArrayList<String> entityIds, EntityType type)
	{
		if(list.isEmpty()) {
			return;
		}
		if(type == EntityType.User) {
			processIAMUser(list,entityIds,type);
		}
		if(type == EntityType.Role) {
			processIAMRole(list,entityIds,type);
		}
		if(type == EntityType.Group) {
			processIAMGroup(list,entityIds,type);
		}
		if(type == EntityType.LocalPolicy) {
			processIAMPolicy(list,entityIds,type);
		}
	}
	private void processIAMPolicy(ArrayList<IamEntity> list, ArrayList<String> entityIds,
			EntityType type) {
	}
	private void processIAMGroup(ArrayList<IamEntity> list, ArrayList<String> entityIds,
			EntityType type) {
		
	}
	private void processIAMRole(ArrayList<IamEntity> list, ArrayList<String> entityIds,
			EntityType type) {
		
	}
	private void processIAMUser(ArrayList<IamEntity> list, ArrayList<String> entityIds,
			EntityType type) {
		
	}
	/**
	 * Delegates with a null client, which the two-argument processUser passes nowhere.
	 */
	private void processUser(UserDetail user) throws Exception 
	{
		processUser(null, user);
	}
	/**
	 * Upserts the role, removes its UID from the leftover list, stores its instance profiles, then
	 * rebuilds its inline-policy map and its managed-policy map by deleting, then reinserting. The
	 * permissions boundary fields stay null when the role has none.
	 */
	private void processRole(AmazonIdentityManagement amazonIdentityManagement, RoleDetail role) throws Exception
	{
		String path = role.getPath();
	    String roleName = role.getRoleName();
	    String roleId = role.getRoleId();
	    String arn = role.getArn();
	    Date createDate = role.getCreateDate();
	    String assumeRolePolicyDocument = role.getAssumeRolePolicyDocument();
	    
	    String permissionsBoundaryType = null, permissionsBoundaryArn = null;
	    AttachedPermissionsBoundary permissionsBoundary = role.getPermissionsBoundary();
	    
	    if(permissionsBoundary != null) 
	    {
	    	permissionsBoundaryType = permissionsBoundary.getPermissionsBoundaryType();
	    	permissionsBoundaryArn = permissionsBoundary.getPermissionsBoundaryArn();
	    }
	    
	    // The trust policy document comes URL-encoded from this API, so it is decoded as UTF-8
	    // before TrustPolicyParser reads the trusted entities; the stored document keeps the
	    // encoded form.
	    String trustedEntities = TrustPolicyParser.getTrustedEntities(URLDecoder.decode(assumeRolePolicyDocument,"UTF-8"));
	    // This is one extra IAM call per role to get its last-used time.
	    long roleUsedTime = AWSIAMRoleAction.getRoleLastUsedDate(amazonIdentityManagement, roleName);
	    
	    Long rUID = AWSDBUtils.addRoleDO(aws_auth_id, roleId, roleName, roleUsedTime, arn, path, createDate, assumeRolePolicyDocument, permissionsBoundaryArn, permissionsBoundaryType, trustedEntities);
	    
	    // rUID is a Long, so List.remove(Object) is chosen and the value is removed, not the
	    // element at an index.
	    if(role_uids.contains(rUID)) 
	    {
	    	role_uids.remove(rUID);
	    }
	    
	    List<InstanceProfile> instanceProfileList = role.getInstanceProfileList();
	    if(!instanceProfileList.isEmpty()) 
	    {
	    	AWSDBUtils.addRoleInstanceProfile(aws_auth_id,rUID,instanceProfileList);
	    }
	    
	    // Deleting first means inline policies removed in AWS disappear here too; the add step
	    // runs only when the role has some.
	    AWSDBUtils.deleteInlinePolicy(rUID, "AWS_IAM_ROLE_UID", "CIEM_AWS_IAM_ROLE_CUSTOMER_MANAGED_POLICIE_MAP");
	   
	    List<PolicyDetail> rolePolicyList = role.getRolePolicyList();
	    if(!rolePolicyList.isEmpty()) 
	    {
	    	AWSDBUtils.addRolePolicyList(aws_auth_id,rUID,rolePolicyList);
	    }
	    
	    // The AWS-managed policy map is cleared and rebuilt in the same way, so a role with no
	    // attached policies ends with no rows.
	    AWSDBUtils.deleteDetailsFromDB(rUID, "AWS_IAM_ROLE_UID", "CIEM_AWS_IAM_ROLE_AWS_MANAGED_POLICIE_MAP");
	    
	    List<AttachedPolicy> attachedManagedPolicies = role.getAttachedManagedPolicies();
	    
	    if(!attachedManagedPolicies.isEmpty()) 
	    {
	    	AWSDBUtils.addRoleAttachedManagedPolicies(aws_auth_id,rUID,attachedManagedPolicies);
	    }
	}
	/**
	 * Upserts the user with its group count, taken from the size of the group list, then rebuilds
	 * three maps: inline policies, group membership and attached managed policies. Each map is
	 * deleted first and reinserted only when AWS lists entries.
	 */
	private void processUser(AmazonIdentityManagement amazonIdentityManagement, UserDetail user) throws Exception
	{	
		String path = user.getPath();
	    String userName = user.getUserName();
	    String userId = user.getUserId();
	    String arn = user.getArn();
	    Date createDate = user.getCreateDate();
	    
	    String permissionsBoundaryArn = null, permissionsBoundaryType = null;
	    
	    AttachedPermissionsBoundary permissionsBoundary = user.getPermissionsBoundary();
	    List<String> groupList = user.getGroupList();
	    
	    if(permissionsBoundary != null) 
	    {
	    	permissionsBoundaryArn = permissionsBoundary.getPermissionsBoundaryArn();
	    	permissionsBoundaryType = permissionsBoundary.getPermissionsBoundaryType();
	    }
	    
	    Long uUid = AWSDBUtils.addUserDO(aws_auth_id, userId, userName, arn, path,permissionsBoundaryType,permissionsBoundaryArn,createDate,groupList.size());
	    
	    // uUid is a Long, so this removes the value, not an index; a UID not stored before the
	    // sync is simply absent.
	    if(user_uids.contains(uUid)) 
	    {
	    	user_uids.remove(uUid);
	    }
	    AWSDBUtils.deleteInlinePolicy(uUid, "AWS_IAM_USER_UID", "CIEM_AWS_IAM_USER_CUSTOMER_MANAGED_POLICIE_MAP");
	    
	    List<PolicyDetail> userPolicyList = user.getUserPolicyList();
	    
	    if(!userPolicyList.isEmpty()) 
	    {
	    	AWSDBUtils.addUserPolicyList(aws_auth_id, uUid, userPolicyList);
	    }
	    
	    // Group membership is replaced wholesale, so a user dropped from a group in AWS loses that
	    // mapping row.
	    AWSDBUtils.deleteDetailsFromDB(uUid, "AWS_IAM_USER_UID", "CIEM_AWS_IAM_USER_GROUP_MAP");
	    
	    if(!groupList.isEmpty()) 
	    {
	    	AWSDBUtils.mapUserWithGroup(aws_auth_id, uUid, groupList);
	    }
	    
	    AWSDBUtils.deleteDetailsFromDB(uUid, "AWS_IAM_USER_UID", "CIEM_AWS_IAM_USER_AWS_MANAGED_POLICIE_MAP");
	    
	    List<AttachedPolicy> attachedManagedPolicies = user.getAttachedManagedPolicies();
	    
	    if(!attachedManagedPolicies.isEmpty()) 
	    {
	    	AWSDBUtils.addUserAttachedManagedPolicies(aws_auth_id,uUid,attachedManagedPolicies);
	    }
	}
	/*
	 * Fetches a user's login profile, MFA devices, access keys, SSH keys and signing certificates
	 */
	private void syncUserSecurityCredentials(AmazonIdentityManagement amazonIdentityManagement, Long aws_auth_id, Long uUid, String userName, String arn) throws Exception
	{
		// When no client is passed, one is built with the same credentials, home region and proxy
		// steps as syncIAM. Then five AWSAPIUtils calls each fetch and store one kind of
		// credential for the user under uUid.
		if(amazonIdentityManagement==null)
		{
			AWSProxySetup proxyObj=new AWSProxySetup();
			AWSCredentials awscred = ConfigurationManager.getAwsCredentials(aws_auth_id);
			String region = ConfigurationManager.getHomeRegion(aws_auth_id);
			AmazonIdentityManagementClientBuilder clientBuilder = AmazonIdentityManagementClientBuilder.standard().withRegion(region).withCredentials(new AWSStaticCredentialsProvider(awscred));
			if(proxyObj.awsProxySettings()!=null) {
				clientBuilder.withClientConfiguration(proxyObj.awsProxySettings());
			}
			amazonIdentityManagement=clientBuilder.build();
		}
		AWSAPIUtils.awsIAMLoginProfile(amazonIdentityManagement,uUid,userName);
		AWSAPIUtils.awsIAMMFADevices(amazonIdentityManagement,uUid,userName);
		AWSAPIUtils.awsIAMAccessKeys(amazonIdentityManagement,uUid,userName);
		AWSAPIUtils.awsIAMSSHPublicKeys(amazonIdentityManagement,uUid,userName);
		AWSAPIUtils.awsIAMSigningCertificates(amazonIdentityManagement,uUid,userName);
	}
	/**
	 * Upserts the group and removes its UID from the leftover list, then rebuilds its inline and
	 * AWS-managed policy maps. Unlike users and roles, AWSDBUtils receives the lists here even
	 * when they are empty.
	 */
	private void processGroup(GroupDetail group) throws Exception
	{
		String path = group.getPath();
	    String groupName = group.getGroupName();
	    String groupId = group.getGroupId();
	    String arn = group.getArn();
	    Date createDate = group.getCreateDate();
	    
	    Long gUid = AWSDBUtils.addGroupDO(aws_auth_id, path, groupName, groupId, arn, createDate);
	    
	    if(group_uids.contains(gUid)) 
	    {
	    	group_uids.remove(gUid);
	    }
	    AWSDBUtils.deleteInlinePolicy(gUid, "AWS_IAM_GROUP_UID", "CIEM_AWS_IAM_GROUP_CUSTOMER_MANAGED_POLICIE_MAP");
	    
	    List<PolicyDetail> groupPolicyList = group.getGroupPolicyList();
	    AWSDBUtils.addGroupPolicyList(aws_auth_id, gUid, groupPolicyList);
	    
	    List<AttachedPolicy> attachedManagedPolicies = group.getAttachedManagedPolicies();
	    
	    AWSDBUtils.deleteDetailsFromDB(gUid, "AWS_IAM_GROUP_UID", "CIEM_AWS_IAM_GROUP_AWS_MANAGED_POLICIE_MAP");
	    AWSDBUtils.addGroupManagedPolicies(aws_auth_id,gUid,attachedManagedPolicies);
	}
	/**
	 * Upper-cases the first character and lower-cases the rest, so "ROLE" and "role" both give
	 * "Role"; null and the empty string are returned as given.
	 */
	private String capitalizeFirstLetter(String input) 
	{
        if (input != null && !input.isEmpty()) 
        {
            return input.substring(0, 1).toUpperCase() + input.substring(1).toLowerCase();
        } 
        else 
        {
            return input;
        }
    }
	
	/**
	 * Refreshes one user, group or role by searching the paged authorization details for the name
	 * taken from its ARN. Processing it also removes its UID from the scanner's lists.
	 */
	public void syncAWSEntity(Long authId, Long entityUid, String entityArn, String entityType) throws Exception {
		// entityType is expected in upper case: "ROLE" gives the filter "Role" through
		// lower-casing and capitalizeFirstLetter, while the switch matches "ROLE" only. A
		// lower-case "role" builds the right filter but matches no case. Names are compared
		// exactly, and the first match on a page is processed.
		String entityName = AWSAPIUtils.extractEntityNameFromARN(entityArn);
		AmazonIdentityManagement amazonIdentityManagement = AWSClientManager.getIAMClient(authId);
		String filter = capitalizeFirstLetter(entityType.toLowerCase());
		
		GetAccountAuthorizationDetailsRequest request = new GetAccountAuthorizationDetailsRequest().withFilter(filter);
		GetAccountAuthorizationDetailsResult result;
		boolean isEntityFound = false;
		do
		{
			result = amazonIdentityManagement.getAccountAuthorizationDetails(request);
			
			switch(entityType) {
			
			case "USER":
				for(final UserDetail user : result.getUserDetailList())
				{
					if(user.getUserName().equals(entityName))
					{
						processUser(amazonIdentityManagement, user);
						isEntityFound = true;
						break;
					}
				}
				
				break;
			
			case "GROUP":
				for(final GroupDetail group : result.getGroupDetailList())
				{
					if(group.getGroupName().equals(entityName))
					{
						processGroup(group);
						isEntityFound = true;
						break;
					}
				}
				
				break;
				
			case "ROLE":
				for(final RoleDetail role : result.getRoleDetailList())
				{
					if(role.getRoleName().equals(entityName))
					{
						processRole(amazonIdentityManagement, role);
						isEntityFound = true;
						break;
					}
				}
				
				break;
			}
			
			// The return is what ends the loop: a found entity, or a last page with no match, both
			// stop here. A truncated page without a match stores the marker for the next request.
			if(result.isTruncated() && !isEntityFound)
			{
				request.setMarker(result.getMarker());
			}
			else {
				return;
			}
		}
		while(result.isTruncated() &&  !isEntityFound);
	}
	/**
	 * Unlike getAllAWSPolicies, this uses the version list embedded in the authorization details,
	 * so it makes no further IAM calls.
	 */
	private void processPolicy(ManagedPolicyDetail policy) throws Exception
	{
		String policyName = policy.getPolicyName();
        String policyId = policy.getPolicyId();
        String arn = policy.getArn();
        String path = policy.getPath();
        String defaultVersionId = policy.getDefaultVersionId();
        Integer attachmentCount = policy.getAttachmentCount();
        Integer permissionsBoundaryUsageCount = policy.getPermissionsBoundaryUsageCount();
        Boolean isAttachable = policy.getIsAttachable();
        String description = policy.getDescription();
        Date createDate = policy.getCreateDate();
        Date updateDate = policy.getUpdateDate();
        
        Long pUid = AWSDBUtils.addPolicyDO(aws_auth_id, policyName, policyId, arn, path, defaultVersionId, attachmentCount, permissionsBoundaryUsageCount, isAttachable, description, createDate, updateDate);
        
        // Stored versions are deleted before the embedded list is written, so the version table
        // mirrors this page's data for the policy.
        AWSDBUtils.deleteDetailsFromDB(pUid, "AWS_IAM_POLICIE_UID", "CIEM_AWS_IAM_POLICY_VERSION_LIST");
        
        List<PolicyVersion> policyVersionList = policy.getPolicyVersionList();
        AWSDBUtils.addPolicyVersionListDO(pUid, policyVersionList);
	}
	/**
	 * The client is chosen by authId, but getAllAWSPolicies writes the rows under the scanner's
	 * aws_auth_id field.
	 */
	public void syncPolicies(Long authId) throws Exception
	{
		AmazonIdentityManagement amazonIdentityManagement = AWSClientManager.getIAMClient(authId);
		getAllAWSPolicies(amazonIdentityManagement);
	}
}
