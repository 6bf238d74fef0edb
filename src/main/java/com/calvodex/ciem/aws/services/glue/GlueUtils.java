/*
 * Declares GlueUtils, a public class with no fields or methods.
 */
package com.calvodex.ciem.aws.services.glue;

public class GlueUtils {
}
