/*
 * Holds one shared, publicly assignable static PAMAIAccessInterface instance, created as an empty
 * anonymous class.
 */
package com.calvodex.ciem.connector;

import com.calvodex.pamai.connector.PAMAIAccessInterface;

public class PAMAIConnector {
    public static PAMAIAccessInterface pamAIAccess = new PAMAIAccessInterface() {
    };
}
