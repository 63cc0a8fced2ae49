package com.ralvizo.ext.dynamodb.statement;

import com.ralvizo.ext.dynamodb.database.DynamoDatabase;

import liquibase.exception.DatabaseException;
import liquibase.statement.SqlStatement;

/**
 * Writes items and answers how many changed; DynamoExecutor.update dispatches on it.
 */
public interface DynamoUpdateStatement extends SqlStatement {

    int update(DynamoDatabase database) throws DatabaseException;
}
