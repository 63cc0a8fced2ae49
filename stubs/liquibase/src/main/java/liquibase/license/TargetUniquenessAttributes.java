/*
 * STAND-IN for the host's per-target descriptor, which belongs to a later Liquibase than liquibase-core
 * 4.33.0, the open-source host this extension runs in. Only the builder and getters of what
 * DynamoDatabase sets.
 */
package liquibase.license;

import java.util.Map;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class TargetUniquenessAttributes {

    private final String sanitizedUrl;
    private final String databaseName;
    private final String catalog;
    private final String schema;
    private final Map<String, String> additionalAttributes;
    private final UUID targetId;
}
