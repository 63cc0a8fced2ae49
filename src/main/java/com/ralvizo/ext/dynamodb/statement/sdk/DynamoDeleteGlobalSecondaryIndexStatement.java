/*
 * Removes one named global secondary index from a table with a single UpdateTable delete action,
 * then waits through the index-deletion helper instead of the table-level update wait.
 */
package com.ralvizo.ext.dynamodb.statement.sdk;

import com.ralvizo.ext.dynamodb.database.DynamoDatabase;
import com.ralvizo.ext.dynamodb.statement.util.DynamoTableStatementsUtils;

import liquibase.exception.DatabaseException;

import software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndexUpdate;
import software.amazon.awssdk.services.dynamodb.model.UpdateTableRequest;

public class DynamoDeleteGlobalSecondaryIndexStatement extends AbstractDynamoUpdateTableStatement {

    private final String globalSecondaryIndexName;

    public DynamoDeleteGlobalSecondaryIndexStatement(String tableName, String globalSecondaryIndexName) {
        this.tableName = tableName;
        this.globalSecondaryIndexName = globalSecondaryIndexName;
    }

    @Override
    protected UpdateTableRequest makeUpdateTableRequest() {
        // Only the index name is sent; unlike index creation, no attribute definitions go with it.
        return UpdateTableRequest.builder()
            .globalSecondaryIndexUpdates(GlobalSecondaryIndexUpdate.builder()
                .delete(b -> b.indexName(globalSecondaryIndexName))
                .build())
            .tableName(tableName)
            .build();
    }

    @Override
    protected void waitForCompletion(DynamoDatabase database) throws DatabaseException {
        // Passes the table and index name to the deletion helper; execute returns only after this
        // call does.
        DynamoTableStatementsUtils.waitUntilIndexIsDeleted(database, tableName,
            globalSecondaryIndexName, this.getClass());
    }
}
