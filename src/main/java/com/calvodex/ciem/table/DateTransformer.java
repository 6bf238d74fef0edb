/*
 * Renders date cells in a table, catching empty or marker values before handing the rest to the
 * inherited date formatting.
 */
package com.calvodex.ciem.table;

import com.zoho.yali.component.table.types.ColumnTransformerContext;
import com.zoho.yali.component.table.types.uicontrol.DateValueTransformer;
import com.zoho.yali.core.types.TypeDefinition;
import com.zoho.yali.core.types.uicontrol.TypeValueTransformationException;

public class DateTransformer extends DateValueTransformer {
    public DateTransformer(TypeDefinition typeDef) {
        super(typeDef);
    }

    @Override
    public void renderForCell(ColumnTransformerContext ctx) throws TypeValueTransformationException
    {
        Long val = (Long) ctx.actualValue();
        // A null, 0 or -1 value shows "N/A" and returns early, so the parent never formats it as a
        // date.
        if(val == null || val == 0 || val == -1)
        {
            ctx.setTransformedValue("N/A");
            return;
        }
        super.renderForCell(ctx);
    }

}
