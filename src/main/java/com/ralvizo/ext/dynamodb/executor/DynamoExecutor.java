/*
 * Runs Liquibase statements against DynamoDB for a DynamoDatabase. Typed statement objects
 * (object, long, list, update and execute kinds) do their own SDK work when handed the database.
 * Their failures are wrapped as DatabaseException with LB-AWS-0008, except where a
 * DatabaseException is passed through. Raw PartiQL or SQL text is either sent at once through
 * ExecuteStatement or, while the DynamoConnection is buffering, added to its buffer. execute and
 * executeOrBufferPartiQL share the connection's DDL and warned flags, so the order of DDL and DML
 * calls decides which warning is logged.
 */
package com.ralvizo.ext.dynamodb.executor;

import com.ralvizo.ext.dynamodb.database.DynamoConnection;
import com.ralvizo.ext.dynamodb.database.DynamoDatabase;
import com.ralvizo.ext.dynamodb.statement.DynamoExecuteStatement;
import com.ralvizo.ext.dynamodb.statement.DynamoQueryForListStatement;
import com.ralvizo.ext.dynamodb.statement.DynamoQueryForLongStatement;
import com.ralvizo.ext.dynamodb.statement.DynamoQueryForObjectStatement;
import com.ralvizo.ext.dynamodb.statement.DynamoUpdateStatement;
import com.ralvizo.ext.dynamodb.statement.partiql.DynamoRawPartiqlStatement;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.executor.AbstractExecutor;
import liquibase.license.LicenseServiceUtils;
import liquibase.sql.visitor.SqlVisitor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.statement.core.RawSqlStatement;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.ExecuteStatementRequest;

/**
 * Executor for the DynamoDB database.
 */
public class DynamoExecutor extends AbstractExecutor {

    public static final String EXECUTOR_NAME = "jdbc";

    private static final String NO_SECURE_LICENSE_FOUND_MESSAGE =
            "ERROR: Using Liquibase DynamoDB Secure requires the Liquibase-AWS extension, "
                    + "and a Liquibase Secure license set in your defaults file, on the CLI, as Env Var, etc. Learn more at https://docs.ralvizo.com/secure-extensions";

    @Override
    public String getName() {
        return EXECUTOR_NAME;
    }

    @Override
    public int getPriority() {
        // A priority is returned only when a valid Pro license is present; otherwise asking for it
        // throws instead of returning a lower value.
        if (LicenseServiceUtils.isProLicenseValid()) {
            return PRIORITY_SPECIALIZED;
        } else {
            throw new IllegalArgumentException(NO_SECURE_LICENSE_FOUND_MESSAGE);
        }
    }

    @Override
    public boolean supports(Database database) {
        return database instanceof DynamoDatabase;
    }

    @Override
    public <T> T queryForObject(SqlStatement sql, Class<T> requiredType) throws DatabaseException {
        return queryForObject(sql, requiredType, Collections.emptyList());
    }

    @Override
    public <T> T queryForObject(SqlStatement sql, Class<T> requiredType, List<SqlVisitor> sqlVisitors)
            throws DatabaseException {

        // Only DynamoQueryForObjectStatement is accepted, and any other statement type gets a bare
        // IllegalArgumentException; sqlVisitors are not applied.
        if (sql instanceof DynamoQueryForObjectStatement dynamoQueryForObjectStatement) {
            try {
                return dynamoQueryForObjectStatement.queryForObject(getDatabase(), requiredType);
            } catch (DatabaseException alreadyClassified) {
                // Already enriched inside queryForObject — rethrow.
                throw alreadyClassified;
            } catch (Exception e) {
                // Other exceptions are wrapped under LB-AWS-0008 with the label "query for
                // object".
                throw LiquibaseErrors.enrich(new DatabaseException(), "LB-AWS-0008", e, "query for object");
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public long queryForLong(SqlStatement sql) throws DatabaseException {
        return queryForLong(sql, Collections.emptyList());
    }

    @Override
    public long queryForLong(SqlStatement sql, List<SqlVisitor> sqlVisitors) throws DatabaseException {
        // Follows the same dispatch and wrapping as queryForObject, but for
        // DynamoQueryForLongStatement.
        if (sql instanceof DynamoQueryForLongStatement dynamoQueryForLongStatement) {
            try {
                return dynamoQueryForLongStatement.queryForLong(getDatabase());
            } catch (DatabaseException alreadyClassified) {
                throw alreadyClassified;
            } catch (Exception e) {
                throw LiquibaseErrors.enrich(new DatabaseException(), "LB-AWS-0008", e, "query for long");
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public int queryForInt(SqlStatement sql) throws DatabaseException {
        // Integer queries are not offered, and both overloads throw UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public int queryForInt(SqlStatement sql, List<SqlVisitor> sqlVisitors) throws DatabaseException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List queryForList(SqlStatement sql, Class elementType) throws DatabaseException {
        return queryForList(sql, elementType, Collections.emptyList());
    }

    @Override
    public List queryForList(SqlStatement sql, Class elementType, List<SqlVisitor> sqlVisitors)
            throws DatabaseException {
        // elementType is ignored and the statement's own list is returned. Every exception, a
        // DatabaseException included, is wrapped under LB-AWS-0008.
        if (sql instanceof DynamoQueryForListStatement<?> dynamoQueryForListStatement) {
            try {
                return dynamoQueryForListStatement.queryForList(getDatabase());
            } catch (Exception e) {
                throw LiquibaseErrors.enrich(new DatabaseException(), "LB-AWS-0008", e, "query for list");
            }
        }
        // An unsupported statement type here yields a DatabaseException coded LB-AWS-0009 that
        // names the statement class, not an IllegalArgumentException.
        throw LiquibaseErrors.enrich(new DatabaseException(), "LB-AWS-0009", sql.getClass().getName());
    }

    @Override
    public List<Map<String, ?>> queryForList(SqlStatement sql) throws DatabaseException {
        // Queries returning rows as maps are not offered, and both overloads throw
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Map<String, ?>> queryForList(SqlStatement sql, List<SqlVisitor> sqlVisitors) throws DatabaseException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void execute(SqlStatement sql) throws DatabaseException {
        execute(sql, Collections.emptyList());
    }

    @Override
    public void execute(SqlStatement sql, List<SqlVisitor> sqlVisitors) throws DatabaseException {
        // The cast runs before any type check, so every call needs the database's connection to be
        // a DynamoConnection, even for statement types rejected below.
        DynamoConnection connection = (DynamoConnection) database.getConnection();
        if (sql instanceof DynamoExecuteStatement dynamoExecuteStatement) {
            // DynamoExecuteStatements are direct DynamoDB SDK calls that run immediately and
            // cannot be buffered. Inside a buffering transaction they are treated as DDL:
            // warn about mixing with buffered DML, or about DDL inside the transaction.
            if (connection.isBuffering()) {
                // If DML is already buffered and no mixed warning has been given, the mixed
                // warning is logged once. If nothing is buffered and no DDL has run yet, the
                // DDL-in-transaction warning is logged. Once either flag is set, later DDL logs
                // nothing more. For example, DDL, then DML, then DDL logs the DDL warning, then
                // the mixed warning, then nothing.
                if (!connection.getBufferedStatements().isEmpty() && !connection.isWarnedAboutMixedDdlDml()) {
                    Scope.getCurrentScope()
                            .getLog(getClass())
                            .warning(MIXED_DDL_DML_WARNING);
                    connection.setWarnedAboutMixedDdlDml(true);
                } else if (connection.getBufferedStatements().isEmpty()
                        && !connection.isDdlExecutedDuringTransaction()) {
                    Scope.getCurrentScope()
                            .getLog(getClass())
                            .warning(DDL_IN_TRANSACTION_WARNING);
                }
                // Marking after the checks lets the next buffered PartiQL see that DDL has run, so
                // executeOrBufferPartiQL logs the mixed warning.
                connection.markDdlExecuted();
            }
            try {
                // The SDK call runs immediately whether or not the connection is buffering.
                dynamoExecuteStatement.execute(getDatabase());
            } catch (DatabaseException alreadyClassified) {
                throw alreadyClassified;
            } catch (Exception e) {
                throw LiquibaseErrors.enrich(new DatabaseException(), "LB-AWS-0008", e, "execute");
            }
        } else if (sql instanceof DynamoRawPartiqlStatement) {
            // All three text-carrying statement types take one path: the PartiQL or SQL text is
            // passed on verbatim, and no sqlVisitors are applied.
            executeOrBufferPartiQL(((DynamoRawPartiqlStatement) sql).getPartiql());
        } else if (sql instanceof RawSqlStatement) {
            executeOrBufferPartiQL(((RawSqlStatement) sql).getSql());
        } else if (sql instanceof RawParameterizedSqlStatement) {
            executeOrBufferPartiQL(((RawParameterizedSqlStatement) sql).getSql());
        } else {
            throw LiquibaseErrors.enrich(
                    new DatabaseException(), "LB-AWS-0009", sql.getClass().getName());
        }
    }

    private void executeOrBufferPartiQL(String partiQL) throws DatabaseException {
        DynamoConnection connection = (DynamoConnection) database.getConnection();
        // While buffering, the text is queued on the connection instead of being sent. If DDL
        // already ran in the transaction, the mixed warning is logged once first.
        if (connection.isBuffering()) {
            if (connection.isDdlExecutedDuringTransaction() && !connection.isWarnedAboutMixedDdlDml()) {
                Scope.getCurrentScope()
                        .getLog(getClass())
                        .warning(MIXED_DDL_DML_WARNING);
                connection.setWarnedAboutMixedDdlDml(true);
            }
            connection.addToBuffer(partiQL);
        } else {
            // Outside buffering, the text is sent to DynamoDB at once.
            executeDynamoDbStatement(partiQL, connection);
        }
    }

    /**
     * Sends one PartiQL statement through ExecuteStatement and discards the response. SDK runtime
     * exceptions are not caught here and reach the caller of execute unwrapped.
     */
    private void executeDynamoDbStatement(String partiQL, DynamoConnection connection) {
        DynamoDbClient dynamoDbClient = connection.getDynamoDbClient();
        ExecuteStatementRequest request = ExecuteStatementRequest.builder()
                .statement(partiQL)
                .build();
        dynamoDbClient.executeStatement(request);
    }

    @Override
    public int update(SqlStatement sql) throws DatabaseException {
        return update(sql, Collections.emptyList());
    }

    @Override
    public int update(SqlStatement sql, List<SqlVisitor> sqlVisitors) throws DatabaseException {
        // Only DynamoUpdateStatement is accepted, and its count becomes the result. Every
        // exception is wrapped under LB-AWS-0008; other statement types get
        // IllegalArgumentException.
        if (sql instanceof DynamoUpdateStatement dynamoUpdateStatement) {
            try {
                return dynamoUpdateStatement.update(getDatabase());
            } catch (Exception e) {
                throw LiquibaseErrors.enrich(new DatabaseException(), "LB-AWS-0008", e, "update");
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void comment(String message) {
        // Comments are only logged at info level and nothing is sent to DynamoDB.
        Scope.getCurrentScope().getLog(getClass()).info(message);
    }

    @Override
    public boolean updatesDatabase() {
        return true;
    }

    /**
     * Returns the executor's database cast without a check; the typed statements above receive the
     * database through this method.
     */
    protected <T extends DynamoDatabase> T getDatabase() {
        return (T) database;
    }

    /**
     * Logged when DDL and buffered DML meet in one transaction; the connection's warned flag keeps
     * it to one appearance.
     */
    static final String MIXED_DDL_DML_WARNING =
            "Mixed DDL and DML statements detected in the same changeset. "
                    + "DDL statements (e.g., CreateTable) execute immediately and cannot be rolled back "
                    + "if the DML transaction fails. It is recommended to separate DDL and DML into "
                    + "distinct changesets.";

    /**
     * Logged when DDL runs in a buffering transaction with nothing buffered and no earlier DDL
     * marked.
     */
    static final String DDL_IN_TRANSACTION_WARNING =
            "DDL statement executed inside a transactional changeset (runInTransaction=true). "
                    + "DDL executes immediately and is not protected by the transaction. Consider using "
                    + "runInTransaction=false or separating DDL into its own changeset.";
}
