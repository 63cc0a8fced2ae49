package com.ralvizo.ext.dynamodb.statement;

import com.ralvizo.ext.dynamodb.database.DynamoDatabase;

import liquibase.exception.DatabaseException;
import liquibase.statement.SqlStatement;

/**
 * Runs a DynamoDB SDK call directly; DynamoExecutor.execute dispatches on it.
 */
public interface DynamoExecuteStatement extends SqlStatement {

    void execute(DynamoDatabase database) throws DatabaseException;
}
