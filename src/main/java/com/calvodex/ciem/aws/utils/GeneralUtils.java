/*
 * Counts linked entities per link type into JSON.
 */
package com.calvodex.ciem.aws.utils;

import com.calvodex.ciem.aws.constants.enums.EntityLinkType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class GeneralUtils {
	
	private static Logger logger = Logger.getLogger(GeneralUtils.class.getName());
	
	/**
	 * Each key's toString() names a field that holds its list's size, so three ids give 3. A null
	 * list stops the loop and is only logged.
	 */
	public static void addLinksDetails(JSONObject details, HashMap<EntityLinkType, ArrayList<String>> map) {
		try {
			for (EntityLinkType type : map.keySet()) {
				details.put(type.toString(), map.get(type).size());
			}
		}catch(Exception e) {
			logger.log(Level.INFO, "Exception in adding link details", e.toString());
		}
	}

}
