package org.ralvizo.ext.secrets.aws;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Deliberately minimal extractor for JDBC URLs supported by the {@code aws-rds-iam} feature.
 *
 * <p>Only {@link Engine#POSTGRESQL PostgreSQL} and {@link Engine#MYSQL MySQL} are supported.</p>
 *
 * <p>The parser extracts host, port (with engine default when absent), optional database name,
 * and key=value query parameters (for SSL validation). IPv6 host literals are not supported.
 * Unsupported input raises {@link IllegalArgumentException}.</p>
 */
public final class JdbcUrlParser {

    /**
     * Each scheme is matched against the lower-cased URL scheme, and its default port is used when
     * the URL has none.
     */
    public enum Engine {
        POSTGRESQL("postgresql", 5432),
        MYSQL("mysql", 3306);

        private final String scheme;
        private final int defaultPort;

        Engine(String scheme, int defaultPort) {
            this.scheme = scheme;
            this.defaultPort = defaultPort;
        }

        public String getScheme() {
            return scheme;
        }

        public int getDefaultPort() {
            return defaultPort;
        }
    }

    /**
     * Immutable parse result. Case-sensitivity is preserved here; {@link #findQueryParam} applies
     * an exact-case lookup. Engine-specific SSL validation lives in
     * {@link AWSRdsIamValueModifier#validateSsl}, not at the parse layer.
     */
    public static final class ParsedUrl {
        private final Engine engine;
        private final String host;
        private final int port;
        private final String database;
        private final Map<String, String> queryParams;
        // Populated when the URL declared the same param (case-insensitively) more than once,
        // so later layers can reject duplicates as ambiguous without re-parsing.
        private final Set<String> duplicateKeys;

        /**
         * Instances are created only by parse. The query map keeps URL order when the query is
         * non-empty.
         */
        private ParsedUrl(Engine engine, String host, int port, String database,
                          Map<String, String> queryParams, Set<String> duplicateKeys) {
            this.engine = engine;
            this.host = host;
            this.port = port;
            this.database = database;
            this.queryParams = queryParams;
            this.duplicateKeys = duplicateKeys;
        }

        public Engine getEngine() {
            return engine;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getDatabase() {
            return database;
        }

        public Map<String, String> getQueryParams() {
            return queryParams;
        }

        /**
         * Returns the value of a query parameter using exact-case lookup, since JDBC drivers treat
         * mis-cased parameter names as absent.
         *
         * @param name expected query param name with its canonical casing
         * @return the URL-decoded value, or null if absent
         */
        public String findQueryParam(String name) {
            // The lookup is exact-case, so "SSLMODE" in the URL does not match "sslmode".
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                if (entry.getKey().equals(name)) {
                    return entry.getValue();
                }
            }
            return null;
        }

        /**
         * Returns the URL's declared name for a parameter that differs from {@code expectedCanonicalName}
         * only by casing, or {@code null} if there is none. Lets {@link AWSRdsIamValueModifier#validateSsl}
         * emit a precise diagnostic for the mis-cased case instead of lumping it with the
         * missing-param case.
         */
        public String findMisCasedParamName(String expectedCanonicalName) {
            for (String key : queryParams.keySet()) {
                // An exact match is skipped, and the first key that differs only by case is
                // returned.
                if (!key.equals(expectedCanonicalName) && key.equalsIgnoreCase(expectedCanonicalName)) {
                    return key;
                }
            }
            return null;
        }

        /**
         * Whether the URL declared {@code name} more than once (case-insensitive), so downstream
         * layers can reject ambiguous input.
         */
        public boolean hasDuplicateParam(String name) {
            // duplicateKeys holds the first-seen spelling, so the lookup ignores case to find it
            // under any casing.
            for (String key : duplicateKeys) {
                if (key.equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    private JdbcUrlParser() {
    }

    /**
     * Parses a JDBC URL. Accepts optional {@code "aws-wrapper:"} scheme prefix. Throws
     * {@link IllegalArgumentException} with a user-facing message for any unsupported input
     * so callers can surface the message directly.
     */
    public static ParsedUrl parse(String jdbcUrl) {
        if (jdbcUrl == null || jdbcUrl.isEmpty()) {
            throw new IllegalArgumentException("JDBC URL is required to generate an RDS IAM token.");
        }
        if (!jdbcUrl.startsWith(JDBC_PREFIX)) {
            throw new IllegalArgumentException(
                    "Expected a JDBC URL starting with 'jdbc:' but found: " + jdbcUrl);
        }
        String afterPrefix = jdbcUrl.substring(JDBC_PREFIX.length());
        // allow the AWS JDBC Wrapper prefix
        if (afterPrefix.startsWith(AWS_WRAPPER_PREFIX)) {
            afterPrefix = afterPrefix.substring(AWS_WRAPPER_PREFIX.length());
        }
        // IPv6 host literals are rejected before URI parsing
        if (afterPrefix.contains("[") || afterPrefix.contains("]")) {
            // A bracket anywhere in the rest of the URL, including the query string, is rejected.
            throw new IllegalArgumentException(
                    "IPv6 host literals are not supported in JDBC URLs for RDS IAM; "
                            + "use the cluster or instance DNS endpoint instead.");
        }

        // We use java.net.URI to tokenize scheme://[userinfo@]host[:port]/db?params.
        URI uri;
        try {
            // The URL is parsed without its "jdbc:" prefix, so the scheme is the engine name.
            uri = new URI(afterPrefix);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(
                    "Could not parse JDBC URL: " + jdbcUrl + " (" + e.getMessage() + ")", e);
        }

        Engine engine = engineFromScheme(uri.getScheme(), jdbcUrl);
        // java.net.URI returns a null host when it cannot read the authority as a server name (for
        // example, one containing an underscore), and that case is reported as a missing host.
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("JDBC URL is missing a host: " + jdbcUrl);
        }
        // With no explicit port, the engine default is used: 5432 for PostgreSQL and 3306 for
        // MySQL.
        int port = uri.getPort() == -1 ? engine.getDefaultPort() : uri.getPort();
        String database = extractDatabase(uri.getPath());
        QueryParseResult queryResult = parseQuery(uri.getRawQuery());

        return new ParsedUrl(engine, host, port, database, queryResult.params, queryResult.duplicateKeys);
    }

    private static Engine engineFromScheme(String scheme, String jdbcUrl) {
        if (scheme == null) {
            throw new IllegalArgumentException("JDBC URL is missing a scheme: " + jdbcUrl);
        }
        // The scheme matches without regard to case, so "PostgreSQL" selects POSTGRESQL.
        String normalized = scheme.toLowerCase(Locale.ROOT);
        for (Engine engine : Engine.values()) {
            if (engine.getScheme().equals(normalized)) {
                return engine;
            }
        }
        throw new IllegalArgumentException(
                "Unsupported JDBC scheme for RDS IAM: '" + scheme
                        + "'. Supported schemes: postgresql, mysql.");
    }

    private static String extractDatabase(String path) {
        // An empty path or a bare "/" means no database name.
        if (path == null || path.isEmpty() || "/".equals(path)) {
            return null;
        }
        String stripped = path.startsWith("/") ? path.substring(1) : path;
        int slash = stripped.indexOf('/');
        // Only the first path segment is kept: "/orders/extra" gives "orders".
        return slash < 0 ? stripped : stripped.substring(0, slash);
    }

    /**
     * Pairs the query map with the keys of any parameter the URL declared more than once
     * (case-insensitively), so {@link ParsedUrl#hasDuplicateParam} can reject ambiguous inputs.
     */
    private static final class QueryParseResult {
        final Map<String, String> params;
        final Set<String> duplicateKeys;

        QueryParseResult(Map<String, String> params, Set<String> duplicateKeys) {
            this.params = params;
            this.duplicateKeys = duplicateKeys;
        }
    }

    /**
     * Parses the query string, URL-decoding keys and values individually. Keys are never
     * lower-cased, because the SSL parameters are case-sensitive and lowercasing would hide intent
     * (e.g. {@code sslmode} vs {@code sslMode} on MySQL).
     *
     * <p>A key repeated with the same casing keeps its last value in the map. {@code duplicateKeys}
     * records the first-seen name of any parameter the URL emitted more than once, ignoring case.
     * Validation of duplicate SSL parameters happens in {@link AWSRdsIamValueModifier#validateSsl}.</p>
     */
    private static QueryParseResult parseQuery(String query) {
        if (query == null || query.isEmpty()) {
            // A missing or empty query yields immutable empty collections.
            return new QueryParseResult(Collections.emptyMap(), Collections.emptySet());
        }
        Map<String, String> result = new LinkedHashMap<>();
        Set<String> duplicateKeys = new HashSet<>();
        // Manual split so duplicate keys are tracked.
        for (String pair : query.split("&")) {
            // Empty pairs from "&&" are skipped, and a pair with no '=' is stored with an empty
            // value.
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String rawKey = eq < 0 ? pair : pair.substring(0, eq);
            String rawValue = eq < 0 ? "" : pair.substring(eq + 1);
            // URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed
            // percent escape.
            String key = URLDecoder.decode(rawKey, StandardCharsets.UTF_8);
            String value = URLDecoder.decode(rawValue, StandardCharsets.UTF_8);
            // Case-insensitive duplicate detection: names differing only in case count as the
            // same parameter declared twice.
            for (String existing : result.keySet()) {
                if (existing.equalsIgnoreCase(key)) {
                    // For example, "sslmode=require&SSLMODE=disable" records "sslmode", and the
                    // map holds both keys.
                    duplicateKeys.add(existing);
                    break;
                }
            }
            // A key repeated with the same casing overwrites the earlier value, so the last
            // occurrence wins.
            result.put(key, value);
        }
        return new QueryParseResult(result, duplicateKeys);
    }

    private static final String JDBC_PREFIX = "jdbc:";
    private static final String AWS_WRAPPER_PREFIX = "aws-wrapper:";

}
