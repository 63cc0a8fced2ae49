/*
 * Reads every item of one table through the enhanced client's scan and maps each one to T with the
 * given schema, gathering them all into one list.
 */
package com.ralvizo.ext.dynamodb.statement.sdk;

import com.ralvizo.ext.dynamodb.database.DynamoDatabase;
import com.ralvizo.ext.dynamodb.statement.DynamoQueryForListStatement;

import java.util.List;

import software.amazon.awssdk.enhanced.dynamodb.DynamoDbEnhancedClient;
import software.amazon.awssdk.enhanced.dynamodb.TableSchema;

/**
 * Scans a whole table, every page, into its items.
 */
public class DynamoFindAllItemsStatement<T> extends AbstractDynamoSDKStatement implements DynamoQueryForListStatement<T> {

    /**
     * Maps stored attributes to T; it must fit the items the table holds.
     */
    private final TableSchema<T> tableSchema;

    public DynamoFindAllItemsStatement(String tableName, TableSchema<T> tableSchema) {
        this.tableName = tableName;
        this.tableSchema = tableSchema;
    }

    @Override
    public List<T> queryForList(DynamoDatabase database) {
        DynamoDbEnhancedClient enhancedClient = enhancedClient(database);
        // The scan's item iterable fetches the next page as it is consumed, and toList drains all
        // of them, giving an unmodifiable list held fully in memory.
        return enhancedClient.table(tableName, tableSchema).scan().items().stream().toList();
    }
}
