package com.ralvizo.ext.dynamodb.database;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver Liquibase loads for DynamoDB URLs. It opens nothing: Liquibase opens a
 * {@link DynamoConnection} for these URLs itself.
 */
public class DynamoDriver implements Driver {

    /**
     * Always null, as there is no JDBC connection to DynamoDB.
     */
    @Override
    public Connection connect(String url, Properties info) {
        return null;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url.toLowerCase().startsWith("dynamodb://") || url.toLowerCase().startsWith("https://dynamodb");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 0;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
