/* Stand-in for the host table framework's date cell renderer: formats epoch milliseconds. */
package com.zoho.yali.component.table.types.uicontrol;

import com.zoho.yali.component.table.types.ColumnTransformerContext;
import com.zoho.yali.core.types.TypeDefinition;
import com.zoho.yali.core.types.uicontrol.TypeValueTransformationException;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateValueTransformer {
    public DateValueTransformer(TypeDefinition type) {
    }

    public void renderForCell(ColumnTransformerContext ctx) throws TypeValueTransformationException {
        Object value = ctx.actualValue();
        if (!(value instanceof Number)) {
            throw new TypeValueTransformationException("Not a date in milliseconds: " + value);
        }
        ctx.setTransformedValue(new SimpleDateFormat("MMM d, yyyy hh:mm a").format(new Date(((Number) value).longValue())));
    }
}
