/*
 * Helpers that turn key-schema and projection settings into DynamoDB SDK model values, and that
 * block a Liquibase statement until a table or global secondary index reaches the state its
 * create, update or delete needs. Each public wait method first decides whether to wait at all,
 * then resolves per-action WaiterSettings from DynamoConfiguration and hands off to a private
 * method that polls DescribeTable through an SDK waiter. While polling, a Timer logs progress at a
 * fixed interval, and a finally block cancels it however the wait ends. SdkClientException from a
 * wait goes to handleTimeoutFailure, which logs it and, when fail-on-timeout is set, throws a
 * DatabaseException.
 */
package com.ralvizo.ext.dynamodb.statement.util;

import com.ralvizo.ext.dynamodb.change.config.KeySchemaConfig;
import com.ralvizo.ext.dynamodb.change.config.NonKeyAttributeConfig;
import com.ralvizo.ext.dynamodb.change.config.ProjectionConfig;
import com.ralvizo.ext.dynamodb.configuration.DynamoConfiguration;
import com.ralvizo.ext.dynamodb.database.DynamoConnection;
import com.ralvizo.ext.dynamodb.database.DynamoDatabase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;
import java.util.function.Predicate;

import liquibase.Scope;
import liquibase.configuration.ConfigurationDefinition;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.logging.Logger;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.internal.waiters.ResponseOrException;
import software.amazon.awssdk.core.waiters.Waiter;
import software.amazon.awssdk.core.waiters.WaiterAcceptor;
import software.amazon.awssdk.core.waiters.WaiterOverrideConfiguration;
import software.amazon.awssdk.retries.api.BackoffStrategy;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.DescribeTableResponse;
import software.amazon.awssdk.services.dynamodb.model.IndexStatus;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.ResourceNotFoundException;
import software.amazon.awssdk.services.dynamodb.waiters.DynamoDbWaiter;

public class DynamoTableStatementsUtils {

    /**
     * Loaded once when the class initialises; ResourceBundle.getBundle throws
     * MissingResourceException if the bundle cannot be found, so class loading fails in that case.
     */
    private static final ResourceBundle dynamoDbBundle = ResourceBundle.getBundle("liquibase/i18n/liquibase-dynamodb");
    private static final String FAIL_ON_TIMEOUT_MESSAGE_KEY = "fail.on.timeout.message";
    /**
     * Filled with the resource description and the ActionVerb, whose toString gives the past
     * tense, e.g. "Table 'orders' is created".
     */
    private static final String RESOURCE_IS_DONE_MESSAGE = "%s is %s";



    /******************************************
     ************** Public Methods ************
     *****************************************/

    public static List<KeySchemaElement> populateIndexKeySchema(KeySchemaConfig secondaryIndex) {
        // The hash key always comes first, and the range key follows only when one is configured,
        // so a hash-only index yields a one-element list such as [id HASH].
        List<KeySchemaElement> indexKeySchema = new ArrayList<>();
        indexKeySchema.add(KeySchemaElement.builder().attributeName(secondaryIndex.getHashAttributeName()).keyType(KeyType.HASH).build());
        if(secondaryIndex.getRangeAttributeName() != null)
                indexKeySchema.add(KeySchemaElement.builder().attributeName(secondaryIndex.getRangeAttributeName()).keyType(KeyType.RANGE).build());
        return indexKeySchema;
    }

    /**
     * Copies attribute names in list order; it reads the non-key attributes config without a null
     * check, so the projection must carry one.
     */
    public static List<String> populateNonKeyAttributes(ProjectionConfig secondaryIndex) {
        List<String> nonKeyAttributes = new ArrayList<>();
        for(NonKeyAttributeConfig nonKeyAttributeConfig : secondaryIndex.getNonKeyAttributesConfig().getNonKeyAttributes()) {
            nonKeyAttributes.add(nonKeyAttributeConfig.getAttributeName());
        }
        return nonKeyAttributes;
    }

    /**
     * Uses the CREATE_* settings and waits for the table to become active through the SDK
     * table-exists waiter.
     */
    public static void waitUntilCreateActionIsDone(DynamoDatabase database, String tableName, ActionVerb actionVerb, Class<?> clazz) throws DatabaseException {
        // Waiting is skipped only when waiters are disabled and the table is neither the changelog
        // nor the lock table, so Liquibase's own tables are always waited on.
        if (!DynamoConfiguration.ENABLE_WAITERS.getCurrentValue() && !isLiquibaseTable(database, tableName)) {
            return;
        }
        var settings = WaiterSettings.resolve(
                DynamoConfiguration.CREATE_DURATION,
                DynamoConfiguration.CREATE_MAX_ATTEMPTS,
                DynamoConfiguration.CREATE_TOTAL_TIMEOUT);
        waitUntilResourceIsActive(database, tableName, actionVerb, clazz, settings);
    }

    /**
     * Same guard and active-table wait as the create case, but with the UPDATE_* settings.
     */
    public static void waitUntilUpdateActionIsDone(DynamoDatabase database, String tableName, ActionVerb actionVerb, Class<?> clazz) throws DatabaseException {
        if (!DynamoConfiguration.ENABLE_WAITERS.getCurrentValue() && !isLiquibaseTable(database, tableName)) {
            return;
        }
        var settings = WaiterSettings.resolve(
                DynamoConfiguration.UPDATE_DURATION,
                DynamoConfiguration.UPDATE_MAX_ATTEMPTS,
                DynamoConfiguration.UPDATE_TOTAL_TIMEOUT);
        waitUntilResourceIsActive(database, tableName, actionVerb, clazz, settings);
    }

    /**
     * Uses the DELETE_* settings and waits for the table to stop existing rather than for it to
     * become active.
     */
    public static void waitUntilDeleteActionIsDone(DynamoDatabase database, String tableName, ActionVerb actionVerb, Class<?> clazz) throws DatabaseException {
        if (!DynamoConfiguration.ENABLE_WAITERS.getCurrentValue() && !isLiquibaseTable(database, tableName)) {
            return;
        }
        var settings = WaiterSettings.resolve(
                DynamoConfiguration.DELETE_DURATION,
                DynamoConfiguration.DELETE_MAX_ATTEMPTS,
                DynamoConfiguration.DELETE_TOTAL_TIMEOUT);
        waitUntilResourceIsDeleted(database, tableName, actionVerb, clazz, settings);
    }

    /**
     * Waits for a Global Secondary Index to reach ACTIVE state.
     */
    public static void waitUntilIndexIsActive(DynamoDatabase database, String tableName, String indexName, Class<?> clazz) throws DatabaseException {
        // Index changes reuse the UPDATE_* settings, so index waits share the table-update delay,
        // attempt count and total timeout.
        if (!DynamoConfiguration.ENABLE_WAITERS.getCurrentValue() && !isLiquibaseTable(database, tableName)) {
            return;
        }
        var settings = WaiterSettings.resolve(
                DynamoConfiguration.UPDATE_DURATION,
                DynamoConfiguration.UPDATE_MAX_ATTEMPTS,
                DynamoConfiguration.UPDATE_TOTAL_TIMEOUT);
        // No exception counts as success here; a missing table is retried by
        // isRetryableDescribeTableException instead of ending the wait.
        var condition = new IndexWaitCondition(
                response -> isIndexInStatus(response, indexName, IndexStatus.ACTIVE),
                ex -> false);
        waitUntilIndexMatches(database, tableName, indexName, ActionVerb.CREATE, clazz, settings, condition);
    }

    /**
     * Waits for a Global Secondary Index to be fully removed from the table.
     */
    public static void waitUntilIndexIsDeleted(DynamoDatabase database, String tableName, String indexName, Class<?> clazz) throws DatabaseException {
        if (!DynamoConfiguration.ENABLE_WAITERS.getCurrentValue() && !isLiquibaseTable(database, tableName)) {
            return;
        }
        var settings = WaiterSettings.resolve(
                DynamoConfiguration.UPDATE_DURATION,
                DynamoConfiguration.UPDATE_MAX_ATTEMPTS,
                DynamoConfiguration.UPDATE_TOTAL_TIMEOUT);
        // For deletion, a DescribeTable that fails with ResourceNotFoundException also counts as
        // success, because the table and its index are both gone.
        var condition = new IndexWaitCondition(
                response -> isIndexAbsent(response, indexName),
                ResourceNotFoundException.class::isInstance);
        waitUntilIndexMatches(database, tableName, indexName, ActionVerb.DELETE, clazz, settings, condition);
    }

    /******************************************
     ************* Private Methods ************
     *****************************************/

    /**
     * Shared DescribeTable waiter for GSI status transitions.
     *
     * <p>Success paths:
     * <ul>
     *   <li>{@code matcher} returned {@code true} for a DescribeTable response</li>
     *   <li>{@code exceptionIsSuccess} returned {@code true} (e.g. {@code ResourceNotFoundException}
     *       for deletion)</li>
     * </ul>
     *
     * <p>Retry paths:
     * <ul>
     *   <li>Every other successful response.</li>
     *   <li>{@code ResourceNotFoundException}, unless already accepted as success.</li>
     *   <li>5xx / throttling / retryable service errors.</li>
     * </ul>
     */
    private static void waitUntilIndexMatches(
            DynamoDatabase database,
            String tableName,
            String indexName,
            ActionVerb actionVerb,
            Class<?> clazz,
            WaiterSettings settings,
            IndexWaitCondition condition) throws DatabaseException {
        // Unlike the table waits, this one drives a hand-built Waiter over raw DescribeTable
        // calls, because the SDK offers no index-status waiter.
        Logger log = Scope.getCurrentScope().getLog(clazz);
        String resourceDescription = String.format("Index '%s' on table '%s'", indexName, tableName);
        Timer timer = createAsynchronousLogger(log, actionVerb, resourceDescription);

        DynamoDbClient dynamoDbClient = ((DynamoConnection) database.getConnection()).getDynamoDbClient();
        List<WaiterAcceptor<? super DescribeTableResponse>> acceptors = new ArrayList<>();
        // Order matters: the two success acceptors must come before the catch-all retry acceptor,
        // or a matching response would be treated as "keep polling".
        acceptors.add(WaiterAcceptor.successOnResponseAcceptor(condition.matcher()));
        acceptors.add(WaiterAcceptor.successOnExceptionAcceptor(condition.exceptionIsSuccess()));
        // Keep polling for any response that did not match the success condition.
        acceptors.add(WaiterAcceptor.retryOnResponseAcceptor(response -> true));
        // An exception that is neither a success nor retryable matches no acceptor, which ends the
        // wait with an SdkClientException handled below.
        acceptors.add(WaiterAcceptor.retryOnExceptionAcceptor(DynamoTableStatementsUtils::isRetryableDescribeTableException));

        Waiter<DescribeTableResponse> indexWaiter = buildIndexWaiter(acceptors, settings);

        try {
            ResponseOrException<DescribeTableResponse> responseOrException = indexWaiter.run(() ->
                    dynamoDbClient.describeTable(builder -> builder.tableName(tableName).build())
            ).matched();

            // A response here can only be a success, because non-matching responses are retried;
            // an exception counts only if the condition accepts it as success.
            boolean done = responseOrException.response().isPresent()
                    || responseOrException.exception().filter(condition.exceptionIsSuccess()).isPresent();
            if (done) {
                log.info(String.format(RESOURCE_IS_DONE_MESSAGE, resourceDescription, actionVerb));
            }
        } catch (SdkClientException ex) {
            // Reached when the attempt budget runs out or an unaccepted exception stops the
            // waiter.
            handleTimeoutFailure(log, ex, resourceDescription, actionVerb, settings);
        } finally {
            // Cancels the progress logger on every exit path, including a thrown
            // DatabaseException, so it stops logging after the wait ends.
            destroyAsynchronousLogger(timer);
        }
    }

    /**
     * Builds a DescribeTable-based waiter with a fixed delay strategy.
     */
    private static Waiter<DescribeTableResponse> buildIndexWaiter(
            List<WaiterAcceptor<? super DescribeTableResponse>> acceptors,
            WaiterSettings settings) {
        // The override applies the fixed delay, attempt cap and optional total timeout taken from
        // the resolved settings.
        return Waiter.builder(DescribeTableResponse.class)
                .acceptors(acceptors)
                .overrideConfiguration(settings.toOverrideConfiguration())
                .build();
    }

    /**
     * Checks if the specified GSI is in the expected status within the DescribeTable response.
     */
    private static boolean isIndexInStatus(DescribeTableResponse response, String indexName, IndexStatus status) {
        // Matches on both name and status, so an index that is present but still CREATING keeps
        // the waiter polling; with no indexes listed the result is false.
        return response.table().globalSecondaryIndexes().stream()
                .anyMatch(gsi -> gsi.indexName().equals(indexName) && gsi.indexStatus() == status);
    }

    /**
     * Checks that the specified GSI is fully absent from the table's description.
     */
    private static boolean isIndexAbsent(DescribeTableResponse response, String indexName) {
        // True when no listed index has this name, e.g. indexes [byDate] with indexName "byUser"
        // returns true; an empty index list also returns true.
        return response.table().globalSecondaryIndexes().stream()
                .noneMatch(gsi -> gsi.indexName().equals(indexName));
    }

    /**
     * Decides whether an exception raised during a DescribeTable poll should cause a retry.
     * Retriable: ResourceNotFoundException, throttling, retryable service errors, 5xx.
     * Anything else is not retried.
     */
    private static boolean isRetryableDescribeTableException(Throwable t) {
        // Because the success acceptor is checked first, this retry only applies to waits where a
        // missing table is not already accepted as success, such as index activation.
        if (t instanceof ResourceNotFoundException) {
            return true;
        }
        // For example a 503 is retried, while a 400 is retried only when the SDK flags it as
        // throttling or retryable.
        if (t instanceof AwsServiceException ex) {
            return ex.isThrottlingException()
                    || ex.isRetryableException()
                    || (ex.statusCode() >= 500 && ex.statusCode() < 600);
        }
        return false;
    }

    /**
     * Table-level wait for create and update: polls through the SDK DynamoDbWaiter until the table
     * reports active or the settings' budget runs out.
     */
    private static void waitUntilResourceIsActive(
            DynamoDatabase database,
            String tableName,
            ActionVerb actionVerb,
            Class<?> clazz,
            WaiterSettings settings) throws DatabaseException {
        Logger log = Scope.getCurrentScope().getLog(clazz);
        String resourceDescription = String.format("Table '%s'", tableName);
        Timer timer = createAsynchronousLogger(log, actionVerb, resourceDescription);
        try {
            // try-with-resources closes the waiter; the outer try keeps the catch and finally
            // covering both building and closing it.
            try (DynamoDbWaiter dbWaiter = buildWaiter(database, settings)) {
                ResponseOrException<DescribeTableResponse> responseOrException =
                        dbWaiter.waitUntilTableExists(builder -> builder.tableName(tableName).build()).matched();
                // A response means the waiter succeeded; an exception means it stopped on one it
                // matched, which is reported as error LB-AWS-0003 with the table name and verb.
                if (responseOrException.response().isPresent()) {
                    log.info(String.format(RESOURCE_IS_DONE_MESSAGE, resourceDescription, actionVerb));
                } else if (responseOrException.exception().isPresent()) {
                    throw LiquibaseErrors.enrich(new DatabaseException(), "LB-AWS-0003",
                            responseOrException.exception().get(), tableName, actionVerb);
                }
            }
        } catch (SdkClientException ex) {
            handleTimeoutFailure(log, ex, resourceDescription, actionVerb, settings);
        } finally {
            destroyAsynchronousLogger(timer);
        }
    }

    /**
     * Table-level wait for delete; the table-not-exists waiter ends with a
     * ResourceNotFoundException once the table is gone.
     */
    private static void waitUntilResourceIsDeleted(
            DynamoDatabase database,
            String tableName,
            ActionVerb actionVerb,
            Class<?> clazz,
            WaiterSettings settings) throws DatabaseException {
        Logger log = Scope.getCurrentScope().getLog(clazz);
        String resourceDescription = String.format("Table '%s'", tableName);
        Timer timer = createAsynchronousLogger(log, actionVerb, resourceDescription);
        try {
            try (DynamoDbWaiter dbWaiter = buildWaiter(database, settings)) {
                ResponseOrException<DescribeTableResponse> responseOrException =
                        dbWaiter.waitUntilTableNotExists(builder -> builder.tableName(tableName).build()).matched();
                // Only a ResourceNotFoundException is logged as done; any other outcome that gets
                // here returns silently.
                if (responseOrException.exception().isPresent()
                        && responseOrException.exception().get() instanceof ResourceNotFoundException) {
                    log.info(String.format(RESOURCE_IS_DONE_MESSAGE, resourceDescription, actionVerb));
                }
            }
        } catch (SdkClientException ex) {
            handleTimeoutFailure(log, ex, resourceDescription, actionVerb, settings);
        } finally {
            destroyAsynchronousLogger(timer);
        }
    }

    private static void handleTimeoutFailure(
            Logger log,
            SdkClientException ex,
            String resourceDescription,
            ActionVerb actionVerb,
            WaiterSettings settings) throws DatabaseException {

        // A cause-less SdkClientException is treated as the attempt budget running out; one with a
        // cause is treated as an unaccepted exception ending the wait.
        boolean isRetryBudgetExhausted = ex.getCause() == null;

        if (isRetryBudgetExhausted) {
            // With duration 5 s and maxAttempts 10 this logs "Table 'x' wasn't created with
            // timeout=5 s and number of retries=10", where "timeout" is the delay between polls.
            log.severe(String.format("%s wasn't %s with timeout=%d s and number of retries=%d",
                    resourceDescription, actionVerb, settings.duration().getSeconds(), settings.maxAttempts()));
        } else {
            log.severe(String.format("%s wasn't %s: %s",
                    resourceDescription, actionVerb, ex.getCause().getMessage()), ex.getCause());
        }

        // When failing on timeout is off, the error is only logged and the calling statement
        // carries on.
        if (!settings.failOnTimeout()) {
            return;
        }

        // The extra UI message is sent only for budget exhaustion when a total wait timeout was
        // configured.
        if (isRetryBudgetExhausted && settings.waitTimeout() != null) {
            Scope.getCurrentScope().getUI().sendMessage(dynamoDbBundle.getString(FAIL_ON_TIMEOUT_MESSAGE_KEY));
        }

        // Wraps the SDK exception as error LB-AWS-0002 with the resource, verb, delay seconds,
        // attempt count and SDK message.
        throw LiquibaseErrors.enrich(new DatabaseException(), "LB-AWS-0002", ex,
                resourceDescription, actionVerb, settings.duration().getSeconds(),
                settings.maxAttempts(), ex.getMessage());
    }

    /**
     * Uses the client held by the database's DynamoConnection; the caller owns the returned waiter
     * and must close it.
     */
    private static DynamoDbWaiter buildWaiter(DynamoDatabase database, WaiterSettings settings) {
        DynamoDbClient dynamoDbClient = ((DynamoConnection) database.getConnection()).getDynamoDbClient();
        return DynamoDbWaiter.builder()
                .overrideConfiguration(settings.toOverrideConfiguration())
                .client(dynamoDbClient)
                .build();
    }

    /**
     * A Timer is always returned, even with notifications off, so destroyAsynchronousLogger can
     * cancel it unconditionally.
     */
    private static Timer createAsynchronousLogger(Logger log, ActionVerb actionVerb, String resourceDescription) {
        Timer timer = new Timer();
        if (DynamoConfiguration.ENABLE_LOG_NOTIFICATION.getCurrentValue()) {
            class LogTask extends TimerTask {
                @Override
                public void run() {
                    log.info(String.format("Waiting on AWS Dynamo response... %s %s",
                            transformActionVerbIntoContinuousForm(actionVerb), resourceDescription));
                }
            }
            // Fires at once (delay 0) and then every LOG_NOTIFICATION_INTERVAL milliseconds, since
            // Timer periods are in milliseconds.
            timer.schedule(new LogTask(), 0, DynamoConfiguration.LOG_NOTIFICATION_INTERVAL.getCurrentValue());
        }
        return timer;
    }

    /**
     * Any verb other than CREATE or UPDATE falls through to "Deleting".
     */
    private static String transformActionVerbIntoContinuousForm(ActionVerb actionVerb) {
        String verbInContinuousForm;
        if (actionVerb == ActionVerb.CREATE) {
            verbInContinuousForm = "Creating";
        } else if (actionVerb == ActionVerb.UPDATE) {
            verbInContinuousForm = "Updating";
        } else {
            verbInContinuousForm = "Deleting";
        }
        return verbInContinuousForm;
    }

    /**
     * cancel stops further runs and ends the timer thread; purge then drops the cancelled tasks
     * from its queue.
     */
    private static void destroyAsynchronousLogger(Timer timer) {
        timer.cancel();
        timer.purge();
    }

    private static boolean isLiquibaseTable(DynamoDatabase database, String tableName) {
        // The comparison ignores case, so "DATABASECHANGELOG" and "databasechangelog" both count
        // as the changelog table.
        return database.getDatabaseChangeLogTableName().equalsIgnoreCase(tableName) ||
                database.getDatabaseChangeLogLockTableName().equalsIgnoreCase(tableName);
    }

    /**
     * Carries the predicate pair used to decide success vs. retry while waiting for a
     * GSI to reach a given state.
     */
    private record IndexWaitCondition(
            Predicate<DescribeTableResponse> matcher,
            Predicate<Throwable> exceptionIsSuccess) {}
        
    /******************************************
     *********** Private Entities *************
     *****************************************/

    public enum ActionVerb {

        /**
         * The past-tense words are what toString returns, so log and error messages read
         * "created", "updated" or "deleted".
         */
        CREATE("created"),
        UPDATE("updated"),
        DELETE("deleted");

        private final String action;

        private ActionVerb(String action) {
            this.action = action;
        }

        @Override
        public String toString() {
            return action;
        }

    }

    /**
     * Resolved, immutable view of a waiter's retry settings.
     */
    private record WaiterSettings(
            Duration duration,
            int maxAttempts,
            Duration waitTimeout,
            boolean failOnTimeout) {

        /**
         * Only the total timeout may be absent; null leaves the waiter without an overall time
         * cap, bounded by attempts alone.
         */
        private static WaiterSettings resolve(
                ConfigurationDefinition<Integer> durationConfig,
                ConfigurationDefinition<Integer> maxAttemptsConfig,
                ConfigurationDefinition<Integer> totalTimeoutConfig) {
            Integer totalTimeoutSeconds = totalTimeoutConfig.getCurrentValue();
            return new WaiterSettings(
                    Duration.ofSeconds(durationConfig.getCurrentValue()),
                    maxAttemptsConfig.getCurrentValue(),
                    totalTimeoutSeconds == null ? null : Duration.ofSeconds(totalTimeoutSeconds),
                    DynamoConfiguration.FAIL_ON_TIMEOUT.getCurrentValue());
        }

        /**
         * The same consumer configures both the SDK DynamoDbWaiter and the hand-built index
         * waiter, e.g. duration 5 s and maxAttempts 10 poll every 5 s for at most 10 attempts.
         */
        private Consumer<WaiterOverrideConfiguration.Builder> toOverrideConfiguration() {
            return builder -> {
                builder.backoffStrategyV2(BackoffStrategy.fixedDelayWithoutJitter(duration))
                        .maxAttempts(maxAttempts);
                if (waitTimeout != null) {
                    builder.waitTimeout(waitTimeout);
                }
            };
        }

    }

}
