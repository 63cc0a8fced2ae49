/*
 * Describes one local secondary index by name, key schema and projection; unlike the global index
 * config it carries no provisioned throughput.
 */
package com.ralvizo.ext.dynamodb.change.config;

import lombok.Data;

@Data
public class LocalSecondaryIndexConfig extends AbstractDynamodbConfigSerializable {

    private String indexName;
    private KeySchemaConfig keySchema;
    private ProjectionConfig projection;

    @Override
    public String getSerializedObjectName() {
        return "localSecondaryIndex";
    }
}
