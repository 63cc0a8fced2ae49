/*
 * Changes the provisioned read and write capacity of one existing global secondary index.
 * makeUpdateTableRequest sends a single update action for that index, and waitForCompletion waits
 * on it through the index-active helper rather than the table-level wait.
 */
package com.ralvizo.ext.dynamodb.statement.sdk;

import com.ralvizo.ext.dynamodb.change.config.ProvisionedThroughputConfig;
import com.ralvizo.ext.dynamodb.database.DynamoDatabase;
import com.ralvizo.ext.dynamodb.statement.util.DynamoTableStatementsUtils;

import liquibase.exception.DatabaseException;

import software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndexUpdate;
import software.amazon.awssdk.services.dynamodb.model.UpdateGlobalSecondaryIndexAction;
import software.amazon.awssdk.services.dynamodb.model.UpdateTableRequest;

public class DynamoUpdateGlobalSecondaryIndexStatement extends AbstractDynamoUpdateTableStatement {

    /**
     * Must be non-null: it is read when the request is built during execute, not in the
     * constructor, so a null value fails there with NullPointerException.
     */
    private final ProvisionedThroughputConfig provisionedThroughputConfig;
    private final String indexName;

    public DynamoUpdateGlobalSecondaryIndexStatement(String tableName, String indexName,
                                                     ProvisionedThroughputConfig provisionedThroughputConfig) {
        this.tableName = tableName;
        this.indexName = indexName;
        this.provisionedThroughputConfig = provisionedThroughputConfig;
    }

    @Override
    protected UpdateTableRequest makeUpdateTableRequest() {
        // No attribute definitions are sent, since the index's key schema does not change.
        return UpdateTableRequest.builder()
            .tableName(tableName)
            .globalSecondaryIndexUpdates(buildGlobalSecondaryIndex())
            .build();
    }

    @Override
    protected void waitForCompletion(DynamoDatabase database) throws DatabaseException {
        DynamoTableStatementsUtils.waitUntilIndexIsActive(database, tableName, indexName,
            this.getClass());
    }

    private GlobalSecondaryIndexUpdate buildGlobalSecondaryIndex() {
        // Both capacity values are always set; unlike index creation, no branch leaves throughput
        // out.
        UpdateGlobalSecondaryIndexAction.Builder indexActionBuilder = UpdateGlobalSecondaryIndexAction.builder()
            .indexName(indexName)
            .provisionedThroughput(p -> p
                .readCapacityUnits(provisionedThroughputConfig.getReadCapacityUnits())
                .writeCapacityUnits(provisionedThroughputConfig.getWriteCapacityUnits())
            );

        return GlobalSecondaryIndexUpdate.builder().update(indexActionBuilder.build()).build();
    }
}
