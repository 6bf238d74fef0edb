package com.calvodex.ciem.util;

/**
 * Thrown when the persistence bean cannot be looked up. Unchecked, so getPersistence() declares
 * nothing; callers that handle a checked type wrap it as the cause of a DataAccessException.
 */
public class PersistenceException extends RuntimeException {

	public PersistenceException(String message) {
		super(message);
	}
}
