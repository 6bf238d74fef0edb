/*
 * Supplies query template variables from the current view's parameters: "authid" yields a
 * BigDecimal, "entity_id" yields a Long array, and any other name yields null.
 */
package com.calvodex.ciem.table;

import com.zoho.yali.core.ds.querytemplate.TemplateHandler;
import com.zoho.yali.core.view.ViewContext;

import java.util.logging.Logger;

public class TempHandler implements TemplateHandler {
    private static Logger logger = Logger.getLogger(TempHandler.class.getName());

    @Override
    public Object getVariableValue(String templateName, ViewContext viewContext) {
        if (templateName.equals("authid")) {
            return viewContext.viewParameters().getAsBigDecimal("authid");
        }else if (templateName.equals("entity_id")) {
            return viewContext.viewParameters().getAsLongArray("entity_id");
        }
        return null;
    }
}
