/*
 * Stores the shared access instance in PAMAIConnector's static field, which must happen before
 * pamAIAccess is read.
 */
package com.calvodex.ciem.util;

import com.calvodex.ciem.connector.PAMAIConnector;
import com.calvodex.pamai.connector.PAMCommonAccessUtil;

public class CIEMBridge
{
    public static void createObject()
    {
        PAMAIConnector.pamAIAccess = PAMCommonAccessUtil.getInstance();
    }
}
