/*
 * A statement contract whose implementer computes one long value itself from the given DynamoDB
 * database, failing with DatabaseException.
 */
package com.ralvizo.ext.dynamodb.statement;

import com.ralvizo.ext.dynamodb.database.DynamoDatabase;

import liquibase.exception.DatabaseException;
import liquibase.statement.SqlStatement;

/**
 * Answers a number; DynamoExecutor.queryForLong dispatches on it.
 */
public interface DynamoQueryForLongStatement extends SqlStatement {

    long queryForLong(DynamoDatabase database) throws DatabaseException;
}
