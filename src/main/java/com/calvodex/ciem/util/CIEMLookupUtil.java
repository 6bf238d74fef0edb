/*
 * Looks up persistence beans by name and caches each one in a static field, so later calls reuse
 * it. getPersistence is strict: it throws the unchecked PersistenceException when no bean is
 * obtained. The construct, add and update helpers turn that exception into DataAccessException
 * with a fixed message. The NT, lite and cached variants instead log the failure and return null.
 */
package com.calvodex.ciem.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CIEMLookupUtil {
	
	private static Logger logger = Logger.getLogger(CIEMLookupUtil.class.getName());
	private static final String EXPLOG = "Unable to get new DataObject due to Persistence initialization failure";
	private static Persistence persistence = null;
	private static Persistence persistenceNT = null;
	private static Persistence persistenceLite = null;
	private static ReadOnlyPersistence readOnlyPersistence = null;

	/**
	 * All members are static, so the class is never instantiated.
	 */
	private CIEMLookupUtil()
	{
		
	}
	
	/**
	 * A lookup exception is logged, not rethrown, and then reported through PersistenceException.
	 * Nothing is cached on failure, so the next call retries the lookup.
	 */
	public static Persistence getPersistence() {
		try {
			if (persistence != null) {
				return persistence;
			}
			persistence = (Persistence) BeanUtil.lookup("Persistence");
		} catch (final Exception exp) {
			logger.log(Level.SEVERE, "Exception in ObjectLookupUtil getPersistence", exp);
		}
		if (persistence == null) {
			throw new PersistenceException("Failed to initialize Persistence object");
		}
		return persistence;
	}
	
	public static DataObject getNewDO() throws DataAccessException {
		try {
			return getPersistence().constructDataObject();
		} catch (PersistenceException exp) {
			throw new DataAccessException(EXPLOG, exp);
		}
	}

	public static DataObject addDO(final DataObject dObj) throws DataAccessException {
		try {
			return getPersistence().add(dObj);
		} catch (PersistenceException exp) {
			throw new DataAccessException(EXPLOG, exp);
		}
	}
	
	public static DataObject updateDO(final DataObject dobj) throws DataAccessException {
		try {
			return getPersistence().update(dobj);
		} catch (PersistenceException exp) {
			throw new DataAccessException(EXPLOG, exp);
		}
	}
	
	/**
	 * Both branches call get(String, Criteria); the explicit cast keeps the null argument bound to
	 * that overload. Unlike the helpers above, this method and delete let PersistenceException
	 * propagate unwrapped.
	 */
	public static DataObject getObjects(String tableName,Criteria criteria) throws DataAccessException {
		if (criteria != null) {
			return getPersistence().get(tableName, criteria);
		} else {
			return getPersistence().get(tableName, (Criteria) null);
		}
	}

	public static void delete(Criteria value) throws DataAccessException {
		getPersistence().delete(value);
	}

	public static Persistence getPersistenceNT() {
		try {
			if (persistenceNT != null) {
				return persistenceNT;
			}
			// A failure is logged and null is returned, so callers must check for null.
			persistenceNT = (Persistence) BeanUtil.lookup("Persistence-NT");
		} catch (final Exception exp) {
			logger.log(Level.SEVERE, "Exception in ObjectLookupUtil getPersistenceNT", exp);
		}
		return persistenceNT;
	}
	
	public static ReadOnlyPersistence getCachedPersistence() {
		try {
			// Reuses the cached bean when present. A failed lookup leaves the field unchanged, so
			// the method returns null only if no bean was ever found.
			readOnlyPersistence = ((readOnlyPersistence!=null)?readOnlyPersistence:(ReadOnlyPersistence) BeanUtil.lookup("CachedPersistence"));
		} catch (final Exception exp) {
			logger.log(Level.SEVERE, "Exception in ObjectLookupUtil getCachedPersistenceBean", exp);
		}
		return readOnlyPersistence;
	}
	
	
	public static Persistence getPersistenceLite() {
		try {
			if (persistenceLite != null) {
				return persistenceLite;
			}
			// Follows the same log-and-return-null pattern as getPersistenceNT, under its own bean
			// name.
			persistenceLite = (Persistence) BeanUtil.lookup("PersistenceLite");
		} catch (final Exception exp) {
			logger.log(Level.SEVERE, "Exception in ObjectLookupUtil getpersistenceLite", exp);
		}
		return persistenceLite;
	}
	
	
}
