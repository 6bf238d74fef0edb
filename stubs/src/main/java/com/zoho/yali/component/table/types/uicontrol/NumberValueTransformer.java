/* Stand-in for the host table framework's number cell renderer. */
package com.zoho.yali.component.table.types.uicontrol;

import com.zoho.yali.component.table.types.ColumnTransformerContext;
import com.zoho.yali.core.types.TypeDefinition;
import com.zoho.yali.core.types.uicontrol.TypeValueTransformationException;

import java.text.NumberFormat;

public class NumberValueTransformer {
    public NumberValueTransformer(TypeDefinition type) {
    }

    public void renderForCell(ColumnTransformerContext ctx) throws TypeValueTransformationException {
        Object value = ctx.actualValue();
        if (value != null && !(value instanceof Number)) {
            throw new TypeValueTransformationException("Not a number: " + value);
        }
        ctx.setTransformedValue(value == null ? "" : NumberFormat.getInstance().format(value));
    }
}
