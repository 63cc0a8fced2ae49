/*
 * STAND-IN for the commercial Liquibase's changelog-history settings, which liquibase-core 4.33.0, the
 * open-source host this extension runs in, lacks. Only the history table's name.
 */
package com.datical.liquibase.ext.config;

import liquibase.database.Database;

public final class DatabaseChangelogHistoryConfiguration {

    private DatabaseChangelogHistoryConfiguration() {
    }

    public static String getTableName(Database database) {
        return "DATABASECHANGELOGHISTORY";
    }
}
