/*
 * STAND-IN for the host's target id generator, which belongs to a later Liquibase than liquibase-core
 * 4.33.0, the open-source host this extension runs in: the same inputs always give the same id.
 */
package liquibase.license;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public final class TargetIdGenerator {

    private TargetIdGenerator() {
    }

    public static UUID generateTargetId(String url, String databaseName, String catalog, String schema,
                                        Map<String, String> attributes) {
        String key = String.join("\u0000", String.valueOf(url), String.valueOf(databaseName),
                String.valueOf(catalog), String.valueOf(schema), String.valueOf(attributes));
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }
}
