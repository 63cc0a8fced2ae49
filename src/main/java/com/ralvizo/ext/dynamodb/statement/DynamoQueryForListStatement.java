/*
 * A statement contract whose implementer builds the whole list itself from the given DynamoDB
 * database, reporting failures as DatabaseException.
 */
package com.ralvizo.ext.dynamodb.statement;

import com.ralvizo.ext.dynamodb.database.DynamoDatabase;

import java.util.List;

import liquibase.exception.DatabaseException;
import liquibase.statement.SqlStatement;

/**
 * Answers a list; DynamoExecutor.queryForList dispatches on it.
 */
public interface DynamoQueryForListStatement<T> extends SqlStatement {

    List<T> queryForList(DynamoDatabase database) throws DatabaseException;
}
