/*
 * Declares an empty class with no constants, fields or behavior.
 */
package com.calvodex.ciem.aws.constants;

public class AWSConstants {
}
