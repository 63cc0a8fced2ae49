package com.ralvizo.ext.dynamodb.statement.sdk;

import com.ralvizo.ext.dynamodb.database.DynamoDatabase;
import com.ralvizo.ext.dynamodb.statement.DynamoUpdateStatement;

import lombok.Setter;

import software.amazon.awssdk.enhanced.dynamodb.DynamoDbEnhancedClient;
import software.amazon.awssdk.enhanced.dynamodb.Expression;
import software.amazon.awssdk.enhanced.dynamodb.TableSchema;
import software.amazon.awssdk.enhanced.dynamodb.model.UpdateItemEnhancedRequest;
import software.amazon.awssdk.services.dynamodb.model.ConditionalCheckFailedException;

/**
 * Writes one item through the enhanced client's UpdateItem, creating it when its key is new. With
 * ignoreNulls the item's null properties leave the stored attributes as they are; without it they
 * are removed.
 */
public class DynamoUpdateItemStatement<T> extends AbstractDynamoSDKStatement implements DynamoUpdateStatement {

    private final TableSchema<T> tableSchema;
    private final T item;
    private final Class<T> itemClass;
    private final boolean ignoreNulls;
    /**
     * A condition the stored item must meet for the write to happen; null writes unconditionally.
     */
    @Setter
    private Expression conditionExpression;

    public DynamoUpdateItemStatement(String tableName, TableSchema<T> tableSchema, T item, Class<T> itemClass,
                                     boolean ignoreNulls) {
        this.tableName = tableName;
        this.tableSchema = tableSchema;
        this.item = item;
        this.itemClass = itemClass;
        this.ignoreNulls = ignoreNulls;
    }

    /**
     * Answers 1, the one item written, or 0 when the condition failed and nothing was written; any
     * other failed write throws.
     */
    @Override
    public int update(DynamoDatabase database) {
        DynamoDbEnhancedClient enhancedClient = enhancedClient(database);
        try {
            enhancedClient.table(tableName, tableSchema).updateItem(UpdateItemEnhancedRequest.builder(itemClass)
                .item(item)
                .ignoreNulls(ignoreNulls)
                .conditionExpression(conditionExpression)
                .build());
        } catch (ConditionalCheckFailedException e) {
            return 0;
        }
        return 1;
    }
}
