/*
 * Maps audit action names to fixed Long identifiers, filled once in a static block when the class
 * loads. Keys are the enum constants' name() strings, so callers must pass exactly that text. The
 * fifteen listed actions get consecutive values from 30001 to 30015, in the order shown.
 */
package com.calvodex.ciem.util;

import com.calvodex.ciem.audit.CIEMAuditConstant.AuditActions;

import java.util.HashMap;

public class CIEMOperationTrapOID
{
	/**
	 * The map is public and mutable, so other code can add or replace entries after loading.
	 */
	public static HashMap<String, Long> operationToOidMap = new HashMap<String, Long>();
	static {
		operationToOidMap.put(AuditActions.AccountAdded.name(),30001L);
		operationToOidMap.put(AuditActions.AccountAdditionFailed.name(),30002L);
		operationToOidMap.put(AuditActions.AccountSyncFailed.name(),30003L);
		operationToOidMap.put(AuditActions.AccountSynced.name(),30004L);
		operationToOidMap.put(AuditActions.AccountSyncPaused.name(),30005L);
		operationToOidMap.put(AuditActions.AccountSyncResumed.name(),30006L);
		operationToOidMap.put(AuditActions.AccountReconfigured.name(),30007L);
		operationToOidMap.put(AuditActions.AccountSyncChanged.name(),30008L);
		operationToOidMap.put(AuditActions.AccountRemoved.name(),30009L);
		operationToOidMap.put(AuditActions.Remediated.name(),30010L);
		operationToOidMap.put(AuditActions.RemediationFailed.name(),30011L);
		operationToOidMap.put(AuditActions.PermissionsReverted.name(),30012L);
		operationToOidMap.put(AuditActions.PermissionRevertFailed.name(),30013L);
		operationToOidMap.put(AuditActions.AwsDiscoverySchedule.name(),30014L);
		operationToOidMap.put(AuditActions.PermissionsViewed.name(),30015L);
	}


	public static Long getOidForOperation(String operationType) {
		// Returns null for any action without an entry, such as an AuditActions constant not
		// listed above.
		return operationToOidMap.get(operationType);
	}
}
