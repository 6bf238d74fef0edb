package com.calvodex.ciem.aws.constants.enums;

import java.util.HashMap;

public enum EntityLinkType {
	
	//User
	GroupMember,
	ManagedPolicy, //Common for all
	groupPolicyList,  //Group inline policy
	
	//Role
	InstanceProfile,
	RolePolicy;	//Role Inline Policy

	/**
	 * Keyed by ordinal, so new link types must be appended to keep existing numbers stable.
	 */
	private static HashMap<Integer, EntityLinkType> map = new HashMap<Integer, EntityLinkType>();
	
	static{
		for(EntityLinkType type : EntityLinkType.values()){
			map.put(type.ordinal(), type);
		}
	}
	
	public static EntityLinkType getEntityLinkType(Integer no){
		return map.get(no);
	}
}
