/*
 * Lists the kinds of IAM entity and finds one by ordinal; for example, 3 gives Role.
 */
package com.calvodex.ciem.aws.constants.enums;

import java.util.HashMap;

public enum EntityType {
	
	User,
	Group,
	LocalPolicy,
	Role,
	AWSManagedPolicy;
	
	private static HashMap<Integer, EntityType> map = new HashMap<Integer, EntityType>();
	
	static{
		for(EntityType type : EntityType.values()){
			map.put(type.ordinal(), type);
		}
	}
	
	/**
	 * Returns null for any number outside 0 to 4.
	 */
	public static EntityType getEntityType(Integer no){
		return map.get(no);
	}

}
