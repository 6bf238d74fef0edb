/*
 * Wraps an AWS SDK GroupDetail as an IamEntity, and its getters pass values straight through from
 * it. getDetails builds a JSON object holding the creation date. It then takes the attached
 * managed policy names and inline policy names from getLinkedEntities and passes both, with the
 * object, to GeneralUtils.addLinksDetails.
 */
package com.calvodex.ciem.aws.entities;

import com.amazonaws.services.identitymanagement.model.AttachedPolicy;
import com.amazonaws.services.identitymanagement.model.GroupDetail;
import com.amazonaws.services.identitymanagement.model.PolicyDetail;
import com.calvodex.ciem.aws.constants.enums.DetailsKeys;
import com.calvodex.ciem.aws.constants.enums.EntityLinkType;
import com.calvodex.ciem.aws.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Group implements IamEntity{

	/**
	 * Every method reads this SDK record, so it must be non-null before any call.
	 */
	GroupDetail group;
	
	public Group(GroupDetail group){
		this.group = group;
		
	}

	@Override
	public String getARN() {
		return group.getArn();
	}
	
	@Override
	public String getName() {
		return group.getGroupName();
	}

	@Override
	public String getId() {
		return group.getGroupId();
	}

	@Override
	public String getPath() {
		return group.getPath();
	}

	@Override
	public JSONObject getDetails() {
		try {
			JSONObject details = new JSONObject();
			// The Date is put as an object here, whereas Role and User put its toString text.
			details.put(DetailsKeys.getDetailTypes(DetailsKeys.CreatedTime), group.getCreateDate());
			GeneralUtils.addLinksDetails(details,getLinkedEntities());
			return details;
		} catch (JSONException ex) {
			// A JSONException is logged and an empty object is returned, so callers never get
			// null.
			Logger.getLogger(Group.class.getName()).log(Level.SEVERE, null, ex);
			return new JSONObject();
		}
	}

	@Override
	public boolean islinked() {
		return true;
	}

	@Override
	public HashMap<EntityLinkType, ArrayList<String>> getLinkedEntities() {
		HashMap<EntityLinkType, ArrayList<String>> map = new HashMap<>();
		// Each list is put before its loop, so both keys exist with empty lists when the group has
		// no policies.
		map.put(EntityLinkType.ManagedPolicy, new ArrayList<>());
		for(AttachedPolicy policy : group.getAttachedManagedPolicies()){
			map.get(EntityLinkType.ManagedPolicy).add(policy.getPolicyName());
		}
		
		map.put(EntityLinkType.groupPolicyList, new ArrayList<>());
		for(PolicyDetail groupPolicy : group.getGroupPolicyList()){
			map.get(EntityLinkType.groupPolicyList).add(groupPolicy.getPolicyName());
		}
		
		return map;
	}
}
