/* Stand-in for the host's sign-in: the credential of the user signed in on this thread, or the system
   user outside a signed-in request (scheduler threads). */
package com.adventnet.authentication.util;

public class AuthUtil {
    private static final Credential SYSTEM = new Credential("System", null);
    private static final ThreadLocal<Credential> CURRENT = new ThreadLocal<>();

    public static Credential getUserCredential() {
        Credential credential = CURRENT.get();
        return credential != null ? credential : SYSTEM;
    }

    /** Signs the current thread in; null signs it out. */
    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(credential);
        }
    }
}
