/* Part of the AWS stand-in (see AwsStandIn): the IAM Query API over the held account, answering in
   IAM's XML. Policy documents go out URL-encoded, as IAM sends them; writes change the held account. */
package host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AwsIam {
    private static final Pattern POLICY_ACTION = Pattern.compile("(Put|Get|Delete|List|ListAttached|Attach|Detach)(User|Group|Role)Polic(y|ies)");
    private static final DateTimeFormatter CSV_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").withZone(ZoneOffset.UTC);
    private final JSONObject account;

    AwsIam(JSONObject account) {
        this.account = account;
    }

    private String arn(String kind, JSONObject entity) {
        return "arn:aws:iam::" + account.getString("accountId") + ":" + kind + entity.getString("path") + entity.getString("name");
    }

    private static String date(JSONObject entity, String key) {
        return AwsStandIn.daysAgo(entity.getInt(key)).toString();
    }

    private static String encoded(String document) {
        return URLEncoder.encode(document, StandardCharsets.UTF_8);
    }

    private static String text(String tag, Object value) {
        return "<" + tag + ">" + AwsStandIn.escape(String.valueOf(value)) + "</" + tag + ">";
    }

    private JSONObject find(String list, String name) {
        for (Object item : account.getJSONArray(list)) {
            if (((JSONObject) item).getString("name").equals(name)) {
                return (JSONObject) item;
            }
        }
        throw new AwsStandIn.AwsError(404, "NoSuchEntity", "The " + list.substring(0, list.length() - 1) + " with name " + name + " cannot be found.");
    }

    private JSONObject policy(String arn) {
        for (Object item : account.getJSONArray("policies")) {
            if (((JSONObject) item).getString("arn").equals(arn)) {
                return (JSONObject) item;
            }
        }
        throw new AwsStandIn.AwsError(404, "NoSuchEntity", "Policy " + arn + " does not exist or is not attachable.");
    }

    String handle(String action, Map<String, String> p, String caller) {
        Matcher inlineOrAttached = POLICY_ACTION.matcher(action);
        String kind = inlineOrAttached.matches() ? inlineOrAttached.group(2) : "";
        String list = kind.toLowerCase() + "s";
        StringBuilder result = new StringBuilder();
        switch (kind.isEmpty() ? action : action.replaceFirst(kind, "X")) {
            case "GetAccountAuthorizationDetails":
                authorizationDetails(p, result);
                break;
            case "GetUser":
                result.append("<User>").append(userXml(find("users", p.getOrDefault("UserName", caller)))).append("</User>");
                break;
            case "GetRole":
                JSONObject role = find("roles", p.get("RoleName"));
                // RoleLastUsed holds only LastUsedDate here, and it is always set; real IAM also
                // gives the Region, and leaves the block empty for a role not used in its tracking
                // period.
                result.append("<Role>").append(roleXml(role)).append("<RoleLastUsed>").append(text("LastUsedDate", date(role, "lastUsed")))
                        .append("</RoleLastUsed></Role>");
                break;
            // The policy document is stored as sent, with no check; real IAM rejects a malformed
            // document with MalformedPolicyDocument and an oversized one with LimitExceeded.
            case "PutXPolicy":
                find(list, p.get(kind + "Name")).getJSONObject("inline").put(p.get("PolicyName"), p.get("PolicyDocument"));
                break;
            case "GetXPolicy": {
                JSONObject inline = find(list, p.get(kind + "Name")).getJSONObject("inline");
                if (!inline.has(p.get("PolicyName"))) {
                    throw new AwsStandIn.AwsError(404, "NoSuchEntity", "The " + kind.toLowerCase() + " policy with name " + p.get("PolicyName") + " cannot be found.");
                }
                result.append(text(kind + "Name", p.get(kind + "Name"))).append(text("PolicyName", p.get("PolicyName")))
                        .append(text("PolicyDocument", encoded(inline.getString(p.get("PolicyName")))));
                break;
            }
            case "DeleteXPolicy":
                if (find(list, p.get(kind + "Name")).getJSONObject("inline").remove(p.get("PolicyName")) == null) {
                    throw new AwsStandIn.AwsError(404, "NoSuchEntity", "The " + kind.toLowerCase() + " policy with name " + p.get("PolicyName") + " cannot be found.");
                }
                break;
            case "ListXPolicies":
                // Marker and MaxItems are ignored here, so each list comes back whole with
                // IsTruncated false; real IAM pages these lists, 100 items at a time by default.
                result.append("<PolicyNames>");
                for (String name : find(list, p.get(kind + "Name")).getJSONObject("inline").keySet()) {
                    result.append(text("member", name));
                }
                result.append("</PolicyNames><IsTruncated>false</IsTruncated>");
                break;
            case "ListAttachedXPolicies":
                result.append("<AttachedPolicies>").append(attachedXml(find(list, p.get(kind + "Name")))).append("</AttachedPolicies><IsTruncated>false</IsTruncated>");
                break;
            case "AttachXPolicy": {
                JSONArray attached = find(list, p.get(kind + "Name")).getJSONArray("attached");
                policy(p.get("PolicyArn"));
                if (!attached.toList().contains(p.get("PolicyArn"))) {
                    attached.put(p.get("PolicyArn"));
                }
                break;
            }
            case "DetachXPolicy": {
                JSONArray attached = find(list, p.get(kind + "Name")).getJSONArray("attached");
                int index = attached.toList().indexOf(p.get("PolicyArn"));
                if (index < 0) {
                    throw new AwsStandIn.AwsError(404, "NoSuchEntity", "Policy " + p.get("PolicyArn") + " was not found.");
                }
                attached.remove(index);
                break;
            }
            case "ListGroupsForUser":
                result.append("<Groups>");
                for (Object group : find("users", p.get("UserName")).getJSONArray("groups")) {
                    result.append("<member>").append(groupXml(find("groups", (String) group))).append("</member>");
                }
                result.append("</Groups><IsTruncated>false</IsTruncated>");
                break;
            case "AddUserToGroup": {
                find("groups", p.get("GroupName"));
                JSONArray groups = find("users", p.get("UserName")).getJSONArray("groups");
                if (!groups.toList().contains(p.get("GroupName"))) {
                    groups.put(p.get("GroupName"));
                }
                break;
            }
            case "RemoveUserFromGroup": {
                find("groups", p.get("GroupName"));
                JSONArray groups = find("users", p.get("UserName")).getJSONArray("groups");
                int index = groups.toList().indexOf(p.get("GroupName"));
                if (index < 0) {
                    throw new AwsStandIn.AwsError(404, "NoSuchEntity", "The user " + p.get("UserName") + " is not in group " + p.get("GroupName") + ".");
                }
                groups.remove(index);
                break;
            }
            // This answers COMPLETE at once; real IAM answers STARTED while it builds the report,
            // so a caller polls until COMPLETE.
            case "GenerateCredentialReport":
                result.append("<State>COMPLETE</State>");
                break;
            // The report is built anew on each call, with GeneratedTime set to now, and this call
            // never fails; real IAM serves the last generated report and fails with
            // ReportNotPresent when none has been generated.
            case "GetCredentialReport":
                result.append(text("Content", Base64.getEncoder().encodeToString(credentialReport().getBytes(StandardCharsets.UTF_8))))
                        .append("<ReportFormat>text/csv</ReportFormat>").append(text("GeneratedTime", Instant.now()));
                break;
            // Any action not handled above, such as ListUsers, GetPolicy or GetPolicyVersion,
            // fails with InvalidAction here, though real IAM serves it.
            default:
                throw new AwsStandIn.AwsError(400, "InvalidAction", "The action " + action + " is not valid for this web service.");
        }
        String inner = result.length() == 0 ? "" : "<" + action + "Result>" + result + "</" + action + "Result>";
        return "<" + action + "Response xmlns=\"https://iam.amazonaws.com/doc/2010-05-08/\">" + inner
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>";
    }

    private void authorizationDetails(Map<String, String> p, StringBuilder result) {
        List<String> filters = new ArrayList<>();
        for (int i = 1; p.containsKey("Filter.member." + i); i++) {
            filters.add(p.get("Filter.member." + i));
        }
        // As with the lists in handle, the whole account goes out in one response with IsTruncated
        // false, and Marker and MaxItems are ignored; real IAM pages this response.
        result.append("<IsTruncated>false</IsTruncated>");
        if (filters.isEmpty() || filters.contains("User")) {
            result.append("<UserDetailList>");
            for (Object item : account.getJSONArray("users")) {
                JSONObject user = (JSONObject) item;
                result.append("<member>").append(userXml(user)).append(inlineXml("UserPolicyList", user)).append("<GroupList>");
                for (Object group : user.getJSONArray("groups")) {
                    result.append(text("member", group));
                }
                // Tags stay empty here for every user and role; real IAM lists the entity's tags.
                result.append("</GroupList><AttachedManagedPolicies>").append(attachedXml(user)).append("</AttachedManagedPolicies><Tags/></member>");
            }
            result.append("</UserDetailList>");
        }
        if (filters.isEmpty() || filters.contains("Group")) {
            result.append("<GroupDetailList>");
            for (Object item : account.getJSONArray("groups")) {
                JSONObject group = (JSONObject) item;
                result.append("<member>").append(groupXml(group)).append(inlineXml("GroupPolicyList", group))
                        .append("<AttachedManagedPolicies>").append(attachedXml(group)).append("</AttachedManagedPolicies></member>");
            }
            result.append("</GroupDetailList>");
        }
        if (filters.isEmpty() || filters.contains("Role")) {
            result.append("<RoleDetailList>");
            for (Object item : account.getJSONArray("roles")) {
                JSONObject role = (JSONObject) item;
                result.append("<member>").append(roleXml(role)).append("<InstanceProfileList>");
                for (Object profile : role.getJSONArray("instanceProfiles")) {
                    JSONObject ip = (JSONObject) profile;
                    result.append("<member>").append(text("Path", ip.getString("path"))).append(text("InstanceProfileName", ip.getString("name")))
                            .append(text("InstanceProfileId", ip.getString("id"))).append(text("Arn", arn("instance-profile", ip)))
                            .append(text("CreateDate", date(ip, "created"))).append("<Roles><member>").append(roleXml(role)).append("</member></Roles></member>");
                }
                result.append("</InstanceProfileList>").append(inlineXml("RolePolicyList", role))
                        .append("<AttachedManagedPolicies>").append(attachedXml(role)).append("</AttachedManagedPolicies>")
                        .append("<RoleLastUsed>").append(text("LastUsedDate", date(role, "lastUsed"))).append("</RoleLastUsed><Tags/></member>");
            }
            result.append("</RoleDetailList>");
        }
        result.append("<Policies>");
        for (Object item : account.getJSONArray("policies")) {
            JSONObject policy = (JSONObject) item;
            if (filters.isEmpty() || filters.contains(policy.getBoolean("awsManaged") ? "AWSManagedPolicy" : "LocalManagedPolicy")) {
                // Each policy has the single version v1, and PermissionsBoundaryUsageCount is
                // fixed at 0; real IAM keeps up to five versions, lists all of them in
                // PolicyVersionList and counts the policy's uses as a permissions boundary.
                result.append("<member>").append(text("PolicyName", policy.getString("name"))).append(text("PolicyId", policy.getString("id")))
                        .append(text("Arn", policy.getString("arn"))).append(text("Path", policy.getString("path")))
                        .append("<DefaultVersionId>v1</DefaultVersionId>").append(text("AttachmentCount", attachments(policy.getString("arn"))))
                        .append("<PermissionsBoundaryUsageCount>0</PermissionsBoundaryUsageCount><IsAttachable>true</IsAttachable>")
                        .append(text("Description", policy.getString("description"))).append(text("CreateDate", date(policy, "created")))
                        .append(text("UpdateDate", date(policy, "updated"))).append("<PolicyVersionList><member>")
                        .append(text("Document", encoded(policy.getJSONObject("document").toString())))
                        .append("<VersionId>v1</VersionId><IsDefaultVersion>true</IsDefaultVersion>").append(text("CreateDate", date(policy, "updated")))
                        .append("</member></PolicyVersionList></member>");
            }
        }
        result.append("</Policies>");
    }

    private int attachments(String arn) {
        int count = 0;
        for (String list : new String[]{"users", "groups", "roles"}) {
            for (Object item : account.getJSONArray(list)) {
                count += ((JSONObject) item).getJSONArray("attached").toList().contains(arn) ? 1 : 0;
            }
        }
        return count;
    }

    private String userXml(JSONObject user) {
        return text("Path", user.getString("path")) + text("UserName", user.getString("name")) + text("UserId", user.getString("id"))
                + text("Arn", arn("user", user)) + text("CreateDate", date(user, "created"));
    }

    private String groupXml(JSONObject group) {
        return text("Path", group.getString("path")) + text("GroupName", group.getString("name")) + text("GroupId", group.getString("id"))
                + text("Arn", arn("group", group)) + text("CreateDate", date(group, "created"));
    }

    private String roleXml(JSONObject role) {
        return text("Path", role.getString("path")) + text("RoleName", role.getString("name")) + text("RoleId", role.getString("id"))
                + text("Arn", arn("role", role)) + text("CreateDate", date(role, "created"))
                + text("AssumeRolePolicyDocument", encoded(role.getJSONObject("trust").toString()));
    }

    private static String inlineXml(String tag, JSONObject entity) {
        StringBuilder xml = new StringBuilder("<" + tag + ">");
        JSONObject inline = entity.getJSONObject("inline");
        for (String name : inline.keySet()) {
            xml.append("<member>").append(text("PolicyName", name)).append(text("PolicyDocument", encoded(inline.getString(name)))).append("</member>");
        }
        return xml.append("</").append(tag).append(">").toString();
    }

    private String attachedXml(JSONObject entity) {
        StringBuilder xml = new StringBuilder();
        for (Object arn : entity.getJSONArray("attached")) {
            xml.append("<member>").append(text("PolicyName", policy((String) arn).getString("name"))).append(text("PolicyArn", arn)).append("</member>");
        }
        return xml.toString();
    }

    /** The credential report's CSV: the root account, then one row per user. */
    private String credentialReport() {
        String na2 = "N/A,N/A";
        StringBuilder csv = new StringBuilder("user,arn,user_creation_time,password_enabled,password_last_used,password_last_changed,"
                + "password_next_rotation,mfa_active,access_key_1_active,access_key_1_last_rotated,access_key_1_last_used_date,"
                + "access_key_1_last_used_region,access_key_1_last_used_service,access_key_2_active,access_key_2_last_rotated,"
                + "access_key_2_last_used_date,access_key_2_last_used_region,access_key_2_last_used_service,cert_1_active,"
                + "cert_1_last_rotated,cert_2_active,cert_2_last_rotated\n");
        // The root row's values are fixed here, its creation time from daysAgo(2000) and MFA on,
        // and none of them is read from the held account.
        csv.append("<root_account>,arn:aws:iam::").append(account.getString("accountId")).append(":root,")
                .append(CSV_DATE.format(AwsStandIn.daysAgo(2000))).append(",not_supported,no_information,not_supported,not_supported,true,")
                .append("false,N/A,N/A,N/A,N/A,false,N/A,N/A,N/A,N/A,false,N/A,false,N/A\n");
        for (Object item : account.getJSONArray("users")) {
            JSONObject user = (JSONObject) item;
            JSONObject password = user.optJSONObject("password");
            csv.append(user.getString("name")).append(',').append(arn("user", user)).append(',').append(CSV_DATE.format(AwsStandIn.daysAgo(user.getInt("created"))))
                    .append(',').append(password != null).append(',')
                    .append(password == null ? "N/A,N/A" : CSV_DATE.format(AwsStandIn.daysAgo(password.getInt("lastUsed"))) + "," + CSV_DATE.format(AwsStandIn.daysAgo(password.getInt("lastChanged"))))
                    .append(",N/A,").append(user.getBoolean("mfa"));
            JSONArray keys = user.getJSONArray("accessKeys");
            for (int i = 0; i < 2; i++) {
                // A key's last-used date, region and service are always N/A here; real IAM fills
                // them in once the key has been used.
                csv.append(i < keys.length() ? ",true," + CSV_DATE.format(AwsStandIn.daysAgo(keys.getInt(i))) : ",false,N/A").append(",N/A,N/A,N/A");
            }
            // Both signing certificate columns are always false,N/A here, while real IAM reports
            // the user's certificates.
            csv.append(",false,N/A,false,N/A\n");
        }
        return csv.toString();
    }
}
