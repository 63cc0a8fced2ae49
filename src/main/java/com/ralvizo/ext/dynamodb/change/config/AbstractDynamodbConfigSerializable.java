package com.ralvizo.ext.dynamodb.change.config;

import liquibase.serializer.AbstractLiquibaseSerializable;

/**
 * Base of the config objects nested in the DynamoDB change types.
 *
 * <p>Loading is AbstractLiquibaseSerializable.load: a child named after a field fills that field
 * (a nested config through its own load), and a child named after the serialized object name of
 * a list field's element type, such as 'attributeDefinition' or 'tag', adds one loaded element to
 * that list. Entries given without that wrapper match no list and are not loaded.
 */
public abstract class AbstractDynamodbConfigSerializable extends AbstractLiquibaseSerializable {

    @Override
    public String getSerializedObjectNamespace() {
        return STANDARD_CHANGELOG_NAMESPACE;
    }
}
