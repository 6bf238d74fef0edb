/*
 * Narrows a table's data source to chosen rows. When the view carries an entity_id parameter, an
 * IN condition on the view's UID column is ANDed into the data source context, which is then
 * returned.
 */
package com.calvodex.ciem.table;

import com.zoho.yali.config.UicontrolConfig;
import com.zoho.yali.core.ds.twodimensional.Condition;
import com.zoho.yali.core.ds.twodimensional.TwoDContext;
import com.zoho.yali.core.view.DSContext;
import com.zoho.yali.core.view.DSContextException;
import com.zoho.yali.core.view.ViewContext;
import com.zoho.yali.core.view.uicontrol.chain.YaliChainableController;

public class DynamicTableRender extends YaliChainableController
{
    public DynamicTableRender(UicontrolConfig uiControlConfig)
    {
        super(uiControlConfig);
    }

    public DSContext getCustomisedDSContext(ViewContext viewCtx, DSContext dsContext) throws DSContextException {
        if(viewCtx.viewParameters().hasKey("entity_id"))
        {
            // The column name comes from the view name, so a view named "iam_user" filters on
            // "IAM_USER.UID"; the upper-cased view name has to match the table name.
            String fieldnameInput = viewCtx.viewName().toUpperCase()+".UID";
            Long[] entity_id = viewCtx.viewParameters().getAsLongArray("entity_id");
            Condition<Object> entityIDCondition = Condition.builder().fieldName(fieldnameInput).comparatorName("IN").value(entity_id).build();
            // The passed context must be a TwoDContext for this cast; it is changed in place and
            // the same object is returned.
            TwoDContext context = (TwoDContext) dsContext;
            context.addOrAppendCondition(entityIDCondition, Condition.Operator.AND);
        }
        return dsContext;
    }
}
