/*
 * Turns raw column values into display values for several risk and IAM tables, choosing a branch
 * by the exact qualified field name. Some branches produce a plain string. The risk branches
 * produce a map with a VALUE label, plus an icon path or a menu item model for the cell renderer.
 * User, group and role risk fields share processRiskField, which reads other columns of the same
 * row and asks DBUtils for the image of the active risk. Any field not matched falls through to
 * the inherited number formatting.
 */
package com.calvodex.ciem.table;

import com.calvodex.ciem.util.DBUtils;
import com.zoho.yali.component.table.types.ColumnTransformerContext;
import com.zoho.yali.component.table.types.uicontrol.NumberValueTransformer;
import com.zoho.yali.core.menuitem.MenuItemModel;
import com.zoho.yali.core.menuitem.MenuItemUtil;
import com.zoho.yali.core.types.TypeDefinition;
import com.zoho.yali.core.types.uicontrol.TypeValueTransformationException;
import com.zoho.yali.core.view.ViewContext;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class NumberTransformer extends NumberValueTransformer{
    public NumberTransformer(TypeDefinition typeDef) {
        super(typeDef);
    }

    @Override
    public void renderForCell(ColumnTransformerContext ctx) throws TypeValueTransformationException
    {

        // The integer maps to a severity label and icon: null gives No Impact, 1 Low, 2 Medium,
        // and 3 to 5 High. Any other number, including 0, negatives or 6 and above, gives
        // Critical.
        if (ctx.fieldName().equals("CIEM_AWS_RISK_ACTIVE.PERCENTAGE"))
        {
            Map<String,Object> transValue = new HashMap<String,Object>();
            Integer val = (Integer) ctx.actualValue();
            if(val == null)
            {
                transValue.put( "VALUE", "No Impact" );
                transValue.put( "PREFIX_ICON", "/themes/passtrix/images/svg/risk-zero.png" );
            }
            else if(val ==1 )
            {
                transValue.put( "VALUE", "Low" );
                transValue.put( "PREFIX_ICON", "/themes/passtrix/images/svg/risk-low.png" );
            }
            else if(val ==2 )
            {
                transValue.put( "VALUE", "Medium" );
                transValue.put( "PREFIX_ICON", "/themes/passtrix/images/svg/risk-medium.png" );
            }
            else if(val ==3 || val ==4 || val ==5 )
            {
                transValue.put( "VALUE", "High" );
                transValue.put( "PREFIX_ICON", "/themes/passtrix/images/svg/risk-high.png" );
            }
            else
            {
                transValue.put( "VALUE", "Critical" );
                transValue.put( "PREFIX_ICON", "/themes/passtrix/images/svg/risk-critical.png" );
            }
            ctx.setTransformedValue(transValue);
        }
        else if (ctx.fieldName().equals("CIEM_AWS_IAM_USER.RISK"))
        {
            processRiskField(ctx, "USER");
        }
        else if (ctx.fieldName().equals("CIEM_AWS_IAM_GROUP.RISK"))
        {
            processRiskField(ctx, "GROUP");
        }
        else if (ctx.fieldName().equals("CIEM_AWS_IAM_ROLE.RISK"))
        {
            processRiskField(ctx, "ROLE");
        }
        else if (ctx.fieldName().equals("CIEM_AWS_IAM_CREDENTIAL_REPORT.password_enabled"))
        {
            // The value arrives as text, so only the exact string "true" gives Enabled; any other
            // non-null text, such as "TRUE" or "false", gives Disabled.
            String val = (String) ctx.actualValue();
            if(val == null)
                ctx.setTransformedValue("N/A");
            else
                ctx.setTransformedValue(val.equals("true") ? "Enabled" : "Disabled");
        }
        else if (ctx.fieldName().equals("CIEM_AWS_RISK_RESOLVED.RESOLVED_TIME"))
        {
            Timestamp val =  (Timestamp) ctx.actualValue();
            if( val == null)
            {
                // With no resolved time, the cell shows the reverted time from the same row
                // instead, in the same 12-hour pattern with an AM/PM marker.
                Timestamp reverted_time = (Timestamp) ctx.valueOf("CIEM_AWS_RISK_RESOLVED.REVERTED_TIME");
                ctx.setTransformedValue(new SimpleDateFormat("MMM d, yyyy hh:mm a").format(reverted_time));
            }
            else
                ctx.setTransformedValue(new SimpleDateFormat("MMM d, yyyy hh:mm a").format(val));

        }
        else if (ctx.fieldName().equals("CIEM_AWS_IAM_ROLE.LAST_ACTIVITY_TIME"))
        {
            Timestamp val =  (Timestamp) ctx.actualValue();
            // A Timestamp 1 ms after the epoch is the lower bound. A null value, or any time
            // earlier than that bound such as 0, shows N/A, and only later times are formatted.
            Timestamp newTime = new Timestamp(1);
            if( val == null || newTime.compareTo(val) >0)
            {
                ctx.setTransformedValue("N/A");
            }
            else
                ctx.setTransformedValue(new SimpleDateFormat("MMM d, yyyy hh:mm a").format(val));
        }
        else if (ctx.fieldName().equals("CIEM_AWS_IAM_CREDENTIAL_REPORT.mfa_active"))
        {
            // Unlike password_enabled, this column holds a Boolean, so no string comparison is
            // needed.
            Boolean val = (Boolean) ctx.actualValue();
            if(val == null)
                ctx.setTransformedValue("N/A");
            else
                ctx.setTransformedValue(val ? "Enabled" : "Disabled");
        }
        else
            super.renderForCell(ctx);
    }

    /**
     * Builds the map for a user, group or role risk cell. The type picks the table, so "ROLE"
     * reads CIEM_AWS_IAM_ROLE.AWS_AUTH_UID, UID and ISSYNC from the same row.
     */
    private void  processRiskField(ColumnTransformerContext ctx, String type)
    {
        Map<String,Object> transValue = new HashMap<String,Object>();
        // The menu item model is attached only when the column config names one; otherwise the map
        // carries at most VALUE.
        String menuItemId = ctx.columnConfig().menuItem();
        if(menuItemId != null)
        {
            ViewContext viewCtx = ctx.viewContext();
            MenuItemModel menuItemModel = MenuItemUtil.getMenuItemModel(viewCtx,menuItemId);
            transValue.put("menu-item",menuItemModel);
        }
        Long awsAuthID = (Long)ctx.valueOf("CIEM_AWS_IAM_"+type+".AWS_AUTH_UID");
        Long entityUID = (Long)ctx.valueOf("CIEM_AWS_IAM_"+type+".UID");
        // ISSYNC must be non-null here, because it is unboxed to a primitive boolean.
        boolean isSync = (boolean)ctx.valueOf("CIEM_AWS_IAM_"+type+".ISSYNC");
        String value=null;
        try
        {
            // A synced entity gets its active risk image from the database, while an unsynced one
            // gets the fixed marker "DELETE" with no lookup. Any failure from the lookup is
            // rethrown unchecked, which aborts rendering of the cell.
            value = isSync? DBUtils.getActiveRiskImage(awsAuthID,entityUID,type) : "DELETE";
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
        // A null lookup result leaves VALUE out, so the map may hold only the menu item, or
        // nothing.
        if(value !=null)
            transValue.put("VALUE", value);
        ctx.setTransformedValue(transValue);
    }

}
