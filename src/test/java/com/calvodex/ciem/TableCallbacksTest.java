/*
 * Calls the table-view callbacks NumberTransformer, DateTransformer, DynamicTableRender and
 * TempHandler directly, with contexts built here, and checks the values they produce. The cell
 * helper builds a ColumnTransformerContext for one row of view ciem_aws_iam_user holding the
 * rendered field plus any extra fields. The number helper renders such a cell and returns its
 * transformed value. Only the risk-cell test uses the database, resetting it and adding its own
 * account, user and risks.
 */
package com.calvodex.ciem;

import com.calvodex.ciem.aws.general.AWSDBUtils;
import com.calvodex.ciem.table.DateTransformer;
import com.calvodex.ciem.table.DynamicTableRender;
import com.calvodex.ciem.table.NumberTransformer;
import com.calvodex.ciem.table.TempHandler;
import com.zoho.yali.component.table.types.ColumnTransformerContext;
import com.zoho.yali.core.ds.twodimensional.TwoDContext;
import com.zoho.yali.core.view.ViewContext;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The callbacks the host's table views make, with contexts as a view builds them. */
class TableCallbacksTest {
    /**
     * A single view context with no variables, shared by every cell the helper builds.
     */
    private static final ViewContext VIEW = new ViewContext("ciem_aws_iam_user", new HashMap<>());

    /**
     * otherFields must be name and value pairs. An odd count throws ArrayIndexOutOfBoundsException
     * when the missing value is read.
     */
    private static ColumnTransformerContext cell(String field, Object value, Object... otherFields) {
        Map<String, Object> row = new HashMap<>();
        row.put(field, value);
        for (int i = 0; i < otherFields.length; i += 2) {
            row.put((String) otherFields[i], otherFields[i + 1]);
        }
        return new ColumnTransformerContext(field, row, null, VIEW);
    }

    /**
     * Rendering writes its result into the context, and the result is read back from that same
     * object.
     */
    private static Object number(ColumnTransformerContext cell) throws Exception {
        new NumberTransformer(null).renderForCell(cell);
        return cell.getTransformedValue();
    }

    @Test
    void numberTransformerRendersLevelsCredentialsAndTimes() throws Exception {
        // Percentages 1, 2, 4 and 7 are expected to map to Low, Medium, High and Critical, and
        // null to "No Impact". Each label sits under VALUE in a map.
        String[] levels = {"Low", "Medium", "High", "Critical", "No Impact"};
        Integer[] percentages = {1, 2, 4, 7, null};
        for (int i = 0; i < levels.length; i++) {
            assertEquals(levels[i], ((Map<?, ?>) number(cell("CIEM_AWS_RISK_ACTIVE.PERCENTAGE", percentages[i]))).get("VALUE"));
        }
        // Both "true" and "FALSE" are accepted for password_enabled, and mfa_active takes a
        // Boolean.
        assertEquals("Enabled", number(cell("CIEM_AWS_IAM_CREDENTIAL_REPORT.password_enabled", "true")));
        assertEquals("Disabled", number(cell("CIEM_AWS_IAM_CREDENTIAL_REPORT.password_enabled", "FALSE")));
        assertEquals("Disabled", number(cell("CIEM_AWS_IAM_CREDENTIAL_REPORT.mfa_active", false)));
        Timestamp reverted = Timestamp.valueOf("2026-03-14 15:09:26");
        // RESOLVED_TIME is null here, so the cell is expected to show REVERTED_TIME taken from the
        // same row. For example, 15:09 renders as "03:09 PM".
        assertEquals("Mar 14, 2026 03:09 PM", number(cell("CIEM_AWS_RISK_RESOLVED.RESOLVED_TIME", null, "CIEM_AWS_RISK_RESOLVED.REVERTED_TIME", reverted)));
        // Timestamp zero, the epoch, is expected to render as "N/A" rather than as a date.
        assertEquals("N/A", number(cell("CIEM_AWS_IAM_ROLE.LAST_ACTIVITY_TIME", new Timestamp(0))));
        assertEquals("Mar 14, 2026 03:09 PM", number(cell("CIEM_AWS_IAM_ROLE.LAST_ACTIVITY_TIME", reverted)));
        // 12345 renders with a grouping separator as "12,345".
        assertEquals("12,345", number(cell("CIEM_AWS_IAM_USER.SERVICES", 12345)));
    }

    @Test
    void riskCellShowsTheEntitysActiveRiskCodesOrDelete() throws Exception {
        TestDatabase.reset();
        Long auth = TestDatabase.addAccount("prod");
        Long alice = AWSDBUtils.addUserDO(auth, "U1", "alice", "arn:aws:iam::1:user/alice", "/", null, null, new Date(), 0);
        TestDatabase.addUserRisk(auth, alice, 1, "MFA Not Enabled", 1, true);
        TestDatabase.addUserRisk(auth, alice, 5, "Excessive Privileges", 5, true);
        // Risks 1 and 5 are active for alice, so the cell value is expected to be "EPU,MFA". The
        // "riskMenu" argument reappears in the menu-item entry.
        ColumnTransformerContext synced = new ColumnTransformerContext("CIEM_AWS_IAM_USER.RISK", Map.of("CIEM_AWS_IAM_USER.AWS_AUTH_UID", auth,
                "CIEM_AWS_IAM_USER.UID", alice, "CIEM_AWS_IAM_USER.ISSYNC", true), "riskMenu", VIEW);
        Map<?, ?> value = (Map<?, ?>) number(synced);
        assertEquals("EPU,MFA", value.get("VALUE"));
        assertEquals("menu-item riskMenu", value.get("menu-item").toString());
        // An unsynced role with no risk rows is expected to show DELETE instead of risk codes.
        assertEquals("DELETE", ((Map<?, ?>) number(cell("CIEM_AWS_IAM_ROLE.RISK", null, "CIEM_AWS_IAM_ROLE.AWS_AUTH_UID", auth,
                "CIEM_AWS_IAM_ROLE.UID", 9L, "CIEM_AWS_IAM_ROLE.ISSYNC", false))).get("VALUE"));
    }

    @Test
    void dateTransformerShowsNotAvailableForMissingDates() throws Exception {
        long millis = Timestamp.valueOf("2026-03-14 15:09:26").getTime();
        for (Long value : new Long[]{null, 0L, -1L, millis}) {
            ColumnTransformerContext cell = cell("CIEM_AWS_IAM_CREDENTIAL_REPORT.password_last_used", value);
            new DateTransformer(null).renderForCell(cell);
            // null, 0 and -1 give "N/A", and only a positive time is formatted. The expected text
            // uses the same pattern under the default time zone, so the check does not depend on
            // the zone.
            assertEquals(value == null || value <= 0 ? "N/A" : new SimpleDateFormat("MMM d, yyyy hh:mm a").format(new Date(millis)), cell.getTransformedValue());
        }
    }

    @Test
    void tableRenderNarrowsTheViewToTheGivenEntities() throws Exception {
        TwoDContext narrowed = new TwoDContext();
        // An entity_id array of 2 and 3 narrows the view to an IN criterion on the role UID. A
        // view without entity_id leaves the context empty.
        new DynamicTableRender(null).getCustomisedDSContext(new ViewContext("ciem_aws_iam_role", Map.of("entity_id", new Long[]{2L, 3L})), narrowed);
        assertEquals("CIEM_AWS_IAM_ROLE.UID IN [2, 3]", narrowed.toString());
        TwoDContext whole = new TwoDContext();
        new DynamicTableRender(null).getCustomisedDSContext(VIEW, whole);
        assertEquals("", whole.toString());
    }

    @Test
    void templateHandlerGivesTheViewsAccountAndEntities() {
        ViewContext view = new ViewContext("ciem_aws_iam_user", Map.of("authid", BigDecimal.ONE, "entity_id", new Long[]{4L}));
        TempHandler templates = new TempHandler();
        // Variables come back exactly as the view holds them, and a name absent from the view,
        // accountname, gives null.
        assertEquals(BigDecimal.ONE, templates.getVariableValue("authid", view));
        assertArrayEquals(new Long[]{4L}, (Long[]) templates.getVariableValue("entity_id", view));
        assertNull(templates.getVariableValue("accountname", view));
    }
}
