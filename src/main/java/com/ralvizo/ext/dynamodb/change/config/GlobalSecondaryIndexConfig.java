package com.ralvizo.ext.dynamodb.change.config;

import lombok.Data;

@Data
public class GlobalSecondaryIndexConfig extends AbstractDynamodbConfigSerializable {

    private String indexName;
    private KeySchemaConfig keySchema;
    private ProjectionConfig projection;
    /**
     * Null leaves the index without capacity settings, as on a PAY_PER_REQUEST table.
     */
    private ProvisionedThroughputConfig provisionedThroughput;

    @Override
    public String getSerializedObjectName() {
        return "globalSecondaryIndex";
    }
}
