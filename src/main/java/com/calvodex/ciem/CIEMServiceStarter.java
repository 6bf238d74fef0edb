/*
 * Starts the CIEM module as a lifecycle service whose create, stop and destroy only log. start
 * first calls CIEMBridge.createObject. It then deletes the cached UVHValues rows tied to the
 * risk-data file's ConfFile entry and parses that same file from the server directory into a
 * DataObject. Last, it seeds CIEM_AWS_RISK from that DataObject with translated text, but only
 * when the table is still empty.
 */
package com.calvodex.ciem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ciem.util.CIEMBridge;
import com.calvodex.ciem.util.CIEMLookupUtil;

import java.io.File;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Service that, on start, clears the cached UVH values of the risk data conf file and
 * populates the CIEM_AWS_RISK table from conf/ciem/risk-data.xml when it is still empty.
 */

public class CIEMServiceStarter implements Service {

    private static Logger out = Logger.getLogger(CIEMServiceStarter.class.getName());

    @Override
    public void create(DataObject dataObject) throws Exception {
        out.log(Level.INFO, "Entering CIEMServiceStarter CreateService start");
        out.log(Level.INFO, "Entering CIEMServiceStarter CreateService end");
    }

    @Override
    public void start() throws Exception {
        out.log(Level.INFO, "Entering CIEMServiceStarter StartService start");
        CIEMBridge.createObject();
        out.log(Level.INFO, "Populating risk data....");
        // The ConfFile URL key is the path relative to the server directory, unlike the absolute
        // path built below for parsing.
        CIEMServiceStarter.clearUVHValues("/conf/ciem/risk-data.xml");
        // If server.dir is unset, string concatenation turns null into the text null, so the path
        // starts with null/conf.
        String homeDir = System.getProperty("server.dir");
        DataObject confData = Xml2DoConverter.transform(homeDir+File.separator+"conf"+File.separator+"ciem"+File.separator+"risk-data.xml");
        DataObject data = CIEMLookupUtil.getObjects("CIEM_AWS_RISK",null);
        // Seeding happens only when the lookup returns no CIEM_AWS_RISK rows, so later restarts
        // keep the existing data and add no duplicates.
        if(!data.containsTable("CIEM_AWS_RISK")){
            if(confData!=null){
                if(confData.containsTable("CIEM_AWS_RISK")){
                    Iterator itr = confData.getRows("CIEM_AWS_RISK");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        String riskName = (String)row.get("RISK_NAME");
                        String description = (String)row.get("DESCRIPTION");
                        // RISK_NAME and DESCRIPTION are treated as I18N keys and replaced with the
                        // resolved message text before they are stored.
                        row.set("RISK_NAME", I18N.getMsg(riskName));
                        row.set("DESCRIPTION", I18N.getMsg(description));
                        // These columns are written back unchanged. Each cast throws
                        // ClassCastException if the parsed value has another type, which aborts
                        // start.
                        row.set("ENTITY_TYPE", (String)row.get("ENTITY_TYPE"));
                        row.set("RISK_TYPE", (String)row.get("RISK_TYPE"));
                        row.set("SEVERITY", (String)row.get("SEVERITY"));
                        row.set("PERCENTAGE", (Integer)row.get("PERCENTAGE"));
                        row.set("STATUS", (Boolean) row.get("STATUS"));
                        row.set("RISK_POLICY_DOCUMENT", (String)row.get("RISK_POLICY_DOCUMENT"));
                        // updateRow keeps the translated row in confData, so the single add after
                        // the loop stores the translated text.
                        confData.updateRow(row);
                    }
                    DataAccess.add(confData);
                }
            }
        }
        out.log(Level.INFO, "Populated risk data....");
        out.log(Level.INFO, "Entering CIEMServiceStarter StartService end");
    }

    @Override
    public void stop() throws Exception {
        out.log(Level.INFO, "Entering CIEMServiceStarter StopService start");
        out.log(Level.INFO, "Entering CIEMServiceStarter StopService end");
    }

    @Override
    public void destroy() throws Exception {
        out.log(Level.INFO, "Entering CIEMServiceStarter DestroyService start");
        out.log(Level.INFO, "Entering CIEMServiceStarter DestroyService end");
    }

    /**
     * Looks up the file id and deletes every UVHValues row with that FILEID. No id means nothing
     * is deleted, and a failed delete is ignored.
     */
    public static void clearUVHValues(String filePathUrl) {
        Long fileId = getConfFileId(filePathUrl);
        if (fileId != null) {
            Criteria criteria = new Criteria(new Column("UVHValues", "FILEID"), fileId, QueryConstants.EQUAL);
            try {
                DataAccess.delete(criteria);
                return;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns FILEID of the first ConfFile row matching the URL, or null when nothing matches or
     * the lookup throws.
     */
    public static Long getConfFileId(String filePathUrl) {
        Long fileId = null;
        try {
            Criteria criteria = new Criteria(new Column("ConfFile", "URL"), filePathUrl, 11);
            DataObject obj = DataAccess.get("ConfFile", criteria);
            if (obj != null && obj.containsTable("ConfFile")) {
                Row confRow = obj.getFirstRow("ConfFile");
                fileId = (Long) confRow.get("FILEID");
                return fileId;
            }
        } catch (Exception e) {
        }
        return fileId;
    }
}
