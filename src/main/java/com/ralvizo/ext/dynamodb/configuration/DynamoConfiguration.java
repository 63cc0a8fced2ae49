/*
 * Defines the liquibase.dynamodb settings as ConfigurationDefinitions built in a static block from
 * one namespaced builder; AutoloadedConfigurations lets Liquibase find and register them. Callers
 * read them through getCurrentValue, as DynamoChangeLogHistoryService.init does for the
 * tracking-table billing mode and capacities. Create, update and delete waits each get their own
 * interval, attempt count and optional time cap, while the timeout failure and progress logging
 * settings hold for all three.
 */
package com.ralvizo.ext.dynamodb.configuration;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Configuration properties for DynamoDB: how the Liquibase tracking tables are created, and how
 * long table and index changes are waited on.
 *
 * <p>A wait polls every DURATION seconds for at most MAX_ATTEMPTS attempts, and, when
 * TOTAL_TIMEOUT is set, for no longer than that many seconds.
 */
public class DynamoConfiguration implements AutoloadedConfigurations {

    /**
     * Prefix for every key defined below, so "failOnTimeout" is read as
     * liquibase.dynamodb.failOnTimeout.
     */
    public static final String LIQUIBASE_DYNAMODB_NAMESPACE = "liquibase.dynamodb";

    /**
     * Read as a string and turned into a BillingMode by the history service's init.
     */
    public static final ConfigurationDefinition<String> TRACKING_TABLES_BILLING_MODE;
    /**
     * Long to match ProvisionedThroughputConfig, which the history service builds straight from
     * these two values.
     */
    public static final ConfigurationDefinition<Long> TRACKING_TABLES_PROVISIONED_THROUGHPUT_READ_CAPACITY_UNITS;
    public static final ConfigurationDefinition<Long> TRACKING_TABLES_PROVISIONED_THROUGHPUT_WRITE_CAPACITY_UNITS;

    /**
     * Governs waits for the tables and indexes that changes create, update or delete.
     */
    public static final ConfigurationDefinition<Boolean> ENABLE_WAITERS;

    /**
     * Create-wait settings; the interval and attempt count have defaults, and the total timeout
     * has none, so it reads as null unless set.
     */
    public static final ConfigurationDefinition<Integer> CREATE_DURATION;
    public static final ConfigurationDefinition<Integer> CREATE_MAX_ATTEMPTS;
    public static final ConfigurationDefinition<Integer> CREATE_TOTAL_TIMEOUT;

    /**
     * Update-wait settings, applied to both table and index updates, in the same pattern as the
     * create group.
     */
    public static final ConfigurationDefinition<Integer> UPDATE_DURATION;
    public static final ConfigurationDefinition<Integer> UPDATE_MAX_ATTEMPTS;
    public static final ConfigurationDefinition<Integer> UPDATE_TOTAL_TIMEOUT;

    /**
     * Delete-wait settings, in the same pattern as the create group.
     */
    public static final ConfigurationDefinition<Integer> DELETE_DURATION;
    public static final ConfigurationDefinition<Integer> DELETE_MAX_ATTEMPTS;
    public static final ConfigurationDefinition<Integer> DELETE_TOTAL_TIMEOUT;

    /**
     * A single switch that decides what happens when any of the create, update or delete waits
     * runs out.
     */
    public static final ConfigurationDefinition<Boolean> FAIL_ON_TIMEOUT;

    /**
     * The switch and the interval for progress messages during waits; the interval is in
     * milliseconds, not seconds like the wait settings.
     */
    public static final ConfigurationDefinition<Boolean> ENABLE_LOG_NOTIFICATION;
    public static final ConfigurationDefinition<Long> LOG_NOTIFICATION_INTERVAL;

    static {
        // Every key defined through this builder gets the namespace prefix, so
        // "create.maxAttempts" is read as liquibase.dynamodb.create.maxAttempts.
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder(LIQUIBASE_DYNAMODB_NAMESPACE);

        // Read by BillingMode.fromValue, so it must be a BillingMode name.
        TRACKING_TABLES_BILLING_MODE = builder.define("trackingTables.billingMode", String.class)
                .setDescription("Billing mode of the DATABASECHANGELOG and DATABASECHANGELOGLOCK tables: "
                        + "PAY_PER_REQUEST or PROVISIONED.")
                .setDefaultValue("PAY_PER_REQUEST")
                .build();

        // The two capacities are only read when the billing mode is PROVISIONED.
        TRACKING_TABLES_PROVISIONED_THROUGHPUT_READ_CAPACITY_UNITS = builder.define(
                        "trackingTables.provisionedThroughput.readCapacityUnits", Long.class)
                .setDescription("Read capacity units of the tracking tables when their billing mode is PROVISIONED.")
                .setDefaultValue(5L)
                .build();

        // Same default as the read capacity, so a PROVISIONED tracking table gets 5 and 5 unless
        // either is set.
        TRACKING_TABLES_PROVISIONED_THROUGHPUT_WRITE_CAPACITY_UNITS = builder.define(
                        "trackingTables.provisionedThroughput.writeCapacityUnits", Long.class)
                .setDescription("Write capacity units of the tracking tables when their billing mode is PROVISIONED.")
                .setDefaultValue(5L)
                .build();

        // The tracking tables are waited on even when this is false.
        ENABLE_WAITERS = builder.define("enableWaiters", Boolean.class)
                .setDescription("Wait until created, updated or deleted tables and indexes are done before going on.")
                .setDefaultValue(true)
                .build();

        // With the defaults a wait polls 10 times, 5 seconds apart: about 45 seconds in all.
        CREATE_DURATION = builder.define("create.duration", Integer.class)
                .setDescription("Seconds between two checks while waiting for a table to be created.")
                .setDefaultValue(5)
                .build();

        // Together with the interval, this gives the bound used when no total timeout is set.
        CREATE_MAX_ATTEMPTS = builder.define("create.maxAttempts", Integer.class)
                .setDescription("Number of checks while waiting for a table to be created.")
                .setDefaultValue(10)
                .build();

        // No default, so by default only the attempt count ends the wait.
        CREATE_TOTAL_TIMEOUT = builder.define("create.totalTimeout", Integer.class)
                .setDescription("Seconds after which the wait for a table to be created stops. "
                        + "Unset, only create.maxAttempts bounds the wait.")
                .build();

        // Same default interval as the create wait.
        UPDATE_DURATION = builder.define("update.duration", Integer.class)
                .setDescription("Seconds between two checks while waiting for a table or index update.")
                .setDefaultValue(5)
                .build();

        // Same default attempt count as the create wait.
        UPDATE_MAX_ATTEMPTS = builder.define("update.maxAttempts", Integer.class)
                .setDescription("Number of checks while waiting for a table or index update.")
                .setDefaultValue(10)
                .build();

        // No default, like the create timeout.
        UPDATE_TOTAL_TIMEOUT = builder.define("update.totalTimeout", Integer.class)
                .setDescription("Seconds after which the wait for a table or index update stops. "
                        + "Unset, only update.maxAttempts bounds the wait.")
                .build();

        // Same default interval as the other waits.
        DELETE_DURATION = builder.define("delete.duration", Integer.class)
                .setDescription("Seconds between two checks while waiting for a table to be deleted.")
                .setDefaultValue(5)
                .build();

        // Same default attempt count as the other waits.
        DELETE_MAX_ATTEMPTS = builder.define("delete.maxAttempts", Integer.class)
                .setDescription("Number of checks while waiting for a table to be deleted.")
                .setDefaultValue(10)
                .build();

        // No default, like the other total timeouts.
        DELETE_TOTAL_TIMEOUT = builder.define("delete.totalTimeout", Integer.class)
                .setDescription("Seconds after which the wait for a table to be deleted stops. "
                        + "Unset, only delete.maxAttempts bounds the wait.")
                .build();

        // Shared by every wait.
        FAIL_ON_TIMEOUT = builder.define("failOnTimeout", Boolean.class)
                .setDescription("Fail when a wait ends before the table or index is done. "
                        + "When false, the failure is only logged.")
                .setDefaultValue(true)
                .build();

        // On by default, so progress is logged unless it is turned off.
        ENABLE_LOG_NOTIFICATION = builder.define("enableLogNotification", Boolean.class)
                .setDescription("Log a progress message while waiting on DynamoDB.")
                .setDefaultValue(true)
                .build();

        // 10000 milliseconds is 10 seconds, twice the default 5-second poll interval.
        LOG_NOTIFICATION_INTERVAL = builder.define("logNotificationInterval", Long.class)
                .setDescription("Milliseconds between two progress messages while waiting on DynamoDB.")
                .setDefaultValue(10000L)
                .build();
    }
}
