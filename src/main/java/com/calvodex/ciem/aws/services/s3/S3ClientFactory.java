/*
 * Declares an empty class with no fields or methods.
 */
package com.calvodex.ciem.aws.services.s3;

public class S3ClientFactory {
}
