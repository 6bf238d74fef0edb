/*
 * Servlet filter that screens request parameters only for callers the connector reports as MSP
 * admins. For those callers it first stores the session's JSESSIONIDSSO attribute in a per-thread
 * slot, readable through sessionIDSSOFromCookie(). It then runs each parameter value not named by
 * getExcludedKeys through ClientUtil's whitelist and blacklist checks. A flagged value stops the
 * scan, and the request gets a JSON failure reply instead of reaching the chain. All other callers
 * pass straight through.
 */
package com.calvodex.ciem.client;

import com.adventnet.i18n.I18N;
import com.calvodex.ciem.pmp.PMPCIEMConnector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * <p>
 * Filter that rejects MSP admin requests whose parameters look harmful (XSS).
 * </p>
 */
public class CIEMClientFilter implements Filter {

    private static Logger logger = Logger.getLogger(CIEMClientFilter.class.getName());

    /**
     * Holds the value per request thread, so code running later on the same thread can read it
     * without the request object.
     */
    private static ThreadLocal<String> sessionIDSSOFromCookie = new ThreadLocal<>();

    public static String sessionIDSSOFromCookie() {
        return sessionIDSSOFromCookie.get();
    }

    /*
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig fc) throws ServletException {
    }


    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String url = ((HttpServletRequest) request).getRequestURI();

        HttpServletRequest httpReq = (HttpServletRequest) request;
        HttpServletResponse httpRes = (HttpServletResponse) response;

        boolean isMSPAdmin = false;
        try {
            // A failure while deciding admin status is rethrown unchecked, so the request fails
            // rather than skipping the checks.
            isMSPAdmin = PMPCIEMConnector.pmpciemaccess.isMSPAdmin(httpReq);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        if(httpReq != null && isMSPAdmin){
            if (url != null) {
                // Despite the name, the value comes from a session attribute, and getSession()
                // creates a session if none exists.
                String ssoFromCookie = (String) httpReq.getSession().getAttribute("JSESSIONIDSSO");
                sessionIDSSOFromCookie.set(ssoFromCookie);
            }
            boolean xssWhiteListError=false;
            boolean xssBlackListError=false;
            // The failure reply is built up front but is only sent when a value is flagged.
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("Status", "Failed");
                jobj.put("Message", I18N.getMsg("ciem.alert.harmful"));
                Map requestmap = request.getParameterMap();

                if (!requestmap.isEmpty()) {
                    ArrayList excludedKeys = getExcludedKeys();
                    Set s = requestmap.entrySet();
                    Iterator it = s.iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, String[]> entry = (Map.Entry) it.next();

                        String key = entry.getKey();
                        if (!excludedKeys.contains(key)) {
                            String[] value = entry.getValue();
                            // Both branches check values the same way. The flags keep the result
                            // of the last value checked, and the break leaves them set only when a
                            // value was flagged.
                            if (value.length > 1) {
                                for (int i = 0; i < value.length; i++) {
                                    xssWhiteListError = ClientUtil.isNotWhiteListed(value[i]);
                                    xssBlackListError =  ClientUtil.isBlackListed(value[i]);
                                    if (xssWhiteListError || xssBlackListError) {
                                        break;
                                    }
                                }
                                if (xssWhiteListError || xssBlackListError) {
                                    break;
                                }
                            } else {
                                xssWhiteListError = ClientUtil.isNotWhiteListed(value[0]);
                                xssBlackListError =  ClientUtil.isBlackListed(value[0]);
                                if (xssWhiteListError || xssBlackListError) {
                                    break;
                                }
                            }
                        }
                    }
                }

                // Both flags are false here when every checked value passed or there were no
                // parameters.
                if( !xssWhiteListError && !xssBlackListError ) {
                    chain.doFilter(request, response);
                }else {
                    ClientUtil.sendResponse(httpRes, jobj.toString());
                }
            } catch (Exception ex){
                // Any exception here, including one from later filters in the chain, is logged at
                // INFO and not rethrown.
                logger.log(Level.INFO, "Exception in doFilter : ",ex);
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * Returns a new empty list, so all parameters are checked unless a subclass overrides this
     * method.
     */
    public ArrayList getExcludedKeys() {
        ArrayList list = new ArrayList();
        return list;
    }

    @Override
    public void destroy() {
    }
}
