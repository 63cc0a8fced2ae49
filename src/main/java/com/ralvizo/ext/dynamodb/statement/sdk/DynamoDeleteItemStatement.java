package com.ralvizo.ext.dynamodb.statement.sdk;

import com.ralvizo.ext.dynamodb.database.DynamoDatabase;
import com.ralvizo.ext.dynamodb.statement.DynamoUpdateStatement;

import software.amazon.awssdk.enhanced.dynamodb.DynamoDbEnhancedClient;
import software.amazon.awssdk.enhanced.dynamodb.Key;
import software.amazon.awssdk.enhanced.dynamodb.TableSchema;

/**
 * Deletes one item by its primary key through the enhanced client.
 */
public class DynamoDeleteItemStatement<T> extends AbstractDynamoSDKStatement implements DynamoUpdateStatement {

    private final TableSchema<T> tableSchema;
    private final Key key;

    public DynamoDeleteItemStatement(String tableName, TableSchema<T> tableSchema, Key key) {
        this.tableName = tableName;
        this.tableSchema = tableSchema;
        this.key = key;
    }

    /**
     * Answers 1 once the delete is sent; DynamoDB deletes a missing key without complaint.
     */
    @Override
    public int update(DynamoDatabase database) {
        DynamoDbEnhancedClient enhancedClient = enhancedClient(database);
        enhancedClient.table(tableName, tableSchema).deleteItem(key);
        return 1;
    }
}
