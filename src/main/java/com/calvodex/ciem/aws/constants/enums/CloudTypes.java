/*
 * Lists the two cloud kinds and converts them to and from ordinal numbers and lowercase names.
 */
package com.calvodex.ciem.aws.constants.enums;

import java.util.HashMap;

public enum CloudTypes {

	aws,
	azure;
	
	/**
	 * Keyed by ordinal, so 0 gives aws and 1 gives azure; the static block fills it once.
	 */
	static HashMap<Integer,CloudTypes> map = new HashMap<Integer,CloudTypes>();
	
	static{
		for( CloudTypes type : CloudTypes.values()){
			map.put(type.ordinal(), type);
		}
	}
	
	public static CloudTypes getCloudTypes(Integer value){
		return map.get(value);
	}
	
	public static CloudTypes getCloudTypes(String type){
		// Matching ignores case, so "AWS" returns aws; other text returns null, and a null
		// argument throws NullPointerException.
		if(type.equalsIgnoreCase("aws"))
			return aws;
		else if(type.equalsIgnoreCase("azure"))
			return azure;
		else
			return null;
	}
	
	public static String getCloudTypes(CloudTypes type){
		if( type == aws ) 
			return "aws";
		else if(type == azure)
			return "azure";
		else 
			return null;
		
	}
}
