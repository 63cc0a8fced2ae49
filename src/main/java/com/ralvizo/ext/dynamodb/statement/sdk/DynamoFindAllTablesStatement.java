/*
 * Gathers every table name that the connection's DynamoDbClient lists, following ListTables
 * pagination, into one unmodifiable list.
 */
package com.ralvizo.ext.dynamodb.statement.sdk;

import com.ralvizo.ext.dynamodb.database.DynamoConnection;
import com.ralvizo.ext.dynamodb.database.DynamoDatabase;
import com.ralvizo.ext.dynamodb.statement.DynamoQueryForListStatement;

import java.util.List;

import liquibase.statement.AbstractSqlStatement;

import software.amazon.awssdk.services.dynamodb.model.ListTablesRequest;

/**
 * Lists the name of every table, across all ListTables pages.
 */
public class DynamoFindAllTablesStatement extends AbstractSqlStatement implements DynamoQueryForListStatement<String> {

    /**
     * Extends AbstractSqlStatement directly, since it needs neither a table name nor the enhanced
     * client.
     */
    @Override
    public List<String> queryForList(DynamoDatabase database) {
        // The paginator requests more pages as the stream is read; toList reads them all, and with
        // no tables the list is empty.
        return ((DynamoConnection) database.getConnection()).getDynamoDbClient()
            .listTablesPaginator(ListTablesRequest.builder().build())
            .tableNames()
            .stream()
            .toList();
    }
}
