/*
 * Names the keys of an entity's JSON details and converts them between enum constants, string keys
 * and ordinal numbers. For every constant, the string-to-enum and enum-to-string methods undo each
 * other.
 */
package com.calvodex.ciem.aws.constants.enums;

import java.util.HashMap;

public enum DetailsKeys {

	CreatedTime,
	AsumedRolePolicyDocument,
	default_version_created_date,
	default_version_doc,
	default_version_ID,
	attachedCount;
	
	static HashMap<Integer,DetailsKeys> map = new HashMap<Integer,DetailsKeys>();
	
	static{
		for( DetailsKeys type : DetailsKeys.values()){
			map.put(type.ordinal(), type);
		}
	}
	
	//DB keys to Enum type
	public static DetailsKeys getDetailTypes(String key){
		// Matching ignores case, so "default_version_id" and "default_version_ID" both give
		// default_version_ID; unknown text gives null and a null key throws NullPointerException.
		if(key.equalsIgnoreCase("CreatedTime"))
			return CreatedTime;
		else if(key.equalsIgnoreCase("AsumedRolePolicyDocument"))
			return AsumedRolePolicyDocument;
		else if(key.equalsIgnoreCase("default_version_created_date"))
			return default_version_created_date;
		else if(key.equalsIgnoreCase("default_version_doc"))
			return default_version_doc;
		else if(key.equalsIgnoreCase("default_version_id"))
			return default_version_ID;
		else if(key.equalsIgnoreCase("attachedCount"))
			return attachedCount;
		else
			return null;
	}
	
	//Enum type to DB keys
	public static String getDetailTypes(DetailsKeys type){
		// Each returned string is the exact constant name, which the String overload accepts back.
		if( type == CreatedTime )
			return "CreatedTime";
		else if( type == AsumedRolePolicyDocument )
			return "AsumedRolePolicyDocument";
		else if( type == default_version_created_date )
			return "default_version_created_date";
		else if( type == default_version_doc )
			return "default_version_doc";
		else if( type == default_version_ID )
			return "default_version_ID";
		else if( type == attachedCount )
			return "attachedCount";
		else 
			return null;
		
	}
	
	/**
	 * Looks up by ordinal, so 5 gives attachedCount and any number outside 0 to 5 gives null.
	 */
	public static DetailsKeys getDetailType(Integer value){
		return map.get(value);
	}

}
