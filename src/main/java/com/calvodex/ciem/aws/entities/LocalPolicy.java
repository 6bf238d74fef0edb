/*
 * Wraps an SDK ManagedPolicyDetail as an IamEntity that has no links. getDetails scans the version
 * list for the default version and records that version's creation date and URL-decoded document.
 * It then adds the default version id, the creation date and the attachment count, and passes an
 * empty link map to GeneralUtils.addLinksDetails.
 */
package com.calvodex.ciem.aws.entities;

import com.amazonaws.services.identitymanagement.model.ManagedPolicyDetail;
import com.amazonaws.services.identitymanagement.model.PolicyVersion;
import com.calvodex.ciem.aws.constants.enums.DetailsKeys;
import com.calvodex.ciem.aws.constants.enums.EntityLinkType;
import com.calvodex.ciem.aws.utils.GeneralUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class LocalPolicy implements IamEntity{

	ManagedPolicyDetail policy;
	
	public LocalPolicy(ManagedPolicyDetail policy){
		this.policy = policy;
	}
	
	@Override
	public String getARN() {
		return policy.getArn();	
	}

	@Override
	public String getName() {
		return policy.getPolicyName();
	}

	@Override
	public String getId() {
		return policy.getPolicyId();
	}

	@Override
	public String getPath() {
		return policy.getPath();
	}

	@Override
	public JSONObject getDetails() {
		try{
			JSONObject details = new JSONObject ();
			// If no version id equals the default, the date and document keys are left out; a null
			// version id throws and ends in the empty result.
			for (PolicyVersion policyversion : policy.getPolicyVersionList()) {
				if (policyversion.getVersionId().equals(policy.getDefaultVersionId())) {
					details.put(DetailsKeys.getDetailTypes(DetailsKeys.default_version_created_date),policyversion.getCreateDate());
					// URLDecoder turns percent escapes back into characters, for example %7B into
					// {, and turns + into a space.
					details.put(DetailsKeys.getDetailTypes(DetailsKeys.default_version_doc),URLDecoder.decode(policyversion.getDocument(), "UTF-8"));
				}
			}
			details.put(DetailsKeys.getDetailTypes(DetailsKeys.default_version_ID),policy.getDefaultVersionId());
			details.put(DetailsKeys.getDetailTypes(DetailsKeys.CreatedTime),policy.getCreateDate());
			details.put(DetailsKeys.getDetailTypes(DetailsKeys.attachedCount),policy.getAttachmentCount());			
			
			GeneralUtils.addLinksDetails(details, getLinkedEntities());
						
			return details;
		}catch( Exception e){
			// Any exception, including a decode or JSON failure, is swallowed without logging and
			// yields an empty object.
			return new JSONObject();
		}
	}

	@Override
	public boolean islinked() {
		// Agrees with getLinkedEntities, which always returns an empty map.
		return false;
	}

	@Override
	public HashMap<EntityLinkType, ArrayList<String>> getLinkedEntities() {
		return new HashMap<>();
	}
}
