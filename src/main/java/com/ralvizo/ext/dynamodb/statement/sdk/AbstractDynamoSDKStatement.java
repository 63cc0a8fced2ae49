package com.ralvizo.ext.dynamodb.statement.sdk;

import com.ralvizo.ext.dynamodb.database.DynamoConnection;
import com.ralvizo.ext.dynamodb.database.DynamoDatabase;

import liquibase.statement.AbstractSqlStatement;

import lombok.Getter;

import software.amazon.awssdk.enhanced.dynamodb.DynamoDbEnhancedClient;

/**
 * Base of the statements that are DynamoDB SDK calls on one table rather than SQL.
 */
@Getter
public abstract class AbstractDynamoSDKStatement extends AbstractSqlStatement {

    protected String tableName;

    /**
     * The DynamoDB enhanced client over the database connection's DynamoDbClient.
     */
    protected static DynamoDbEnhancedClient enhancedClient(DynamoDatabase database) {
        return DynamoDbEnhancedClient.builder()
            .dynamoDbClient(((DynamoConnection) database.getConnection()).getDynamoDbClient())
            .build();
    }
}
