/*
 * Answers whether a table is present and ready as a long, 1 or 0, from one DescribeTable call.
 * Only an ACTIVE status counts as 1; a missing table, a null description or any other status gives
 * 0, and failures reaching the service are turned into Liquibase exceptions.
 */
package com.ralvizo.ext.dynamodb.statement.sdk;

import com.ralvizo.ext.dynamodb.database.DynamoConnection;
import com.ralvizo.ext.dynamodb.database.DynamoDatabase;
import com.ralvizo.ext.dynamodb.statement.DynamoQueryForLongStatement;

import liquibase.Scope;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.logging.Logger;

import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableResponse;
import software.amazon.awssdk.services.dynamodb.model.ResourceNotFoundException;
import software.amazon.awssdk.services.dynamodb.model.TableDescription;
import software.amazon.awssdk.services.dynamodb.model.TableStatus;

public class DynamoHasTableStatement extends AbstractDynamoSDKStatement implements DynamoQueryForLongStatement {

    public DynamoHasTableStatement(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public long queryForLong(DynamoDatabase database) throws DatabaseException {
        Logger log = Scope.getCurrentScope().getLog(this.getClass());

        try {
            DescribeTableRequest describeTableRequest = DescribeTableRequest.builder()
                .tableName(tableName)
                .build();

            DynamoDbClient dynamoDbClient =
                ((DynamoConnection) database.getConnection()).getDynamoDbClient();

            DescribeTableResponse describeTableResponse = dynamoDbClient.describeTable(describeTableRequest);
            TableDescription tableDescription = describeTableResponse.table();

            // Example: a table in CREATING or UPDATING state is found but returns 0, with a
            // warning naming its status.
            if (tableDescription != null) {
                if (TableStatus.ACTIVE.equals(tableDescription.tableStatus())) {
                    return 1;
                } else {
                    log.warning(tableName + " status is " + tableDescription.tableStatus());
                    return 0;
                }
            } else {
                log.info("Can't find table with name " + tableName);
                return 0;
            }

        } catch (ResourceNotFoundException ex) {
            /*
            Describing a non-existent table yields ResourceNotFoundException.
             */
            return 0;
        } catch (SdkClientException clientException) {
            // Client-side SDK failures, such as the service being unreachable, become a
            // DatabaseException with code LB-AWS-0001, the cause and the connection URL.
            throw LiquibaseErrors.enrich(
                            new DatabaseException(),
                            "LB-AWS-0001", clientException, database.getConnection().getURL());
        } catch (Exception e) {
            // Everything else, including a failed cast of the connection or service errors other
            // than a missing table, is wrapped unchecked; this catch must stay last so the
            // narrower catches above still apply.
            throw new UnexpectedLiquibaseException(e);
        }
    }
}
