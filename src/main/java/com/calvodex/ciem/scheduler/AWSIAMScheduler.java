/*
 * Declares an empty public class with no fields or methods.
 */
package com.calvodex.ciem.scheduler;

public class AWSIAMScheduler {
}
