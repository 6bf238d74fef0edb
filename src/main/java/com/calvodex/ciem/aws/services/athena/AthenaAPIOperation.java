/*
 * Declares an empty Athena class with no fields or methods.
 */
package com.calvodex.ciem.aws.services.athena;

public class AthenaAPIOperation {
}
