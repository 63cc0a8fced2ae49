package com.ralvizo.ext.dynamodb.database;

import java.net.URI;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseErrors;

import lombok.Getter;
import lombok.Setter;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.ExecuteTransactionRequest;
import software.amazon.awssdk.services.dynamodb.model.ParameterizedStatement;

/**
 * Liquibase connection to DynamoDB for dynamodb://host[:port] and https://dynamodb... URLs. It
 * holds a DynamoDbClient rather than a JDBC connection.
 * <p>
 * With autocommit off, PartiQL is buffered and {@link #commit()} sends the buffer as one
 * ExecuteTransaction, so the statements are applied all together or not at all.
 */
public class DynamoConnection implements DatabaseConnection {

    @Getter
    private DynamoDbClient dynamoDbClient;
    private String url;
    private boolean closed;
    private boolean autoCommit = true;

    @Getter
    private final List<String> bufferedStatements = new ArrayList<>();
    @Getter
    private boolean ddlExecutedDuringTransaction;
    @Getter
    @Setter
    private boolean warnedAboutMixedDdlDml;

    /**
     * Above the JDBC connection's priority, so this connection is chosen for the URLs it supports.
     */
    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    /**
     * The prefix check ignores case, as DynamoDatabase.getDefaultDriver does.
     */
    @Override
    public boolean supports(String url) {
        return url.toLowerCase().startsWith("dynamodb://") || url.toLowerCase().startsWith("https://dynamodb");
    }

    /**
     * Builds the client; nothing is sent to DynamoDB yet. A dynamodb://host[:port] URL is the plain
     * HTTP endpoint http://host:port, the port defaulting to DynamoDatabase.getDefaultPort(); an
     * https://dynamodb... URL is the endpoint as it stands. Region and credentials come from the
     * SDK's default provider chains. The driver and properties are not used.
     */
    @Override
    public void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        this.url = url;
        URI endpoint = URI.create(url);
        if (url.toLowerCase().startsWith("dynamodb://")) {
            int port = endpoint.getPort() == -1 ? new DynamoDatabase().getDefaultPort() : endpoint.getPort();
            endpoint = URI.create("http://" + endpoint.getHost() + ":" + port);
        }
        this.dynamoDbClient = DynamoDbClient.builder()
                .endpointOverride(endpoint)
                .build();
    }

    @Override
    public void close() throws DatabaseException {
        dynamoDbClient.close();
        closed = true;
    }

    /**
     * Sends the buffered PartiQL as one ExecuteTransaction, one statement per buffered text. The
     * buffer and the transaction flags are cleared whether or not it succeeds.
     *
     * @throws DatabaseException when DynamoDB refuses the transaction ({@code LB-AWS-0008}); none
     *                           of its statements is applied then.
     */
    @Override
    public void commit() throws DatabaseException {
        try {
            if (!bufferedStatements.isEmpty()) {
                List<ParameterizedStatement> statements = bufferedStatements.stream()
                        .map(partiql -> ParameterizedStatement.builder().statement(partiql).build())
                        .toList();
                dynamoDbClient.executeTransaction(ExecuteTransactionRequest.builder()
                        .transactStatements(statements)
                        .build());
            }
        } catch (Exception e) {
            throw LiquibaseErrors.enrich(new DatabaseException(), "LB-AWS-0008", e, "commit");
        } finally {
            clearTransaction();
        }
    }

    /**
     * Drops the buffered PartiQL unsent. What already ran outside the buffer (DDL) stays.
     */
    @Override
    public void rollback() throws DatabaseException {
        clearTransaction();
    }

    private void clearTransaction() {
        bufferedStatements.clear();
        ddlExecutedDuringTransaction = false;
        warnedAboutMixedDdlDml = false;
    }

    @Override
    public boolean getAutoCommit() throws DatabaseException {
        return autoCommit;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws DatabaseException {
        this.autoCommit = autoCommit;
    }

    /**
     * True while autocommit is off: PartiQL is then queued until {@link #commit()}.
     */
    public boolean isBuffering() {
        return !autoCommit;
    }

    public void addToBuffer(String partiql) {
        bufferedStatements.add(partiql);
    }

    /**
     * Records that a statement that cannot be buffered ran during the current transaction.
     */
    public void markDdlExecuted() {
        ddlExecutedDuringTransaction = true;
    }

    /**
     * DynamoDB has no catalogs.
     */
    @Override
    public String getCatalog() throws DatabaseException {
        return null;
    }

    @Override
    public String nativeSQL(String sql) throws DatabaseException {
        return sql;
    }

    @Override
    public String getDatabaseProductName() throws DatabaseException {
        return DynamoDatabase.DYNAMODB_PRODUCT_NAME;
    }

    /**
     * DynamoDB reports no version.
     */
    @Override
    public String getDatabaseProductVersion() throws DatabaseException {
        return null;
    }

    @Override
    public int getDatabaseMajorVersion() throws DatabaseException {
        return 0;
    }

    @Override
    public int getDatabaseMinorVersion() throws DatabaseException {
        return 0;
    }

    @Override
    public String getURL() {
        return url;
    }

    /**
     * Credentials come from the SDK's provider chain, so there is no user name.
     */
    @Override
    public String getConnectionUserName() {
        return null;
    }

    @Override
    public boolean isClosed() throws DatabaseException {
        return closed;
    }

    @Override
    public void attached(Database database) {
    }
}
