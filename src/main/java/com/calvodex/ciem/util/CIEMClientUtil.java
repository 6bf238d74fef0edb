/*
 * Lazily creates one shared instance whose constructor fetches the Persistence bean through
 * CIEMLookupUtil and keeps it in a static field.
 */
package com.calvodex.ciem.util;

import com.adventnet.persistence.Persistence;

import java.util.logging.Logger;

public class CIEMClientUtil {
	public static CIEMClientUtil inst = null;

	private static Logger logger = Logger.getLogger(CIEMClientUtil.class.getName());

    public static Persistence persistence = null;

    public CIEMClientUtil() throws Exception {
        // Each construction overwrites the static field, and a lookup failure propagates out of
        // getInstance.
        persistence = CIEMLookupUtil.getPersistence();
    }

	public static CIEMClientUtil getInstance() throws Exception {
		if (inst == null) {
			inst = new CIEMClientUtil();
		}
		return inst;
	}

}
