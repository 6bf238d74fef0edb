/*
 * Defines two status values for IAM records: active and deleted.
 */
package com.calvodex.ciem.aws.constants.enums;

public enum IAMStatus {

	active,
	deleted
}
