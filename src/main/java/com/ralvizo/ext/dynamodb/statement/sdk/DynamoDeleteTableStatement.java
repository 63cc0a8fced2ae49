/*
 * Deletes a whole table by name and then waits through the delete helper. It calls the SDK client
 * directly rather than going through the UpdateTable base class, so it has its own status
 * handling.
 */
package com.ralvizo.ext.dynamodb.statement.sdk;

import com.ralvizo.ext.dynamodb.database.DynamoConnection;
import com.ralvizo.ext.dynamodb.database.DynamoDatabase;
import com.ralvizo.ext.dynamodb.statement.DynamoExecuteStatement;
import com.ralvizo.ext.dynamodb.statement.util.DynamoTableStatementsUtils;

import liquibase.Scope;
import liquibase.exception.DatabaseException;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.DeleteTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DeleteTableResponse;

public class DynamoDeleteTableStatement extends AbstractDynamoSDKStatement implements DynamoExecuteStatement {

    public DynamoDeleteTableStatement(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void execute(DynamoDatabase database) throws DatabaseException {
        DynamoDbClient dynamoDbClient =
            ((DynamoConnection) database.getConnection()).getDynamoDbClient();

        DeleteTableRequest deleteTableRequest = DeleteTableRequest.builder()
            .tableName(tableName)
            .build();

        DeleteTableResponse deleteTableResponse = dynamoDbClient.deleteTable(deleteTableRequest);
        // A 200 status only adds a fine-level log line; any other status is neither logged nor
        // thrown here, and the wait below runs either way.
        if (deleteTableResponse.sdkHttpResponse().statusCode() == 200) {
            Scope.getCurrentScope().getLog(this.getClass()).fine("Successfully deleted table " + tableName);
        }
        // The wait is given the DELETE verb, unlike the UPDATE verb used by table updates.
        DynamoTableStatementsUtils.waitUntilDeleteActionIsDone(database, tableName,
            DynamoTableStatementsUtils.ActionVerb.DELETE, this.getClass());
    }
}
