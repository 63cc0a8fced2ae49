package com.ralvizo.ext.dynamodb.database;

import com.datical.liquibase.ext.config.DatabaseChangelogHistoryConfiguration;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoDeleteTableStatement;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoFindAllTablesStatement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import liquibase.CatalogAndSchema;
import liquibase.Scope;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.database.AbstractJdbcDatabase;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.license.TargetIdGenerator;
import liquibase.license.TargetUniquenessAttributes;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.ListTablesRequest;
import software.amazon.awssdk.services.dynamodb.model.ListTablesResponse;

public final class DynamoDatabase extends AbstractJdbcDatabase implements Database {

    public static final String DYNAMODB_PRODUCT_NAME = "DynamoDB";
    public static final String DYNAMODB_PRODUCT_SHORT_NAME = "dynamodb";

    // For Liquibase to recognize your Database extension, you need to implement a getShortName() method
    @Override
    public String getShortName() {
        return DYNAMODB_PRODUCT_SHORT_NAME;
    }

    @Override
    protected String getDefaultDatabaseProductName() {
        return DYNAMODB_PRODUCT_NAME;
    }

    // getDatabaseProductName is used to define how your custom database reports its product name
    @Override
    public String getDatabaseProductName() {
        return DYNAMODB_PRODUCT_NAME;
    }

    @Override
    public boolean isCorrectDatabaseImplementation(DatabaseConnection conn) throws DatabaseException {
        // Only a connection whose product name is exactly "DynamoDB" is claimed, and the
        // comparison is case-sensitive.
        return getDatabaseProductName().equals(conn.getDatabaseProductName());
    }

    @Override
    public int getPriority() {
        return 5;
    }

    // Returns the full class name of the DynamoDB driver for DynamoDB URLs, null otherwise
    @Override
    public String getDefaultDriver(String url) {
        if (url.toLowerCase().startsWith("https://dynamodb") || url.toLowerCase().startsWith("dynamodb://")) {
            return DynamoDriver.class.getName();
        }
        return null;
    }

    @Override
    public Integer getDefaultPort() {
        return 4566;
    }

    @Override
    public boolean supportsInitiallyDeferrableColumns() {
        return false;
    }

    @Override
    public boolean supportsTablespaces() {
        return false;
    }

    @Override
    public void dropDatabaseObjects(CatalogAndSchema schemaToDrop) throws LiquibaseException {
        // Fetches the executor registered under "jdbc" for this database, the same name
        // DynamoExecutor reports, so the find and delete statements below are dispatched to it.
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", this);

        List<String> allTables =
                executor.queryForList(new DynamoFindAllTablesStatement(), String.class);

        // The flag comes from the current Scope, and an absent value counts as false, so the
        // history table is kept unless the flag is explicitly true.
        Boolean shouldDropHistory =
                Scope.getCurrentScope().get("shouldDropHistoryTable", Boolean.class);
        String historyTableName = DatabaseChangelogHistoryConfiguration.getTableName(this);

        for (String tableName : allTables) {
            try {
                // The changelog and lock table names are compared case-sensitively, while the
                // history table below is matched ignoring case.
                if (tableName.equals(getDatabaseChangeLogTableName())
                        || tableName.equals(getDatabaseChangeLogLockTableName())) {
                    continue;
                }
                if (!Boolean.TRUE.equals(shouldDropHistory) && StringUtils.equalsIgnoreCase(tableName, historyTableName)) {
                    // skip DATABASECHANGELOGHISTORY — dropdb omits it by default.
                    continue;
                }
                executor.execute(new DynamoDeleteTableStatement(tableName));
            } catch (Exception e) {
                Scope.getCurrentScope()
                        .getUI()
                        .sendMessage(String.format(
                                "WARNING: Couldn't delete table '%s'. "
                                        + "Table and/or inner objects might be updating or deletionProtectionEnabled property might be set to 'true'",
                                tableName));
                Scope.getCurrentScope()
                        .getLog(getClass())
                        .warning("Couldn't delete table " + tableName, e);
            }
        }
        ChangeLogHistoryServiceFactory changeLogHistoryServiceFactory =
                Scope.getCurrentScope().getSingleton(ChangeLogHistoryServiceFactory.class);
        // This runs after the loop even when individual deletes failed, handing the changelog
        // history service for this database its destroy step.
        changeLogHistoryServiceFactory.getChangeLogService(this).destroy();
    }

    /**
     * DynamoDB has no schemas.
     */
    @Override
    public boolean supportsSchemas() {
        return false;
    }

    /** See {@link #supportsSchemas()}. */
    @Override
    public boolean supportsCatalogs() {
        return false;
    }

    /**
     * Fail-fast connection validation for DynamoDB.
     * <p>
     * Performs a reachability check using a {@code ListTables} call against the configured
     * DynamoDB endpoint when the connection is a {@link DynamoConnection}.
     *
     * @throws DatabaseException when the underlying {@code DynamoDbClient} cannot reach the
     *                           endpoint ({@code LB-AWS-0001}).
     */
    @Override
    public void checkDatabaseConnection() throws DatabaseException {
        DatabaseConnection connection = getConnection();
        // For a connection that is not a DynamoConnection, no call is made and the check passes.
        // Any failure from the ListTables call, checked or unchecked, is rethrown as a
        // DatabaseException carrying LB-AWS-0001 and the connection URL.
        try {
            if (connection instanceof DynamoConnection dynamoConnection) {
                dynamoConnection
                        .getDynamoDbClient()
                        .listTables(ListTablesRequest.builder().build());
            }
        } catch (Exception e) {
            throw LiquibaseErrors.enrich(
                    new DatabaseException(), "LB-AWS-0001", e, connection.getURL());
        }
    }

    /**
     * DynamoDB supports DATABASECHANGELOGHISTORY.
     */
    @Override
    public boolean supportsDatabaseChangeLogHistory() {
        return true;
    }

    @Override
    public String getDisplayName() {
        return "DynamoDB";
    }

    /**
     * Builds the per-target descriptor from the sanitized endpoint URL and the product name.
     * DynamoDB has no schema or catalog, so both are left empty.
     * <p>
     * Additional attributes: {@code tableCount} (best-effort).
     * <p>
     * Returns {@code null} if the connection is not a {@link DynamoConnection} or its state
     * can't be read.
     */
    public TargetUniquenessAttributes getTargetUniquenessAttributes() {
        DatabaseConnection conn = getConnection();
        if (!(conn instanceof DynamoConnection)) {
            return null;
        }
        try {
            String sanitizedUrl = sanitizeAndStripParams(conn.getURL());
            String databaseName = getDatabaseProductName();
            LinkedHashMap<String, String> additionalAttributes = new LinkedHashMap<>();
            // A null count, from a missing client or a failed listing, leaves tableCount out of
            // the attributes.
            Integer tableCount = tryCountTables((DynamoConnection) conn);
            if (tableCount != null) {
                additionalAttributes.put("tableCount", String.valueOf(tableCount));
            }
            // The id comes from the URL and product name alone, with null catalog and schema and
            // an empty map, so the table count never changes the id.
            UUID targetId = TargetIdGenerator.generateTargetId(
                    sanitizedUrl, databaseName, null, null, new LinkedHashMap<>());
            return TargetUniquenessAttributes.builder()
                    .sanitizedUrl(sanitizedUrl)
                    .databaseName(databaseName)
                    .catalog(null)
                    .schema(null)
                    .additionalAttributes(additionalAttributes)
                    .targetId(targetId)
                    .build();
        } catch (Exception e) {
            // Any failure while building the descriptor is logged as a warning and turned into a
            // null result rather than an exception.
            Scope.getCurrentScope()
                    .getLog(getClass())
                    .warning("Failed to collect DynamoDB target uniqueness attributes", e);
            return null;
        }
    }

    /**
     * Drops the query part and any credentials from the URL.
     */
    private static String sanitizeAndStripParams(String url) {
        String stripped = StringUtils.substringBefore(url, "?");
        int schemeEnd = stripped.indexOf("://");
        int at = stripped.indexOf('@', schemeEnd + 3);
        int pathStart = stripped.indexOf('/', schemeEnd + 3);
        // An '@' counts as user info only when it comes before the path. An '@' inside the path,
        // or a URL without "://", leaves the string unchanged.
        if (schemeEnd >= 0 && at >= 0 && (pathStart < 0 || at < pathStart)) {
            stripped = stripped.substring(0, schemeEnd + 3) + stripped.substring(at + 1);
        }
        return stripped;
    }

    /**
     * Adds up the table names on every ListTables page, so a total larger than one page is still
     * counted in full, and an account with no tables gives 0, not null. Returns null when the
     * connection has no client, or when any call fails, in which case a warning is logged.
     */
    private static Integer tryCountTables(DynamoConnection conn) {
        try {
            DynamoDbClient client = conn.getDynamoDbClient();
            if (client == null) {
                return null;
            }
            int count = 0;
            // The paginator sends each follow-up ListTables request lazily as the loop moves to
            // the next page.
            for (ListTablesResponse page :
                    client.listTablesPaginator(ListTablesRequest.builder().build())) {
                count += page.tableNames().size();
            }
            return count;
        } catch (Exception e) {
            Scope.getCurrentScope()
                    .getLog(DynamoDatabase.class)
                    .warning("Could not query DynamoDB table count for LLT; proceeding without count", e);
            return null;
        }
    }
}
