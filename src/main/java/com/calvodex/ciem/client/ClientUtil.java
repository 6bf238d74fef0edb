/*
 * Servlet helpers: two screens for harmful parameter text, regex helpers, a JSON reply writer, and
 * readers of login details from the request, session and cookies. Both isNotWhiteListed and
 * isBlackListed return true for a suspect value, and the filter combines them.
 */
package com.calvodex.ciem.client;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class ClientUtil {

	private static Logger log = Logger.getLogger(ClientUtil.class.getName());
	/**
	 * Every literal in the pattern is lowercase, which is why isBlackListed lowercases its input.
	 * The pattern is searched with find, so a match anywhere in the value counts.
	 */
	public static final String XSSPATTERN_STRING = "(?:\\b(?:(?:type\\b\\W*?\\b(?:text\\b\\W*?\\b(?:j(?:ava)"
			+ "?|ecma|vb)|application\\b\\W*?\\bx-(?:java|vb))script|c(?:opyparentfolder|reatetextrange)|get(?:"
			+ "special|parent)folder)\\b|on(?:(?:mo(?:use(?:o(?:ver|ut)|down|move|up)|ve)|key(?:press|down|up)|c"
			+ "(?:hange|lick)|s(?:elec|ubmi)t|(?:un)?load|dragdrop|resize|focus|blur)\\b\\W*?=|abort\\b)|(?:l(?"
			+ ":owsrc\\b\\W*?\\b(?:(?:java|vb)script|shell)|ivescript)|(?:href|url)\\b\\W*?\\b(?:(?:java|vb)scrip"
			+ "t|shell)|background-image|mocha):|(s|d|u)(?:(?:tyle\\b\\W*=.*\\bexpression\\b\\W*|ettimeout\\b\\W*"
			+ "?)\\(|(rc|ata|rl)\\b\\W*?\\b(?:(?:java|vb)script|shell|http|https):)|a(?:ctivexobject\\b|lert\\b\\W*"
			+ "?\\())|<(?:(?:body\\b.*?\\b(?:backgroun|onloa)d|input\\b.*?\\btype\\b\\W*?\\bimage|script)\\b|!\\[cd"
			+ "ata\\[)|(?:\\.(?:(?:execscrip|addimpor)t|(?:fromcharcod|cooki)e|innerhtml)|\\@import)\\b)";
	
	/**
	 * With validateInput the whole string must be digits: "123" matches, while "12a" and "" do
	 * not.
	 */
	public static final String NUM_ONLY = "[0-9]+";

	public static boolean isNotWhiteListed(String unSafe) {
		try {
			// Escaping & first matters because Jsoup's output escapes it: "a & b" becomes "a &amp;
			// b" on both sides and passes, while "<script>x</script>" cleans to "" and is flagged.
			unSafe = unSafe.replaceAll("&", "&amp;");
			unSafe = unSafe.replaceAll("[^\\p{Print}]", ""); // remove non-printable and non ASCII characters
			unSafe = removeDuplicateWhitespace(unSafe).trim();
			String safe = Jsoup.clean(unSafe, Safelist.simpleText());
			if (!safe.equals(unSafe)) {
				return true;
			}
			return false;
		} catch (Exception e) {
			log.log(Level.INFO, e.getMessage());
			// Any failure, such as a null input, counts as not whitelisted.
			return true;
		}
	}
	
	public static boolean isBlackListed(String unSafe) {
        try {
            unSafe = unSafe.replaceAll("&", "&amp;");
            unSafe = unSafe.replaceAll("\"", "&quot;");
            // Blank input is never flagged.
            if (unSafe != null && !unSafe.trim().equals("") && validateInputFind(XSSPATTERN_STRING, unSafe.toLowerCase())) {
                return true;
            }
            return false;
        }catch (Exception e) {
            log.log(Level.INFO, e.getMessage());
            // Unlike isNotWhiteListed, an error here counts as not blacklisted.
            return false;
        }
	}

	/**
	 * Collapses each whitespace run to one space, so "a \t\n b" becomes "a b". The pattern is
	 * compiled on every call.
	 */
	public static String removeDuplicateWhitespace(CharSequence inputStr) {
		String patternStr = "\\s+";
		String replaceStr = " ";
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(inputStr);
		return matcher.replaceAll(replaceStr);
	}

	public static boolean validateInput(String patternStr, String inputString) {
		return Pattern.matches(patternStr, inputString);
	}

	/**
	 * Unlike validateInput, which needs the whole string to match, this succeeds on a match
	 * anywhere in the input.
	 */
	public static boolean validateInputFind(String patternStr, String inputString) {
		Pattern p = Pattern.compile(patternStr);
		Matcher m = p.matcher(inputString);
		return m.find();
	}

	/**
	 * Closing the writer commits the response. Write errors are logged at FINER, below the default
	 * INFO level, so they are normally not shown.
	 */
	public static void sendResponse(HttpServletResponse response, String outputData) {
		PrintWriter out = null;
		try {
			response.setContentType("application/json");
			out = response.getWriter();
			out.println(outputData);
			out.flush();
		} catch (Exception ex) {
			log.log(Level.FINER, "REST API(sendJsonResponse):: Exception Occured : ", ex);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				log.log(Level.INFO, "Error Occured!", e);
			}
		}
	}

	public static String getLoginNameFromSession(HttpServletRequest hreq) {
		// Falls back to the literal "admin" when the request has no authenticated principal.
		return  hreq.getUserPrincipal() != null ? hreq.getUserPrincipal().getName() : "admin";
	}

	public static Long getUserIdFromSession(HttpServletRequest hreq) {
		try
		{
			// getSession() creates a session if none exists. A non-Long attribute throws
			// ClassCastException, which the catch turns into null.
			HttpSession session = hreq.getSession();
			if (session == null || session.getAttribute("LOGINUSER_ID") == null)
			{
				return null;
			}
			else
			{
				return (Long) session.getAttribute("LOGINUSER_ID");
			}
		}
		catch (Exception ex)
		{
			log.log(Level.INFO, "Exception in getUserIdFromSession : ", ex.getMessage());
		}
		return null;
	}


	/**
	 * Only the presence of a cookie named ISMSPADMIN is checked, not its value.
	 */
	public static boolean isMSPAdminFromCookie(HttpServletRequest hreq) {
		Cookie[] cookies = hreq.getCookies();
		boolean isMSPAdminPresent = false;
		if (cookies != null) {
			for (Cookie c : cookies) {
				if ("ISMSPADMIN".equals(c.getName())) {
					isMSPAdminPresent = true;
					break;
				}
			}
		}
		return isMSPAdminPresent;
	}
}
