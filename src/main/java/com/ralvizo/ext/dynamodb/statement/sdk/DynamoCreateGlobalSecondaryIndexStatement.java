/*
 * Adds one global secondary index to an existing table. The constructor turns the configured
 * attribute definitions into SDK objects once, makeUpdateTableRequest pairs them with a single
 * create action built from the index config, and waitForCompletion waits on the new index by name
 * instead of on the table.
 */
package com.ralvizo.ext.dynamodb.statement.sdk;

import com.ralvizo.ext.dynamodb.change.config.AttributeDefinitionConfig;
import com.ralvizo.ext.dynamodb.change.config.AttributeDefinitionsConfig;
import com.ralvizo.ext.dynamodb.change.config.GlobalSecondaryIndexConfig;
import com.ralvizo.ext.dynamodb.database.DynamoDatabase;
import com.ralvizo.ext.dynamodb.statement.util.DynamoTableStatementsUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import liquibase.exception.DatabaseException;

import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.CreateGlobalSecondaryIndexAction;
import software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndexUpdate;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;
import software.amazon.awssdk.services.dynamodb.model.UpdateTableRequest;

public class DynamoCreateGlobalSecondaryIndexStatement extends AbstractDynamoUpdateTableStatement {
    /**
     * Held in a HashSet, so equal definitions collapse to one and their order in the request is
     * not kept.
     */
    private final Set<AttributeDefinition> attributeDefinitions = new HashSet<>();
    private final GlobalSecondaryIndexConfig secondaryIndexesConfig;

    public DynamoCreateGlobalSecondaryIndexStatement(String tableName,
                                                     AttributeDefinitionsConfig attributeDefinitionsConfig,
                                                     GlobalSecondaryIndexConfig secondaryIndexesConfig) {
        this.tableName = tableName;
        this.secondaryIndexesConfig = secondaryIndexesConfig;
        // attributeDefinitionsConfig and its list must be non-null, or this loop throws
        // NullPointerException; each type string is mapped through the SDK's
        // ScalarAttributeType.fromValue lookup.
        for (AttributeDefinitionConfig tableKey : attributeDefinitionsConfig.getAttributeDefinitions()) {
            attributeDefinitions.add(AttributeDefinition.builder()
                .attributeName(tableKey.getAttributeName())
                .attributeType(ScalarAttributeType.fromValue(tableKey.getAttributeType()))
                .build());
        }
    }

    @Override
    protected UpdateTableRequest makeUpdateTableRequest() {
        // DynamoDB requires the new index's key attributes to be defined in the same UpdateTable
        // request that creates the index, so the definitions travel with it.
        return UpdateTableRequest.builder()
            .tableName(tableName)
            .attributeDefinitions(attributeDefinitions)
            .globalSecondaryIndexUpdates(buildGlobalSecondaryIndex())
            .build();
    }

    @Override
    protected void waitForCompletion(DynamoDatabase database) throws DatabaseException {
        // Overrides the table-level wait with one keyed on the index name taken from the config.
        DynamoTableStatementsUtils.waitUntilIndexIsActive(database, tableName,
            secondaryIndexesConfig.getIndexName(), this.getClass());
    }

    private GlobalSecondaryIndexUpdate buildGlobalSecondaryIndex() {
        // Key schema and non-key attribute list both come from the shared helper, built from the
        // config's key schema and projection.
        List<KeySchemaElement> indexKeySchema =
            DynamoTableStatementsUtils.populateIndexKeySchema(secondaryIndexesConfig.getKeySchema());

        List<String> nonKeyAttributes =
            DynamoTableStatementsUtils.populateNonKeyAttributes(secondaryIndexesConfig.getProjection());

        CreateGlobalSecondaryIndexAction.Builder indexActionBuilder = CreateGlobalSecondaryIndexAction.builder()
            .indexName(secondaryIndexesConfig.getIndexName())
            .keySchema(indexKeySchema)
            .projection(p -> p
                .projectionType(secondaryIndexesConfig.getProjection().getProjectionType())
                .nonKeyAttributes(nonKeyAttributes)
            );

        // Throughput is set only when the config has one; otherwise the create action carries
        // none.
        if (secondaryIndexesConfig.getProvisionedThroughput() != null) {
            indexActionBuilder.provisionedThroughput(p -> p
                .readCapacityUnits(secondaryIndexesConfig.getProvisionedThroughput().getReadCapacityUnits())
                .writeCapacityUnits(secondaryIndexesConfig.getProvisionedThroughput().getWriteCapacityUnits())
            );
        }

        // Wraps the single create action, so the request holds exactly this one index update.
        return GlobalSecondaryIndexUpdate.builder().create(indexActionBuilder.build()).build();
    }
}
