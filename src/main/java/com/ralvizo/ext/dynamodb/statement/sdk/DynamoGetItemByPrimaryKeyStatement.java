/*
 * Fetches a single item by key with the enhanced client, maps it through the schema, and casts it
 * to the type the caller asks for.
 */
package com.ralvizo.ext.dynamodb.statement.sdk;

import com.ralvizo.ext.dynamodb.database.DynamoDatabase;
import com.ralvizo.ext.dynamodb.statement.DynamoQueryForObjectStatement;

import software.amazon.awssdk.enhanced.dynamodb.DynamoDbEnhancedClient;
import software.amazon.awssdk.enhanced.dynamodb.Key;
import software.amazon.awssdk.enhanced.dynamodb.TableSchema;

/**
 * Reads one item by its primary key through the enhanced client; a missing item answers null.
 */
public class DynamoGetItemByPrimaryKeyStatement<T> extends AbstractDynamoSDKStatement implements DynamoQueryForObjectStatement {

    private final TableSchema<T> tableSchema;
    private final Key key;

    public DynamoGetItemByPrimaryKeyStatement(String tableName, TableSchema<T> tableSchema, Key key) {
        this.tableName = tableName;
        this.tableSchema = tableSchema;
        this.key = key;
    }

    /**
     * R is separate from the class's T, so requiredType must be T or one of its supertypes, or the
     * cast throws ClassCastException; a missing item casts to null.
     */
    @Override
    public <R> R queryForObject(DynamoDatabase database, Class<R> requiredType) {
        DynamoDbEnhancedClient enhancedClient = enhancedClient(database);
        return requiredType.cast(enhancedClient.table(tableName, tableSchema).getItem(key));
    }
}
