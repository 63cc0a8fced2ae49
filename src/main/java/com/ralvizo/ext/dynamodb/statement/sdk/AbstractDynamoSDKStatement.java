package com.ralvizo.ext.dynamodb.statement.sdk;

import liquibase.statement.AbstractSqlStatement;

import lombok.Getter;

/**
 * Base of the statements that are DynamoDB SDK calls on one table rather than SQL.
 */
@Getter
public abstract class AbstractDynamoSDKStatement extends AbstractSqlStatement {

    protected String tableName;
}
