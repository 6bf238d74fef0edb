/*
 * Resolves an HTTP session id from an SSO id, which CIEMAudit uses to tag audit rows with the
 * caller's session. It runs one select on the AaaAccHttpSession table, filtering on SSO_ID and
 * fetching only SESSION_ID.
 */
package com.calvodex.ciem.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ciem.util.CIEMLookupUtil;

import java.util.Iterator;
import java.util.logging.Logger;

public class CIEMAuditUtils {
    private static Logger logger;

    static {
        CIEMAuditUtils.logger = Logger.getLogger(CIEMAuditUtils.class.getName());
    }

    /**
     * Returns null when no session row matches or when the query throws. The exception is logged
     * only at FINE level, so audit writes can continue without a session id.
     */
    public static Long getSessionIdFromSSO(final String jSSOidfromSession) {
        Long sessionId = null;
        final Persistence persistence = CIEMLookupUtil.getPersistence();
        try {
            final Table baseTable = new Table("AaaAccHttpSession");
            final SelectQuery sq = new SelectQueryImpl(baseTable);
            sq.addSelectColumn(new Column("AaaAccHttpSession", "SESSION_ID"));
            final Criteria c = new Criteria(Column.getColumn("AaaAccHttpSession", "SSO_ID"), jSSOidfromSession, QueryConstants.EQUAL);
            sq.setCriteria(c);
            final DataObject dob = persistence.get(sq);
            final Iterator rows = dob.getRows("AaaAccHttpSession");
            // If several rows match, the last one read wins, because each pass overwrites
            // sessionId.
            while (rows.hasNext()) {
                final Row r = (Row) rows.next();
                sessionId = (Long)r.get("SESSION_ID");
            }
            return sessionId;
        }
        catch (final Exception e) {
            CIEMAuditUtils.logger.fine("Exception occured while getting SessionId form Cookie!");
            return null;
        }
    }
    
}
