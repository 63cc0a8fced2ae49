/*
 * Shared flow for statements that change an existing DynamoDB table through one UpdateTable call.
 * execute takes the SDK client from the database's DynamoConnection, sends the request the
 * subclass builds in makeUpdateTableRequest, then calls waitForCompletion, which subclasses
 * override to wait on an index rather than on the table.
 */
package com.ralvizo.ext.dynamodb.statement.sdk;

import com.ralvizo.ext.dynamodb.database.DynamoConnection;
import com.ralvizo.ext.dynamodb.database.DynamoDatabase;
import com.ralvizo.ext.dynamodb.statement.DynamoExecuteStatement;
import com.ralvizo.ext.dynamodb.statement.util.DynamoTableStatementsUtils;

import liquibase.exception.DatabaseException;
import liquibase.exception.UnexpectedLiquibaseException;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.UpdateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.UpdateTableResponse;

public abstract class AbstractDynamoUpdateTableStatement extends AbstractDynamoSDKStatement implements DynamoExecuteStatement {

    @Override
    public void execute(DynamoDatabase database) throws DatabaseException {
        DynamoDbClient dynamoDbClient =
            ((DynamoConnection) database.getConnection()).getDynamoDbClient();
        UpdateTableResponse response = dynamoDbClient.updateTable(makeUpdateTableRequest());
        // Any status other than 200 throws an unchecked exception naming the table and the code,
        // so the wait below is skipped.
        if (response.sdkHttpResponse().statusCode() != 200) {
            throw new UnexpectedLiquibaseException(String.format("Error updating table %s. HTTP status code was %d",
                tableName, response.sdkHttpResponse().statusCode()));
        }
        waitForCompletion(database);
    }

    /**
     * Default wait hands the inherited table name and the UPDATE verb to the shared helper;
     * execute returns only after this call does.
     */
    protected void waitForCompletion(DynamoDatabase database) throws DatabaseException {
        DynamoTableStatementsUtils.waitUntilUpdateActionIsDone(database, tableName,
            DynamoTableStatementsUtils.ActionVerb.UPDATE, this.getClass());
    }

    protected abstract UpdateTableRequest makeUpdateTableRequest();
}
