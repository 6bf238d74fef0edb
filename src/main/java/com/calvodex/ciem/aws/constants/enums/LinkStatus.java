/*
 * Defines three status values for a link: Added, removed and current.
 */
package com.calvodex.ciem.aws.constants.enums;

public enum LinkStatus {

	Added,
	removed,
	current
}
