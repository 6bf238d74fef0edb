/*
 * Checks whether a set of IAM policy documents, taken together, allows every action of any
 * escalation set in a fixed table, and collects the actions of the sets that match.
 * analyzePolicyWithCombination merges the allowed actions of every document through
 * AWSIAMPolicyExtractor and then tests each action of each set with isActionPresent, so that
 * helper alone decides how patterns such as wildcards match. The class keeps no state between
 * calls, and nothing in it writes to the table.
 */
package com.calvodex.ciem.aws.general;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds the privilege-escalation ("shadow admin") action sets that an entity's policies allow. Every
 * set is drawn from the actions that RiskAnalyser's shadow-admin fix denies, so the fix covers what
 * is found.
 */
public class AWSIAMPolicyAnalyzer {

    /**
     * Used only to note documents that could not be read, at INFO, because such a document is
     * skipped and is not treated as an error.
     */
    private static Logger logger = Logger.getLogger(AWSIAMPolicyAnalyzer.class.getName());

    /**
     * Each inner array is one set, and it matches only when every action in it is allowed, so
     * {"iam:PassRole", "ec2:RunInstances"} needs both actions. A one-element row matches on that
     * action alone. The row order fixes the order in which new actions are appended to the
     * caller's list.
     */
    private static final String[][] ESCALATION_SETS = {
            {"iam:CreatePolicyVersion"},
            {"iam:SetDefaultPolicyVersion"},
            {"iam:CreateAccessKey"},
            {"iam:CreateLoginProfile"},
            {"iam:UpdateLoginProfile"},
            {"iam:AttachUserPolicy"},
            {"iam:AttachGroupPolicy"},
            {"iam:PutUserPolicy"},
            {"iam:PutGroupPolicy"},
            {"iam:AddUserToGroup"},
            {"iam:DeleteUserPermissionsBoundary"},
            {"iam:DeleteRolePermissionsBoundary"},
            {"iam:DeleteUserPolicy"},
            {"iam:DeleteRolePolicy"},
            {"iam:DetachUserPolicy"},
            {"iam:DetachRolePolicy"},
            {"lambda:UpdateFunctionCode"},
            {"glue:UpdateDevEndpoint"},
            {"iam:AttachRolePolicy", "sts:AssumeRole"},
            {"iam:PutRolePolicy", "sts:AssumeRole"},
            {"iam:UpdateAssumeRolePolicy", "sts:AssumeRole"},
            {"iam:CreatePolicy", "iam:AttachUserPolicy"},
            {"iam:PassRole", "ec2:RunInstances"},
            {"iam:PassRole", "ec2:AssociateIamInstanceProfile"},
            {"iam:PassRole", "iam:CreateInstanceProfile", "iam:AddRoleToInstanceProfile", "ec2:RunInstances"},
            {"iam:PassRole", "iam:RemoveRoleFromInstanceProfile", "iam:AddRoleToInstanceProfile"},
            {"iam:PassRole", "lambda:CreateFunction", "lambda:InvokeFunction"},
            {"iam:PassRole", "lambda:CreateFunction", "lambda:CreateEventSourceMapping", "dynamodb:CreateTable", "dynamodb:PutItem"},
            {"iam:PassRole", "glue:CreateDevEndpoint"},
            {"iam:PassRole", "cloudformation:CreateStack"},
            {"iam:PassRole", "datapipeline:CreatePipeline", "datapipeline:PutPipelineDefinition"},
    };

    public AWSIAMPolicyAnalyzer() {
    }

    /**
     * True when the Allow statements of the documents together grant a whole escalation set. The
     * actions of every such set are added to shadowActionList once each. A document that is not a
     * JSON object is skipped.
     */
    public boolean analyzePolicyWithCombination(List<String> policyDocuments, List<String> shadowActionList) {
        // The union over all documents lets a set be met across documents: iam:PassRole in one
        // policy and ec2:RunInstances in another still match.
        Set<String> allowed = new HashSet<>();
        for (String policyDocument : policyDocuments) {
            try {
                // Each document goes to the extractor on its own, so one unreadable document loses
                // only its own actions and not those of the others.
                allowed.addAll(AWSIAMPolicyExtractor.getAllActionsFromPolicy(Collections.singletonList(policyDocument)));
            } catch (Exception e) {
                logger.log(Level.INFO, "Skipping a policy document that could not be read", e);
            }
        }
        // Stays false for an empty document list, or when every document is unreadable; in both
        // cases the caller's list is left untouched.
        boolean found = false;
        for (String[] escalationSet : ESCALATION_SETS) {
            boolean allAllowed = true;
            for (String action : escalationSet) {
                // Because && short-circuits, isActionPresent is not called for the rest of a set
                // once one of its actions is missing.
                allAllowed = allAllowed && AWSIAMPolicyExtractor.isActionPresent(allowed, action);
            }
            if (allAllowed) {
                found = true;
                for (String action : escalationSet) {
                    // Keeps each action once even though sets share actions (iam:PassRole is in
                    // ten of them), and skips actions the caller's list already holds.
                    // shadowActionList must therefore be a modifiable list.
                    if (!shadowActionList.contains(action)) {
                        shadowActionList.add(action);
                    }
                }
            }
        }
        // True when at least one whole set was allowed.
        return found;
    }
}
