/*
 * Declares the common view of an IAM entity: identity fields, a JSON details object, whether it
 * has links, and linked entity names grouped by link type.
 */
package com.calvodex.ciem.aws.entities;

import com.calvodex.ciem.aws.constants.enums.EntityLinkType;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public interface IamEntity {

	public String getARN();
	
	public String getName();
	
	public String getId();
	
	public String getPath();
	
	public JSONObject getDetails();
	
	public boolean islinked();
	
	public HashMap<EntityLinkType,ArrayList<String>> getLinkedEntities();
}
