/* Stand-in for the host table framework's data source context of a view. */
package com.zoho.yali.core.view;

public interface DSContext {
}
