/*
 * Wraps an SDK UserDetail as an IamEntity. getDetails stores the creation date as text. It then
 * passes the user's group names and attached managed policy names, gathered by getLinkedEntities,
 * to GeneralUtils.addLinksDetails.
 */
package com.calvodex.ciem.aws.entities;

import com.amazonaws.services.identitymanagement.model.AttachedPolicy;
import com.amazonaws.services.identitymanagement.model.UserDetail;
import com.calvodex.ciem.aws.constants.enums.DetailsKeys;
import com.calvodex.ciem.aws.constants.enums.EntityLinkType;
import com.calvodex.ciem.aws.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements IamEntity {
	
	UserDetail user;
	
	public User(UserDetail user){
		this.user = user;
	}
	
	@Override
	public String getARN(){
		return user.getArn();
	}

	@Override
	public String getName(){
		return user.getUserName();
	}

	@Override
	public String getId(){
		return user.getUserId();
	}

	@Override
	public String getPath(){
		return user.getPath();
	}
	
	@Override
	public JSONObject getDetails() {
		try {
			JSONObject details = new JSONObject();
			
			// A null creation date makes toString throw NullPointerException, which the
			// JSONException handler does not catch.
			details.put(DetailsKeys.getDetailTypes(DetailsKeys.CreatedTime),user.getCreateDate().toString());
			
			GeneralUtils.addLinksDetails(details,getLinkedEntities());

			return details;
			
		} catch (JSONException e) {
			// Unlike Group and Role, this failure returns an empty object without logging.
			return new JSONObject();
		}
	}
	
	@Override
	public HashMap<EntityLinkType,ArrayList<String>> getLinkedEntities(){
		HashMap<EntityLinkType,ArrayList<String>> map = new HashMap<>();
		
		// Both keys are added before looping, so a user with no groups still yields an empty
		// GroupMember list.
		map.put(EntityLinkType.GroupMember, new ArrayList<>());
		// Group names are copied as given, so duplicates stay and order follows the SDK list.
		for(String groupName : user.getGroupList()){
			map.get(EntityLinkType.GroupMember).add(groupName);
		}

		map.put(EntityLinkType.ManagedPolicy, new ArrayList<>());
		for(AttachedPolicy policy : user.getAttachedManagedPolicies()){
			map.get(EntityLinkType.ManagedPolicy).add(policy.getPolicyName());
		}
		
		return map;
	}
	
	@Override
	public boolean islinked(){
		return true;
	}
}
