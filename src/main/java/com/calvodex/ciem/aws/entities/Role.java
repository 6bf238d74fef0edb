/*
 * Wraps an SDK RoleDetail as an IamEntity. getDetails records the creation date as text and the
 * URL-decoded assume-role policy document. It then gathers instance profile names, inline role
 * policy names and attached managed policy names through getLinkedEntities and passes them to
 * GeneralUtils.addLinksDetails.
 */
package com.calvodex.ciem.aws.entities;

import com.amazonaws.services.identitymanagement.model.AttachedPolicy;
import com.amazonaws.services.identitymanagement.model.InstanceProfile;
import com.amazonaws.services.identitymanagement.model.PolicyDetail;
import com.amazonaws.services.identitymanagement.model.RoleDetail;
import com.calvodex.ciem.aws.constants.enums.DetailsKeys;
import com.calvodex.ciem.aws.constants.enums.EntityLinkType;
import com.calvodex.ciem.aws.utils.GeneralUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Role implements IamEntity {

	RoleDetail role;
	
	public Role( RoleDetail role ){
		this.role = role;
	}
	
	@Override
	public String getARN() {
		return role.getArn();
	}

	@Override
	public String getName() {
		return role.getRoleName();
	}

	@Override
	public String getId() {
		return role.getRoleId();
	}

	@Override
	public String getPath() {
		return role.getPath();
	}

	@Override
	public JSONObject getDetails() {
		try {
			JSONObject obj = new JSONObject();
			// If the creation date is null, toString throws NullPointerException, which neither
			// catch clause handles, so it reaches the caller.
			obj.put(DetailsKeys.getDetailTypes(DetailsKeys.CreatedTime),role.getCreateDate().toString());
			// Decoding turns percent escapes such as %22 into characters before the document goes
			// into the JSON.
			obj.put(DetailsKeys.getDetailTypes(DetailsKeys.AsumedRolePolicyDocument),URLDecoder.decode(role.getAssumeRolePolicyDocument(), "UTF-8"));
			
			GeneralUtils.addLinksDetails(obj,getLinkedEntities());
			
			return obj;
		} catch (JSONException ex) {
			// Each caught failure is logged and falls through to the empty object returned below.
			Logger.getLogger(Role.class.getName()).log(Level.SEVERE, null, ex);
		} catch (UnsupportedEncodingException ex) {
			Logger.getLogger(Role.class.getName()).log(Level.SEVERE, null, ex);
		}
		return new JSONObject();
	}

	@Override
	public boolean islinked() {
		return true;
	}

	@Override
	public HashMap<EntityLinkType, ArrayList<String>> getLinkedEntities() {
		
		// Three keys are always present, each with a list that may be empty.
		HashMap<EntityLinkType,ArrayList<String>> map = new HashMap<>();
		
		// Putting the list before the loop lets the loop add to it with map.get without a null
		// check.
		map.put(EntityLinkType.InstanceProfile,new ArrayList<>());
		for(InstanceProfile profile : role.getInstanceProfileList())
		{
			map.get(EntityLinkType.InstanceProfile).add(profile.getInstanceProfileName());
		}
		
		map.put(EntityLinkType.RolePolicy,new ArrayList<>());
		for(PolicyDetail rolePolicy : role.getRolePolicyList())
		{
			map.get(EntityLinkType.RolePolicy).add(rolePolicy.getPolicyName());
		}
		
		map.put(EntityLinkType.ManagedPolicy, new ArrayList<>());
		for(AttachedPolicy policy : role.getAttachedManagedPolicies()){
			map.get(EntityLinkType.ManagedPolicy).add(policy.getPolicyName());
		}
		
		return map;
	}

}
