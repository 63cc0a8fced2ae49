/*
 * Turns the key schema, attribute definitions and optional table settings held in config objects
 * into one SDK CreateTableRequest. execute sends it through the connection's DynamoDbClient and
 * then waits through DynamoTableStatementsUtils for the create to finish. getFormattedStatement
 * builds the same request again only for its text. The request is rebuilt from the current fields
 * on every call, so the optional settings must be set through the setters before either method
 * runs.
 */
package com.ralvizo.ext.dynamodb.statement.sdk;

import com.ralvizo.ext.dynamodb.change.config.AttributeDefinitionConfig;
import com.ralvizo.ext.dynamodb.change.config.AttributeDefinitionsConfig;
import com.ralvizo.ext.dynamodb.change.config.GlobalSecondaryIndexConfig;
import com.ralvizo.ext.dynamodb.change.config.GlobalSecondaryIndexesConfig;
import com.ralvizo.ext.dynamodb.change.config.KeySchemaConfig;
import com.ralvizo.ext.dynamodb.change.config.LocalSecondaryIndexConfig;
import com.ralvizo.ext.dynamodb.change.config.LocalSecondaryIndexesConfig;
import com.ralvizo.ext.dynamodb.change.config.ProjectionConfig;
import com.ralvizo.ext.dynamodb.change.config.ProvisionedThroughputConfig;
import com.ralvizo.ext.dynamodb.change.config.SseSpecificationConfig;
import com.ralvizo.ext.dynamodb.change.config.StreamSpecificationConfig;
import com.ralvizo.ext.dynamodb.change.config.TagConfig;
import com.ralvizo.ext.dynamodb.change.config.TagsConfig;
import com.ralvizo.ext.dynamodb.database.DynamoConnection;
import com.ralvizo.ext.dynamodb.database.DynamoDatabase;
import com.ralvizo.ext.dynamodb.statement.DynamoExecuteStatement;
import com.ralvizo.ext.dynamodb.statement.util.DynamoTableStatementsUtils;

import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;

import lombok.Setter;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeDefinition;
import software.amazon.awssdk.services.dynamodb.model.BillingMode;
import software.amazon.awssdk.services.dynamodb.model.CreateTableRequest;
import software.amazon.awssdk.services.dynamodb.model.GlobalSecondaryIndex;
import software.amazon.awssdk.services.dynamodb.model.LocalSecondaryIndex;
import software.amazon.awssdk.services.dynamodb.model.Projection;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughput;
import software.amazon.awssdk.services.dynamodb.model.SSESpecification;
import software.amazon.awssdk.services.dynamodb.model.StreamSpecification;
import software.amazon.awssdk.services.dynamodb.model.TableClass;
import software.amazon.awssdk.services.dynamodb.model.Tag;

/**
 * Creates a table with one CreateTable request and blocks until it is ACTIVE. Every setting left
 * null is left out of the request.
 */
@Setter
public class DynamoCreateTableStatement extends AbstractDynamoSDKStatement implements DynamoExecuteStatement {

    /**
     * Required and fixed at construction; the table's key goes through the same helper that builds
     * each index's key schema.
     */
    private final KeySchemaConfig keySchema;
    /**
     * Required; makeCreateTableRequest iterates its list without a null check, so it must not be
     * null.
     */
    private final AttributeDefinitionsConfig attributeDefinitions;
    private BillingMode billingMode;
    /**
     * Converted by toProvisionedThroughput, the same helper each global secondary index uses for
     * its own separate throughput.
     */
    private ProvisionedThroughputConfig provisionedThroughput;
    private TableClass tableClass;
    private Boolean deletionProtectionEnabled;
    /**
     * Each of these index, stream, SSE and tag configs is checked for null in
     * makeCreateTableRequest, and a null one skips its block.
     */
    private LocalSecondaryIndexesConfig localSecondaryIndexes;
    private GlobalSecondaryIndexesConfig globalSecondaryIndexes;
    private StreamSpecificationConfig streamSpecification;
    private SseSpecificationConfig sseSpecification;
    private TagsConfig tags;

    /**
     * Only the parts every CreateTable request needs are taken here; the rest come through the
     * Lombok setters, which skip final fields.
     */
    public DynamoCreateTableStatement(String tableName, KeySchemaConfig keySchema,
                                      AttributeDefinitionsConfig attributeDefinitions) {
        // tableName is the protected field of AbstractDynamoSDKStatement, whose only constructor
        // takes no arguments, so it is assigned here directly.
        this.tableName = tableName;
        this.keySchema = keySchema;
        this.attributeDefinitions = attributeDefinitions;
    }

    /**
     * createTable answers while DynamoDB is still creating the table; the wait that follows is
     * what keeps later changes from meeting a table that is not yet ready.
     */
    @Override
    public void execute(DynamoDatabase database) throws DatabaseException {
        // The database's connection must be a DynamoConnection, or this cast throws
        // ClassCastException.
        DynamoDbClient dynamoDbClient =
            ((DynamoConnection) database.getConnection()).getDynamoDbClient();
        dynamoDbClient.createTable(makeCreateTableRequest());
        DynamoTableStatementsUtils.waitUntilCreateActionIsDone(database, tableName,
            DynamoTableStatementsUtils.ActionVerb.CREATE, this.getClass());
    }

    /**
     * ChangeSet.execute puts each statement of a change in this form into the log context; the
     * default asks the SqlGenerators, which know no SDK statement, and so would fail the changeset.
     */
    @Override
    public String getFormattedStatement(Database database) {
        // Rebuilt just for its text, so the logged form matches what execute sends as long as no
        // setter runs in between.
        return makeCreateTableRequest().toString();
    }

    private CreateTableRequest makeCreateTableRequest() {
        // Each attribute definition becomes one SDK AttributeDefinition, in the config's order.
        List<AttributeDefinition> definitions = new ArrayList<>();
        for (AttributeDefinitionConfig definition : attributeDefinitions.getAttributeDefinitions()) {
            definitions.add(AttributeDefinition.builder()
                .attributeName(definition.getAttributeName())
                .attributeType(definition.getAttributeType())
                .build());
        }
        // toProvisionedThroughput maps a null config to null, so the throughput chains in here
        // with no branch of its own.
        CreateTableRequest.Builder builder = CreateTableRequest.builder()
            .tableName(tableName)
            .keySchema(DynamoTableStatementsUtils.populateIndexKeySchema(keySchema))
            .attributeDefinitions(definitions)
            .billingMode(billingMode)
            .provisionedThroughput(toProvisionedThroughput(provisionedThroughput))
            .tableClass(tableClass)
            .deletionProtectionEnabled(deletionProtectionEnabled);

        // When a config is present but its list is empty, an empty index list is still set on the
        // request.
        if (localSecondaryIndexes != null) {
            List<LocalSecondaryIndex> indexes = new ArrayList<>();
            // Local secondary indexes take no throughput setting in the request, so none is
            // converted for them.
            for (LocalSecondaryIndexConfig index : localSecondaryIndexes.getLocalSecondaryIndex()) {
                indexes.add(LocalSecondaryIndex.builder()
                    .indexName(index.getIndexName())
                    .keySchema(DynamoTableStatementsUtils.populateIndexKeySchema(index.getKeySchema()))
                    .projection(toProjection(index.getProjection()))
                    .build());
            }
            builder.localSecondaryIndexes(indexes);
        }
        if (globalSecondaryIndexes != null) {
            List<GlobalSecondaryIndex> indexes = new ArrayList<>();
            // Unlike local indexes, each global index also carries its own throughput, which is
            // null when the index config has none.
            for (GlobalSecondaryIndexConfig index : globalSecondaryIndexes.getSecondaryIndexesConfig()) {
                indexes.add(GlobalSecondaryIndex.builder()
                    .indexName(index.getIndexName())
                    .keySchema(DynamoTableStatementsUtils.populateIndexKeySchema(index.getKeySchema()))
                    .projection(toProjection(index.getProjection()))
                    .provisionedThroughput(toProvisionedThroughput(index.getProvisionedThroughput()))
                    .build());
            }
            builder.globalSecondaryIndexes(indexes);
        }
        // Both stream fields are copied as they stand, with no checks or defaults.
        if (streamSpecification != null) {
            builder.streamSpecification(StreamSpecification.builder()
                .streamEnabled(streamSpecification.getStreamEnabled())
                .streamViewType(streamSpecification.getStreamViewType())
                .build());
        }
        // kmsMasterKeyId is copied even when null; the SDK builder then leaves it unset.
        if (sseSpecification != null) {
            builder.sseSpecification(SSESpecification.builder()
                .enabled(sseSpecification.getEnabled())
                .sseType(sseSpecification.getSseType())
                .kmsMasterKeyId(sseSpecification.getKmsMasterKeyId())
                .build());
        }
        if (tags != null) {
            List<Tag> tagList = new ArrayList<>();
            // Each tag config becomes one key and value pair, in order.
            for (TagConfig tag : tags.getTags()) {
                tagList.add(Tag.builder().key(tag.getKey()).value(tag.getValue()).build());
            }
            builder.tags(tagList);
        }
        return builder.build();
    }

    /**
     * Null in gives null out, so callers can pass an optional config straight into a builder; 5
     * read and 10 write units come back as 5 and 10 unchanged.
     */
    private static ProvisionedThroughput toProvisionedThroughput(ProvisionedThroughputConfig throughput) {
        if (throughput == null) {
            return null;
        }
        return ProvisionedThroughput.builder()
            .readCapacityUnits(throughput.getReadCapacityUnits())
            .writeCapacityUnits(throughput.getWriteCapacityUnits())
            .build();
    }

    /**
     * Non-key attributes are sent only when there are some, since only an INCLUDE projection
     * takes them.
     */
    private static Projection toProjection(ProjectionConfig projection) {
        // The projection must not be null, since its type is read with no check; for example,
        // INCLUDE with [a, b] sends both names, while KEYS_ONLY with none sends the type alone.
        List<String> nonKeyAttributes = DynamoTableStatementsUtils.populateNonKeyAttributes(projection);
        Projection.Builder builder = Projection.builder().projectionType(projection.getProjectionType());
        if (!nonKeyAttributes.isEmpty()) {
            builder.nonKeyAttributes(nonKeyAttributes);
        }
        return builder.build();
    }
}
