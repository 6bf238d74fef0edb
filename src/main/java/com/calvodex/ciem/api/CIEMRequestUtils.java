/*
 * Extracts resource names from an endpoint path that has already been split into segments.
 */
package com.calvodex.ciem.api;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CIEMRequestUtils {

    private static Logger logger = Logger.getLogger(CIEMRequestUtils.class.getName());

    /**
     * Returns the segment at index, or null when the array is too short, e.g. an array of length 3
     * with index 3.
     */
    public static String grepSubResource(String[] endPointPath, int index) {
        if (endPointPath.length >= index + 1) {
            return endPointPath[index];
        }
        return null;
    }

    /**
     * Fewer than three segments is a bad request. Exactly three defers to the requestType
     * parameter. Otherwise segment 3 names the resource.
     */
    public static String grepResource(HttpServletRequest request, String[] endPointPath) throws Exception {
        if (endPointPath.length < 3) {
            return "bad_request";
        }
        if (endPointPath.length == 3) {
            String reqType = request.getParameter("requestType");
            if (reqType != null && !("".equals(reqType))) {
                return reqType;
            }
            return "invalid_endpoint";
        }
        return endPointPath[3];
    }
}
