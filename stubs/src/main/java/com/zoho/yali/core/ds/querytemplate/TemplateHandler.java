/* Stand-in for the host table framework's query template variable source. */
package com.zoho.yali.core.ds.querytemplate;

import com.zoho.yali.core.view.ViewContext;

public interface TemplateHandler {
    Object getVariableValue(String templateName, ViewContext view);
}
