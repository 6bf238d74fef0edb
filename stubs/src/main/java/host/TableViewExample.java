/* Example that plays the host's table views, which call the module's table callbacks: it renders cells
   with NumberTransformer and DateTransformer, narrows a view with DynamicTableRender and fills query
   template variables with TempHandler, and prints what each gives. The RISK cells are those of the first
   user, group and role of the first account synced into the database (see the README's onboarding). */
package host;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.ciem.table.DateTransformer;
import com.calvodex.ciem.table.DynamicTableRender;
import com.calvodex.ciem.table.NumberTransformer;
import com.calvodex.ciem.table.TempHandler;
import com.zoho.yali.component.table.types.ColumnTransformerContext;
import com.zoho.yali.core.ds.twodimensional.TwoDContext;
import com.zoho.yali.core.view.ViewContext;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TableViewExample {
    private static final ViewContext USERS_VIEW = new ViewContext("ciem_aws_iam_user", new HashMap<>());

    /**
     * otherFields holds alternating column names and values, so an odd count throws
     * ArrayIndexOutOfBoundsException; each cell is rendered under the riskMenu key of the user
     * view.
     */
    private static Object number(String field, Object value, Object... otherFields) throws Exception {
        Map<String, Object> row = new HashMap<>();
        row.put(field, value);
        for (int i = 0; i < otherFields.length; i += 2) {
            row.put((String) otherFields[i], otherFields[i + 1]);
        }
        ColumnTransformerContext cell = new ColumnTransformerContext(field, row, "riskMenu", USERS_VIEW);
        new NumberTransformer(null).renderForCell(cell);
        return cell.getTransformedValue();
    }

    private static void print(String callback, String input, Object output) {
        System.out.println(callback + " | " + input + " -> " + output);
    }

    public static void main(String[] args) throws Exception {
        for (Integer percentage : new Integer[]{1, 2, 4, 7, null}) {
            print("NumberTransformer", "CIEM_AWS_RISK_ACTIVE.PERCENTAGE=" + percentage, number("CIEM_AWS_RISK_ACTIVE.PERCENTAGE", percentage));
        }
        for (String table : new String[]{"CIEM_AWS_IAM_USER", "CIEM_AWS_IAM_GROUP", "CIEM_AWS_IAM_ROLE"}) {
            Row entity = DataAccess.get(table, new Criteria(Column.getColumn(table, "AWS_AUTH_UID"), 1L, 0)).getFirstRow(table);
            if (entity == null) {
                print("NumberTransformer", table + ".RISK", "no synced account: onboard one first");
                continue;
            }
            print("NumberTransformer", table + ".RISK of UID " + entity.get("UID"), number(table + ".RISK", null, table + ".AWS_AUTH_UID", entity.get("AWS_AUTH_UID"),
                    table + ".UID", entity.get("UID"), table + ".ISSYNC", entity.get("ISSYNC")));
        }
        for (String enabled : new String[]{"true", "FALSE", null}) {
            print("NumberTransformer", "CIEM_AWS_IAM_CREDENTIAL_REPORT.password_enabled=" + enabled, number("CIEM_AWS_IAM_CREDENTIAL_REPORT.password_enabled", enabled));
        }
        for (Boolean mfa : new Boolean[]{true, false, null}) {
            print("NumberTransformer", "CIEM_AWS_IAM_CREDENTIAL_REPORT.mfa_active=" + mfa, number("CIEM_AWS_IAM_CREDENTIAL_REPORT.mfa_active", mfa));
        }
        Timestamp time = Timestamp.valueOf("2026-03-14 15:09:26");
        print("NumberTransformer", "CIEM_AWS_RISK_RESOLVED.RESOLVED_TIME=" + time, number("CIEM_AWS_RISK_RESOLVED.RESOLVED_TIME", time));
        print("NumberTransformer", "CIEM_AWS_RISK_RESOLVED.RESOLVED_TIME=null, REVERTED_TIME=" + time,
                number("CIEM_AWS_RISK_RESOLVED.RESOLVED_TIME", null, "CIEM_AWS_RISK_RESOLVED.REVERTED_TIME", time));
        for (Timestamp used : new Timestamp[]{time, new Timestamp(0)}) {
            print("NumberTransformer", "CIEM_AWS_IAM_ROLE.LAST_ACTIVITY_TIME=" + used, number("CIEM_AWS_IAM_ROLE.LAST_ACTIVITY_TIME", used));
        }
        print("NumberTransformer", "CIEM_AWS_IAM_USER.SERVICES_COUNT=12345", number("CIEM_AWS_IAM_USER.SERVICES_COUNT", 12345));

        for (Long millis : new Long[]{0L, -1L, time.getTime()}) {
            Map<String, Object> row = new HashMap<>();
            row.put("CIEM_AWS_IAM_CREDENTIAL_REPORT.password_last_used", millis);
            ColumnTransformerContext cell = new ColumnTransformerContext("CIEM_AWS_IAM_CREDENTIAL_REPORT.password_last_used", row, null, USERS_VIEW);
            new DateTransformer(null).renderForCell(cell);
            print("DateTransformer", "CIEM_AWS_IAM_CREDENTIAL_REPORT.password_last_used=" + millis, cell.getTransformedValue());
        }

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("authid", new BigDecimal(1));
        parameters.put("entity_id", new Long[]{2L, 3L});
        for (ViewContext view : new ViewContext[]{new ViewContext("ciem_aws_iam_user", parameters), USERS_VIEW}) {
            TwoDContext context = new TwoDContext();
            new DynamicTableRender(null).getCustomisedDSContext(view, context);
            // The second view has no parameters, so its list prints empty and shows the rendering
            // with nothing to narrow by.
            print("DynamicTableRender", "view " + view.viewName() + " with " + parameters.keySet().stream().filter(view.viewParameters()::hasKey).toList(),
                    "conditions [" + context + "]");
        }
        TempHandler templates = new TempHandler();
        for (String variable : new String[]{"authid", "entity_id", "accountname"}) {
            Object value = templates.getVariableValue(variable, new ViewContext("ciem_aws_iam_user", parameters));
            print("TempHandler", variable, value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
    }
}
