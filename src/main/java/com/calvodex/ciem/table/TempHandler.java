package com.calvodex.ciem.table;

import com.zoho.yali.core.ds.querytemplate.TemplateHandler;
import com.zoho.yali.core.view.ViewContext;

import java.math.BigDecimal;
import java.util.logging.Logger;

public class TempHandler implements TemplateHandler {
    private static Logger logger = Logger.getLogger(TempHandler.class.getName());

    @Override
    public Object getVariableValue(String templateName, ViewContext viewContext) {
        if (templateName.equals("authid")) {
            BigDecimal authid = viewContext.viewParameters().getAsBigDecimal("authid");
            return authid;
        }else if (templateName.equals("entity_id")) {
            Long [] entity_id = viewContext.viewParameters().getAsLongArray("entity_id");
            return entity_id;
        }
        return null;
    }
}
