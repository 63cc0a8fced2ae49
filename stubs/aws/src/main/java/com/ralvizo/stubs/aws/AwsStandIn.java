/*
 * STAND-IN for Amazon DynamoDB, S3 and STS, for local runs and tests: not a real AWS service, and no part of
 * the extension. One HTTP port on localhost serves DynamoDB's JSON 1.0 protocol, S3's path-style REST and STS's
 * AssumeRole, every answer computed from state kept in memory. Tests start it in-process; by hand it is
 * started with: mvn -q test-compile exec:java -Dexec.args="4566 my-bucket"
 */
package com.ralvizo.stubs.aws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Amazon DynamoDB, S3 and STS stand-in on one port of the loopback address, reached as http://localhost:PORT
 * or http://127.0.0.1:PORT. A request with X-Amz-Target DynamoDB_20120810.* is DynamoDB; a POST to / is STS;
 * anything else is S3, path-style: /bucket?list-type=2 lists, GET and PUT /bucket/key read and write objects.
 * Only the buckets named at start exist.
 */
public final class AwsStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String S3_NAMESPACE = "http://s3.amazonaws.com/doc/2006-03-01/";
    private static final String STS_NAMESPACE = "https://sts.amazonaws.com/doc/2011-06-15/";
    private static final Pattern ROLE_ARN = Pattern.compile("arn:(aws[a-z-]*):iam::(\\d{12}):role/(?:[\\w+=,.@-]+/)*([\\w+=,.@-]{1,64})");
    private static final Pattern SESSION_NAME = Pattern.compile("[\\w+=,.@-]{2,64}");
    private static final Pattern REGION = Pattern.compile("Credential=[^/]+/\\d{8}/([^/]+)/");
    private static final DateTimeFormatter ISO_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);

    /** A stored object: its bytes, content type and time of writing. */
    private record S3Object(byte[] data, String contentType, Instant lastModified) {

        String etag() {
            try {
                return '"' + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)) + '"';
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        String crc32() {
            CRC32 crc = new CRC32();
            crc.update(data);
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
        }
    }

    private final HttpServer server;
    private final ExecutorService threads;
    private final DynamoStandIn dynamo = new DynamoStandIn();
    private final Map<String, NavigableMap<String, S3Object>> buckets = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private AwsStandIn(int port, String... bucketNames) throws IOException {
        for (String bucket : bucketNames) {
            buckets.put(bucket, new ConcurrentSkipListMap<>());
        }
        threads = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "aws-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a stand-in.
     *
     * @param port    the port to listen on, 0 for a free one
     * @param buckets the S3 buckets it serves, empty at start
     */
    public static AwsStandIn start(int port, String... buckets) throws IOException {
        return new AwsStandIn(port, buckets);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    /**
     * Runs a stand-in until the process ends.
     *
     * @param args the port (4566 when none is given), then the buckets to serve
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        AwsStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 4566,
                args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
        System.out.println("AWS stand-in (DynamoDB, S3, STS; not a real AWS service) listening on http://localhost:"
                + standIn.getPort() + " and http://127.0.0.1:" + standIn.getPort() + ", serving buckets: "
                + (standIn.buckets.isEmpty() ? "none" : String.join(", ", standIn.buckets.keySet())));
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            if (target != null && target.startsWith("DynamoDB_20120810.")) {
                dynamo(exchange, target.substring("DynamoDB_20120810.".length()), body);
            } else if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals("/")) {
                sts(exchange, query(new String(body, StandardCharsets.UTF_8)));
            } else {
                s3(exchange, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the answer was under way already
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.getResponseHeaders().set("x-amz-request-id", UUID.randomUUID().toString());
        boolean noBody = body.length == 0 || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Query string or form fields, decoded. */
    private static Map<String, String> query(String raw) {
        Map<String, String> fields = new HashMap<>();
        for (String field : raw == null ? new String[0] : raw.split("&")) {
            int equals = field.indexOf('=');
            if (!field.isEmpty()) {
                fields.put(URLDecoder.decode(equals < 0 ? field : field.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(field.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /******************************************
     **************** DynamoDB ****************
     *****************************************/

    private void dynamo(HttpExchange exchange, String operation, byte[] body) throws IOException {
        // The Authorization header is read only for the region in its credential scope, falling
        // back to us-east-1 when it is absent, and the signature is never checked; DynamoDB
        // refuses requests whose SigV4 signature does not verify.
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher region = REGION.matcher(authorization == null ? "" : authorization);
        ObjectNode response;
        int status = 200;
        try {
            response = dynamo.handle(operation, JSON.readTree(body), region.find() ? region.group(1) : "us-east-1");
        } catch (DynamoStandIn.DynamoError e) {
            status = 400;
            response = JSON.createObjectNode();
            response.put("__type", "com.amazonaws.dynamodb.v20120810#" + e.name);
            response.put("message", e.getMessage());
            if (e.reasons != null) {
                response.set("CancellationReasons", e.reasons);
            }
        }
        send(exchange, status, "application/x-amz-json-1.0", JSON.writeValueAsBytes(response));
    }

    /******************************************
     ******************* S3 *******************
     *****************************************/

    private void s3(HttpExchange exchange, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        // Only buckets named at start exist here, so a PUT to an unknown bucket gets NoSuchBucket,
        // while S3 would create the bucket.
        NavigableMap<String, S3Object> objects = buckets.get(bucket);
        if (objects == null) {
            s3Error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist", "BucketName", bucket);
        } else if (key.isEmpty() && method.equals("GET")) {
            listObjects(exchange, bucket, objects);
        } else if (!key.isEmpty() && method.equals("PUT")) {
            Headers headers = exchange.getRequestHeaders();
            boolean chunked = String.valueOf(headers.getFirst("Content-Encoding")).contains("aws-chunked")
                    || String.valueOf(headers.getFirst("x-amz-content-sha256")).startsWith("STREAMING-");
            String contentType = headers.getFirst("Content-Type");
            S3Object object = new S3Object(chunked ? decodeChunks(body) : body,
                    contentType == null ? "application/octet-stream" : contentType, Instant.now());
            objects.put(key, object);
            exchange.getResponseHeaders().set("ETag", object.etag());
            exchange.getResponseHeaders().set("x-amz-checksum-crc32", object.crc32());
            send(exchange, 200, "application/xml", new byte[0]);
        } else if (!key.isEmpty() && (method.equals("GET") || method.equals("HEAD"))) {
            S3Object object = objects.get(key);
            if (object == null) {
                s3Error(exchange, 404, "NoSuchKey", "The specified key does not exist.", "Key", key);
                return;
            }
            Headers headers = exchange.getResponseHeaders();
            headers.set("ETag", object.etag());
            headers.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(object.lastModified().atZone(ZoneOffset.UTC)));
            if ("ENABLED".equals(exchange.getRequestHeaders().getFirst("x-amz-checksum-mode"))) {
                headers.set("x-amz-checksum-crc32", object.crc32());
                headers.set("x-amz-checksum-type", "FULL_OBJECT");
            }
            send(exchange, 200, object.contentType(), object.data());
        } else {
            s3Error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.",
                    "Method", method);
        }
    }

    /**
     * The data of an aws-chunked body: chunks "hex-size[;chunk-signature=...]\r\n data \r\n", ending with a
     * 0-size chunk and its trailers.
     */
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int position = 0;
        while (true) {
            int lineEnd = position;
            while (body[lineEnd] != '\r' || body[lineEnd + 1] != '\n') {
                lineEnd++;
            }
            String header = new String(body, position, lineEnd - position, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";", 2)[0].trim(), 16);
            if (size == 0) {
                return data.toByteArray();
            }
            data.write(body, lineEnd + 2, size);
            position = lineEnd + 2 + size + 2;
        }
    }

    /** ListObjectsV2: keys under the prefix in order, max-keys of them, after the continuation token's key. */
    private static void listObjects(HttpExchange exchange, String bucket, NavigableMap<String, S3Object> objects)
            throws IOException {
        // Only prefix, max-keys and continuation-token are read; a delimiter is ignored, so no
        // CommonPrefixes come back as S3 would give.
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String prefix = query.getOrDefault("prefix", "");
        int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "1000"));
        String token = query.get("continuation-token");
        String after = token == null ? null : new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
        StringBuilder contents = new StringBuilder();
        int count = 0;
        String last = null;
        boolean truncated = false;
        for (Map.Entry<String, S3Object> entry : (after != null && after.compareTo(prefix) >= 0
                ? objects.tailMap(after, false) : objects.tailMap(prefix, true)).entrySet()) {
            if (!entry.getKey().startsWith(prefix)) {
                break;
            }
            if (count == maxKeys) {
                truncated = last != null;
                break;
            }
            count++;
            last = entry.getKey();
            S3Object object = entry.getValue();
            contents.append("<Contents><Key>").append(xml(last))
                    .append("</Key><LastModified>").append(ISO_MILLIS.format(object.lastModified()))
                    .append("</LastModified><ETag>").append(xml(object.etag()))
                    .append("</ETag><Size>").append(object.data().length)
                    .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult xmlns=\"" + S3_NAMESPACE + "\">"
                + "<Name>" + xml(bucket) + "</Name><Prefix>" + xml(prefix) + "</Prefix>"
                + (token == null ? "" : "<ContinuationToken>" + xml(token) + "</ContinuationToken>")
                + "<KeyCount>" + count + "</KeyCount><MaxKeys>" + maxKeys + "</MaxKeys>"
                + "<IsTruncated>" + truncated + "</IsTruncated>" + contents
                + (truncated ? "<NextContinuationToken>" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(last.getBytes(StandardCharsets.UTF_8)) + "</NextContinuationToken>" : "")
                + "</ListBucketResult>";
        send(exchange, 200, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void s3Error(HttpExchange exchange, int status, String code, String message, String field, String value)
            throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + xml(message)
                + "</Message><" + field + ">" + xml(value) + "</" + field + "><RequestId>" + UUID.randomUUID()
                + "</RequestId></Error>";
        send(exchange, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    /******************************************
     ******************* STS ******************
     *****************************************/

    /** AssumeRole: fresh temporary credentials, and the assumed-role user made of the role and the session name. */
    private void sts(HttpExchange exchange, Map<String, String> form) throws IOException {
        // Only AssumeRole is served, and the caller's credentials are never checked. Any
        // well-formed ARN gets credentials here, while STS requires the role to exist and trust
        // the caller.
        if (!"AssumeRole".equals(form.get("Action"))) {
            stsError(exchange, "InvalidAction", "Could not find operation " + form.get("Action") + " for version "
                    + form.get("Version"));
            return;
        }
        String roleArn = form.getOrDefault("RoleArn", "");
        String session = form.getOrDefault("RoleSessionName", "");
        Matcher role = ROLE_ARN.matcher(roleArn);
        if (!role.matches()) {
            stsError(exchange, "ValidationError", roleArn + " is invalid: a role ARN is arn:aws:iam::<account>:role/<name>");
            return;
        }
        if (!SESSION_NAME.matcher(session).matches()) {
            stsError(exchange, "ValidationError", "1 validation error detected: Value '" + session + "' at 'roleSessionName' "
                    + "failed to satisfy constraint: Member must satisfy regular expression pattern: [\\w+=,.@-]{2,64}");
            return;
        }
        // DurationSeconds is taken as given, with no range check, while STS refuses durations
        // outside the role's allowed range, for example below 900 seconds.
        Instant expiration = Instant.now().plusSeconds(Long.parseLong(form.getOrDefault("DurationSeconds", "3600")))
                .truncatedTo(ChronoUnit.SECONDS);
        String roleId;
        try {
            roleId = "AROA" + HexFormat.of().withUpperCase().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(roleArn.getBytes(StandardCharsets.UTF_8))).substring(0, 17);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String xml = "<AssumeRoleResponse xmlns=\"" + STS_NAMESPACE + "\"><AssumeRoleResult><Credentials>"
                + "<AccessKeyId>ASIA" + HexFormat.of().withUpperCase().formatHex(randomBytes(8)) + "</AccessKeyId>"
                + "<SecretAccessKey>" + Base64.getEncoder().encodeToString(randomBytes(30)) + "</SecretAccessKey>"
                + "<SessionToken>" + Base64.getEncoder().encodeToString(randomBytes(96)) + "</SessionToken>"
                + "<Expiration>" + expiration + "</Expiration></Credentials>"
                + "<AssumedRoleUser><AssumedRoleId>" + roleId + ":" + xml(session) + "</AssumedRoleId>"
                + "<Arn>arn:" + role.group(1) + ":sts::" + role.group(2) + ":assumed-role/" + xml(role.group(3)) + "/"
                + xml(session) + "</Arn></AssumedRoleUser></AssumeRoleResult>"
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></AssumeRoleResponse>";
        send(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static void stsError(HttpExchange exchange, String code, String message) throws IOException {
        String xml = "<ErrorResponse xmlns=\"" + STS_NAMESPACE + "\"><Error><Type>Sender</Type><Code>" + code
                + "</Code><Message>" + xml(message) + "</Message></Error><RequestId>" + UUID.randomUUID()
                + "</RequestId></ErrorResponse>";
        send(exchange, 400, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }
}
