/* Stand-in for the host framework's XML loader: each child element of the root is a row of the table
   it is named after, each attribute a column value, typed as the table's column. */
package com.adventnet.persistence.xml;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;

public class Xml2DoConverter {
    public static DataObject transform(String filePath) throws Exception {
        NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filePath)).getDocumentElement().getChildNodes();
        DataObject data = new WritableDataObject();
        for (int i = 0; i < rows.getLength(); i++) {
            if (rows.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) rows.item(i);
            Row row = new Row(element.getTagName());
            NamedNodeMap attributes = element.getAttributes();
            for (int j = 0; j < attributes.getLength(); j++) {
                Node attribute = attributes.item(j);
                row.set(attribute.getNodeName(), RelationalAPI.toColumnType(attribute.getNodeValue(), row.getTableName(), attribute.getNodeName()));
            }
            data.addRow(row);
        }
        return data;
    }
}
