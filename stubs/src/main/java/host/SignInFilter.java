/* Stand-in for the host product's sign-in: every web request is signed in as the admin (session
   attribute LOGINUSER_ID and the AuthUtil credential of the request's thread). */
package host;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.authentication.util.Credential;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import java.io.IOException;

public class SignInFilter implements Filter {
    static final Long ADMIN_ID = 1L;
    private static final Credential ADMIN = new Credential("admin", ADMIN_ID);

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        httpRequest.getSession().setAttribute("LOGINUSER_ID", ADMIN_ID);
        AuthUtil.setUserCredential(ADMIN);
        HostAccess.CURRENT_REQUEST.set(httpRequest);
        // Clearing both in finally keeps a pooled thread from carrying the admin credential or
        // request into its next request.
        try {
            chain.doFilter(request, response);
        } finally {
            AuthUtil.setUserCredential(null);
            HostAccess.CURRENT_REQUEST.remove();
        }
    }

    @Override
    public void destroy() {
    }
}
