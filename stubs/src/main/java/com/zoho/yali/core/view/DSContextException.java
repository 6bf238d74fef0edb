/* Stand-in for the host table framework's data source context failure. */
package com.zoho.yali.core.view;

public class DSContextException extends Exception {
    public DSContextException(String message) {
        super(message);
    }
}
