/* Stand-in for AWS: an HTTPS server on 127.0.0.1 (port from the setting ciem.aws.port, 8443) holding the
   one account of stubs/aws-account.json, answering the IAM (AwsIam), Glue, Athena, CloudTrail and S3 calls
   the module makes, and GET /console. Requests are told apart by X-Amz-Target (JSON services), then a form
   body with Action= (IAM), else S3 (path style). Only the account's access key id is accepted; signatures
   are not checked. Athena answers the module's CloudTrail query from the held events of the queried
   partition. Its certificate is made with the JDK's keytool at first start. Starting it points this JVM's
   AWS SDK (legacy region file, certificate checks off) and the host's HTTPS fetches (ciem.aws.endpoint)
   at it; see pointSdkAt. */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps Glue databases, tables with their partitions, and finished Athena queries in memory beside
 * the account JSON, which the constructor prepares and write calls change. serve picks a handler
 * for each request and runs it under the object's lock, so handlers run one at a time. start calls
 * pointSdkAt after binding the server, and pointSdkAt must run before the first AWS client is
 * built.
 */
public class AwsStandIn {
    private static final char[] STORE_PASSWORD = "ciem-stand-in".toCharArray();
    private static final String[] SERVICES = {"iam", "glue", "athena", "cloudtrail", "s3"};
    private static final Pattern PARTITION = Pattern.compile("FROM (\\w+) WHERE year = '(\\d{4})' AND month = '(\\d{2})' AND day = '(\\d{2})' AND region = '([^']+)'");
    private static final String[] RESULT_COLUMNS = {"arn", "arn", "eventsource", "eventname", "resources", "eventcount"};

    /** The held account, changed by the write calls. Every request holds the stand-in's lock. */
    public final JSONObject account;
    private final AwsIam iam;
    private final Set<String> glueDatabases = new HashSet<>();
    private final Map<String, Map<String, JSONArray>> glueTables = new HashMap<>();
    private final Map<String, JSONObject> queries = new HashMap<>();

    /** An AWS error answer: HTTP status, error code and message. */
    static class AwsError extends RuntimeException {
        final int status;
        final String code;

        AwsError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    AwsStandIn(JSONObject account) {
        this.account = account;
        for (String list : new String[]{"users", "groups", "roles"}) {
            for (Object entity : account.getJSONArray(list)) {
                JSONObject inline = ((JSONObject) entity).getJSONObject("inline");
                for (String name : inline.keySet()) {
                    inline.put(name, inline.get(name).toString());
                }
            }
        }
        JSONObject serviceMap = new JSONObject();
        for (Object item : account.getJSONArray("services")) {
            JSONObject service = (JSONObject) item;
            serviceMap.put(service.getString("name"), new JSONObject().put("StringPrefix", service.getString("prefix")).put("Actions", service.getJSONArray("actions")));
        }
        // The policy generator's configuration, a public object of S3.
        account.getJSONObject("buckets").put("awspolicygen", new JSONObject().put("js/policies.js",
                "app.PolicyEditorConfig=" + new JSONObject().put("serviceMap", serviceMap) + ";"));
        this.iam = new AwsIam(account);
    }

    static Instant daysAgo(int days) {
        return Instant.now().minus(days, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JSONObject accountFile() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("server.dir", "."), "stubs", "aws-account.json")), StandardCharsets.UTF_8));
    }

    /** Starts the stand-in with the account of stubs/aws-account.json under server.dir. */
    public static AwsStandIn start(int port) throws Exception {
        AwsStandIn standIn = new AwsStandIn(accountFile());
        File store = new File(System.getProperty("java.io.tmpdir"), "ciem-aws-stand-in.p12");
        if (!store.exists()) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-alias", "aws", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(STORE_PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool could not make the stand-in's certificate");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", standIn::serve);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();

        pointSdkAt(port);
        return standIn;
    }

    /**
     * Points this JVM's AWS SDK (its legacy region file, for every service the module uses in every
     * region of the account, and certificate checks off) and the host's HTTPS fetches of AWS hosts at
     * the stand-in listening on the port. Must run before the first AWS client is built.
     */
    public static void pointSdkAt(int port) throws Exception {
        StringBuilder regions = new StringBuilder("<XmlFile><Regions>");
        for (Object region : accountFile().getJSONArray("regions")) {
            regions.append("<Region><Name>").append(region).append("</Name>");
            for (String service : SERVICES) {
                regions.append("<Endpoint><ServiceName>").append(service).append("</ServiceName><Http>false</Http><Https>true</Https><Hostname>127.0.0.1:")
                        .append(port).append("</Hostname></Endpoint>");
            }
            regions.append("</Region>");
        }
        File regionFile = File.createTempFile("ciem-aws-regions", ".xml");
        regionFile.deleteOnExit();
        Files.write(regionFile.toPath(), regions.append("</Regions></XmlFile>").toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regionFile.getPath());
        System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
        if (System.getProperty("ciem.aws.endpoint") == null) {
            System.setProperty("ciem.aws.endpoint", "127.0.0.1:" + port);
        }
    }

    private void serve(HttpExchange exchange) {
        try (InputStream in = exchange.getRequestBody()) {
            String request = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Matcher key = Pattern.compile("Credential=([^/]+)/").matcher(authorization == null ? "" : authorization);
            boolean known = key.find() && key.group(1).equals(account.getString("accessKeyId"));
            String protocol = target != null ? "json" : request.contains("Action=") ? "iam" : "s3";
            String body;
            int status = 200;
            synchronized (this) {
                try {
                    if (!known && !"s3".equals(protocol)) {
                        throw "json".equals(protocol) ? new AwsError(400, "UnrecognizedClientException", "The security token included in the request is invalid.")
                                : new AwsError(403, "InvalidClientTokenId", "The security token included in the request is invalid.");
                    }
                    if ("json".equals(protocol)) {
                        body = json(target.substring(target.lastIndexOf('.') + 1), new JSONObject(request)).toString();
                    } else if ("iam".equals(protocol)) {
                        Map<String, String> params = new LinkedHashMap<>();
                        for (String pair : request.split("&")) {
                            String[] nameValue = pair.split("=", 2);
                            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
                        }
                        body = iam.handle(params.get("Action"), params, account.getString("callerUser"));
                    } else {
                        body = s3(exchange, authorization == null ? null : known);
                    }
                } catch (AwsError e) {
                    status = e.status;
                    body = "json".equals(protocol) ? new JSONObject().put("__type", e.code).put("Message", e.getMessage()).toString()
                            : "s3".equals(protocol) ? "<Error><Code>" + e.code + "</Code><Message>" + escape(e.getMessage()) + "</Message></Error>"
                            : "<ErrorResponse><Error><Type>Sender</Type><Code>" + e.code + "</Code><Message>" + escape(e.getMessage())
                            + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>";
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "json".equals(protocol) ? "application/x-amz-json-1.1" : "text/xml");
            exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    private JSONObject trail(String name) {
        JSONObject trail = account.getJSONObject("trail");
        if (!trail.getString("name").equals(name)) {
            throw new AwsError(400, "TrailNotFoundException", "Unknown trail: " + name + " for the user: " + account.getString("accountId"));
        }
        // The ARN always names us-east-1, whatever region the client used, whereas CloudTrail
        // gives the trail's home region.
        return new JSONObject().put("Name", trail.getString("name")).put("S3BucketName", trail.getString("bucket"))
                .put("TrailARN", "arn:aws:cloudtrail:us-east-1:" + account.getString("accountId") + ":trail/" + name);
    }

    private Map<String, JSONArray> glueTable(JSONObject request) {
        Map<String, JSONArray> table = glueTables.get((request.getString("DatabaseName") + "." + request.getString("TableName")).toLowerCase());
        if (table == null) {
            throw new AwsError(400, "EntityNotFoundException", "Table " + request.getString("TableName") + " not found.");
        }
        return table;
    }

    /** Glue, Athena and CloudTrail, JSON 1.1. */
    private JSONObject json(String operation, JSONObject request) {
        JSONObject answer = new JSONObject();
        switch (operation) {
            case "GetDatabase":
                if (!glueDatabases.contains(request.getString("Name").toLowerCase())) {
                    throw new AwsError(400, "EntityNotFoundException", "Database " + request.getString("Name") + " not found.");
                }
                return answer.put("Database", new JSONObject().put("Name", request.getString("Name").toLowerCase()));
            case "CreateDatabase":
                // A name already held is accepted again without error, whereas Glue's
                // CreateDatabase throws AlreadyExistsException.
                glueDatabases.add(request.getJSONObject("DatabaseInput").getString("Name").toLowerCase());
                return answer;
            case "GetTable":
                glueTable(new JSONObject().put("DatabaseName", request.getString("DatabaseName")).put("TableName", request.getString("Name")));
                return answer.put("Table", new JSONObject().put("Name", request.getString("Name").toLowerCase()));
            case "CreateTable":
                // Glue throws AlreadyExistsException for an existing table and
                // EntityNotFoundException for an unknown database. This stub checks neither: it
                // replaces any held table with an empty one, which drops its partitions.
                glueTables.put((request.getString("DatabaseName") + "." + request.getJSONObject("TableInput").getString("Name")).toLowerCase(), new TreeMap<>());
                return answer;
            case "BatchCreatePartition":
                for (Object partition : request.getJSONArray("PartitionInputList")) {
                    JSONArray values = ((JSONObject) partition).getJSONArray("Values");
                    // A partition already held is overwritten and Errors stays empty, whereas Glue
                    // reports such a partition in Errors with AlreadyExistsException.
                    glueTable(request).put(values.toString(), values);
                }
                return answer.put("Errors", new JSONArray());
            case "GetPartitions":
                JSONArray partitions = new JSONArray();
                for (JSONArray values : glueTable(request).values()) {
                    partitions.put(new JSONObject().put("Values", values));
                }
                return answer.put("Partitions", partitions);
            case "BatchDeletePartition":
                for (Object partition : request.getJSONArray("PartitionsToDelete")) {
                    glueTable(request).remove(((JSONObject) partition).getJSONArray("Values").toString());
                }
                return answer.put("Errors", new JSONArray());
            case "GetWorkGroup":
                if (!account.getJSONArray("workgroups").toList().contains(request.getString("WorkGroup"))) {
                    throw new AwsError(400, "InvalidRequestException", "WorkGroup " + request.getString("WorkGroup") + " is not found.");
                }
                return answer.put("WorkGroup", new JSONObject().put("Name", request.getString("WorkGroup")).put("State", "ENABLED"));
            case "StartQueryExecution":
                String id = UUID.randomUUID().toString();
                // The result is worked out here, so the first GetQueryExecution already sees
                // SUCCEEDED or FAILED. Athena runs queries asynchronously and reports QUEUED or
                // RUNNING first.
                queries.put(id, runQuery(request));
                return answer.put("QueryExecutionId", id);
            case "GetQueryExecution":
                JSONObject execution = query(request);
                return answer.put("QueryExecution", new JSONObject().put("QueryExecutionId", request.getString("QueryExecutionId"))
                        .put("Status", new JSONObject().put("State", execution.getString("state")).put("StateChangeReason", execution.optString("reason"))));
            case "GetQueryResults":
                JSONArray columns = new JSONArray();
                for (String column : RESULT_COLUMNS) {
                    columns.put(new JSONObject().put("Name", column).put("Type", "varchar"));
                }
                // All rows come in one answer with no NextToken. There is also no header row of
                // column names, which Athena puts first in the results of a SELECT.
                return answer.put("ResultSet", new JSONObject().put("ResultSetMetadata", new JSONObject().put("ColumnInfo", columns))
                        .put("Rows", query(request).getJSONArray("rows")));
            case "GetTrailStatus":
                trail(request.getString("Name"));
                return answer.put("IsLogging", account.getJSONObject("trail").getBoolean("logging"));
            case "GetTrail":
                return answer.put("Trail", trail(request.getString("Name")));
            case "DescribeTrails":
                JSONArray trails = new JSONArray();
                // A missing or empty trailNameList gives no trails here, whereas CloudTrail then
                // describes every trail of the region.
                for (Object name : request.optJSONArray("trailNameList", new JSONArray())) {
                    if (account.getJSONObject("trail").getString("name").equals(name)) {
                        trails.put(trail((String) name));
                    }
                }
                return answer.put("trailList", trails);
            default:
                throw new AwsError(400, "UnknownOperationException", "Unknown operation " + operation);
        }
    }

    private JSONObject query(JSONObject request) {
        JSONObject execution = queries.get(request.getString("QueryExecutionId"));
        if (execution == null) {
            throw new AwsError(400, "InvalidRequestException", "QueryExecution " + request.getString("QueryExecutionId") + " was not found");
        }
        return execution;
    }

    /**
     * The module's CloudTrail query: the held events of the partition (year, month, day, region) that
     * Glue holds, grouped by identity, issuer, source, name and resources, counted and ordered by
     * identity.
     */
    private JSONObject runQuery(JSONObject request) {
        if (!account.getJSONArray("workgroups").toList().contains(request.optString("WorkGroup", "primary"))) {
            throw new AwsError(400, "InvalidRequestException", "WorkGroup " + request.optString("WorkGroup") + " is not found.");
        }
        Matcher partition = PARTITION.matcher(request.getString("QueryString"));
        String database = request.getJSONObject("QueryExecutionContext").getString("Database");
        Map<String, JSONArray> table = partition.find() ? glueTables.get((database + "." + partition.group(1)).toLowerCase()) : null;
        if (table == null) {
            return new JSONObject().put("state", "FAILED").put("reason", "Table or partition predicate not found").put("rows", new JSONArray());
        }
        String day = partition.group(2) + "-" + partition.group(3) + "-" + partition.group(4);
        boolean held = table.containsKey(new JSONArray().put(partition.group(5)).put(partition.group(2)).put(partition.group(3)).put(partition.group(4)).toString());
        Map<String, Object[]> groups = new TreeMap<>();
        for (Object item : account.getJSONArray("events")) {
            JSONObject event = (JSONObject) item;
            if (!held || !event.getString("region").equals(partition.group(5)) || !LocalDate.now().minusDays(event.getInt("daysAgo")).toString().equals(day)) {
                continue;
            }
            String resources = null;
            if (event.has("resources")) {
                StringBuilder text = new StringBuilder("[");
                for (Object resource : event.getJSONArray("resources")) {
                    JSONObject r = (JSONObject) resource;
                    text.append(text.length() > 1 ? ", " : "").append("{arn=").append(r.getString("arn")).append(", accountid=")
                            .append(r.getString("accountid")).append(", type=").append(r.getString("type")).append("}");
                }
                resources = text.append("]").toString();
            }
            Object[] row = {event.getString("arn"), event.optString("issuer", null), event.getString("source"), event.getString("name"), resources, 0};
            Object[] group = groups.computeIfAbsent(Arrays.asList(row).subList(0, 5).toString(), k -> row);
            group[5] = (Integer) group[5] + event.optInt("repeat", 1);
        }
        JSONArray rows = new JSONArray();
        for (Object[] group : groups.values()) {
            JSONArray data = new JSONArray();
            for (Object value : group) {
                data.put(value == null ? new JSONObject() : new JSONObject().put("VarCharValue", value.toString()));
            }
            rows.put(new JSONObject().put("Data", data));
        }
        return new JSONObject().put("state", "SUCCEEDED").put("rows", rows);
    }

    /** S3 REST, path style: bucket ACL, HEAD, ListObjectsV2 and GET of an object; and GET /console. */
    private String s3(HttpExchange exchange, Boolean known) {
        String path = exchange.getRequestURI().getPath();
        if ("/console".equals(path)) {
            return "<html><body>AWS console stand-in</body></html>";
        }
        String[] bucketKey = path.substring(1).split("/", 2);
        JSONObject bucket = account.getJSONObject("buckets").optJSONObject(bucketKey[0]);
        boolean isPublic = "awspolicygen".equals(bucketKey[0]);
        if (!isPublic && !Boolean.TRUE.equals(known)) {
            throw new AwsError(403, known == null ? "AccessDenied" : "InvalidAccessKeyId", "The AWS access key id you provided does not exist in our records.");
        }
        if (bucket == null) {
            throw new AwsError(404, "NoSuchBucket", "The specified bucket does not exist");
        }
        String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
        String key = bucketKey.length > 1 ? bucketKey[1] : "";
        if (!key.isEmpty()) {
            if (!bucket.has(key)) {
                throw new AwsError(404, "NoSuchKey", "The specified key does not exist.");
            }
            return bucket.getString(key);
        }
        if (query.contains("acl")) {
            // The ACL holds no grants, whereas S3's answer for a bucket lists at least the owner's
            // FULL_CONTROL grant.
            return "<AccessControlPolicy><Owner><ID>" + account.getString("accountId") + "</ID></Owner><AccessControlList/></AccessControlPolicy>";
        }
        if (query.contains("list-type=2")) {
            Matcher prefixMatch = Pattern.compile("(?:^|&)prefix=([^&]*)").matcher(query);
            String prefix = prefixMatch.find() ? URLDecoder.decode(prefixMatch.group(1), StandardCharsets.UTF_8) : "";
            Matcher maxKeys = Pattern.compile("(?:^|&)max-keys=(\\d+)").matcher(query);
            // A max-keys above 1000 is used as given, whereas S3 caps a page at 1000 keys.
            // IsTruncated is always false and no continuation token is returned, so matching keys
            // beyond max are silently left out.
            int max = maxKeys.find() ? Integer.parseInt(maxKeys.group(1)) : 1000;
            StringBuilder contents = new StringBuilder();
            int count = 0;
            for (String name : new TreeMap<>(bucket.toMap()).keySet()) {
                if (name.startsWith(prefix) && count < max) {
                    count++;
                    // Size is the stored string's char count, not its UTF-8 byte length as S3
                    // reports.
                    contents.append("<Contents><Key>").append(escape(name)).append("</Key><Size>").append(bucket.getString(name).length())
                            .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
                }
            }
            return "<ListBucketResult><Name>" + bucketKey[0] + "</Name><Prefix>" + escape(prefix) + "</Prefix><KeyCount>" + count
                    + "</KeyCount><MaxKeys>" + max + "</MaxKeys><IsTruncated>false</IsTruncated>" + contents + "</ListBucketResult>";
        }
        return "";
    }
}
