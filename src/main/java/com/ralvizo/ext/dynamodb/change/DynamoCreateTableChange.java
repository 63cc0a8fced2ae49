/*
 * Defines the Liquibase change "createDynamoTable", which turns the changelog's table settings
 * into a single DynamoCreateTableStatement. load first fills the key schema, attribute
 * definitions, index and tag configs from the parsed changelog. It then rejects a tags block whose
 * entries produced no tags. validate adds checks on top of the parent's errors: billing mode,
 * table class, key attributes declared in attributeDefinitions, and named non-key attributes.
 * generateStatements copies the required parts through the statement constructor and sets the
 * optional parts only when they are present or non-empty.
 */
package com.ralvizo.ext.dynamodb.change;

import com.ralvizo.ext.dynamodb.change.config.AttributeDefinitionsConfig;
import com.ralvizo.ext.dynamodb.change.config.GlobalSecondaryIndexesConfig;
import com.ralvizo.ext.dynamodb.change.config.KeySchemaConfig;
import com.ralvizo.ext.dynamodb.change.config.LocalSecondaryIndexesConfig;
import com.ralvizo.ext.dynamodb.change.config.ProjectionConfig;
import com.ralvizo.ext.dynamodb.change.config.TagsConfig;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoCreateTableStatement;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.exception.ValidationErrors;
import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.ParsedNodeException;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.SqlStatement;

import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.services.dynamodb.model.BillingMode;
import software.amazon.awssdk.services.dynamodb.model.TableClass;

/**
 * Liquibase ChangeType class for CreateTable
 */
@Setter
@DatabaseChange(
        name = "createDynamoTable",
        description = "Dynamo Create Table",
        priority = ChangeMetaData.PRIORITY_DEFAULT
)
public class DynamoCreateTableChange extends AbstractDynamoTableChange {

    /**
     * Both start as empty configs, so the getters return a usable object until a Lombok-generated
     * setter replaces it; generateStatements passes them straight to the statement constructor.
     */
    private KeySchemaConfig keySchema = new KeySchemaConfig();
    private AttributeDefinitionsConfig attributeDefinitions = new AttributeDefinitionsConfig();


    /**
     * Index and tag configs also start empty; generateStatements copies each one only when its
     * list has entries, while validation loops over them directly.
     */
    private LocalSecondaryIndexesConfig localSecondaryIndexes = new LocalSecondaryIndexesConfig();
    private GlobalSecondaryIndexesConfig globalSecondaryIndexes = new GlobalSecondaryIndexesConfig();
    private TagsConfig tags = new TagsConfig();

    @Override
    public String getConfirmationMessage() {
        return String.format("Table %s is created", getTableName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SqlStatement[] generateStatements(Database database) {
        // Table name, key schema and attribute definitions go through the constructor; every other
        // property is applied afterwards through setters.
        var dynamoCreateTableStatement = new DynamoCreateTableStatement(
                getTableName(),
                getKeySchema(),
                getAttributeDefinitions()
        );

        // The SDK's fromValue returns null for a null string, so an absent billing mode defaults
        // to PROVISIONED. An unrecognized string such as "ON_DEMAND" instead maps to
        // UNKNOWN_TO_SDK_VERSION, which validate reports.
        BillingMode billingMode = Optional.ofNullable(BillingMode.fromValue(getBillingMode()))
                .orElse(BillingMode.PROVISIONED);
        dynamoCreateTableStatement.setBillingMode(billingMode);

        // Throughput is attached only in PROVISIONED mode, so a PAY_PER_REQUEST table never
        // carries the provisionedThroughput setting.
        if (billingMode == BillingMode.PROVISIONED) {
            dynamoCreateTableStatement.setProvisionedThroughput(getProvisionedThroughput());
        }

        // With no table class set, fromValue yields null and that null is passed on; validate
        // flags only unrecognized strings, not a missing value.
        dynamoCreateTableStatement.setTableClass(TableClass.fromValue(getTableClass()));
        dynamoCreateTableStatement.setDeletionProtectionEnabled(getDeletionProtectionEnabled());

        // The field and the getter refer to the same object, so this emptiness test matches what
        // gets copied.
        if (!localSecondaryIndexes.getLocalSecondaryIndex().isEmpty()) {
            dynamoCreateTableStatement.setLocalSecondaryIndexes(getLocalSecondaryIndexes());
        }
        if (!globalSecondaryIndexes.getSecondaryIndexesConfig().isEmpty()) {
            dynamoCreateTableStatement.setGlobalSecondaryIndexes(getGlobalSecondaryIndexes());
        }

        // Stream and SSE specifications come from the parent class and are set only when present.
        if (getStreamSpecification() != null) {
            dynamoCreateTableStatement.setStreamSpecification(getStreamSpecification());
        }

        if (getSseSpecification() != null) {
            dynamoCreateTableStatement.setSseSpecification(getSseSpecification());
        }

        if (!tags.getTags().isEmpty()) {
            dynamoCreateTableStatement.setTags(getTags());
        }

        // A create-table change always produces exactly one statement.
        return new SqlStatement[]{
                dynamoCreateTableStatement
        };
    }

    /**
     * Fails loudly when the changelog declares {@code tags} with entries but none of them
     * were deserialized, which happens when the inline {@code {key, value}} form is used.
     */
    @Override
    public void load(ParsedNode parsedNode, ResourceAccessor resourceAccessor) throws ParsedNodeException {
        // The parent load must run first so that the tags are already deserialized when
        // rejectUnwrappedTags compares them with the raw node.
        super.load(parsedNode, resourceAccessor);
        rejectUnwrappedTags(parsedNode);
    }

    @Override
    public ValidationErrors validate(Database database) {
        // The parent's errors are kept, and each check below appends to the same list instead of
        // stopping at the first failure.
        ValidationErrors validationErrors = super.validate(database);

        // A null billing mode passes here because fromValue(null) is null rather than
        // UNKNOWN_TO_SDK_VERSION, and generateStatements then defaults it.
        if (BillingMode.fromValue(getBillingMode()) == BillingMode.UNKNOWN_TO_SDK_VERSION) {
            validationErrors.addError("BillingMode must be one of " + Arrays.toString(BillingMode.values()));
        }

        if (TableClass.fromValue(getTableClass()) == TableClass.UNKNOWN_TO_SDK_VERSION) {
            validationErrors.addError("TableClass must be one of " + Arrays.toString(TableClass.values()));
        }

        // Attribute checks run before the non-key attribute checks, and both always run.
        validateAttributeDefinitions(validationErrors);
        validateNonKeyAttributes(validationErrors);

        return validationErrors;
    }

    /**
     * Checks the attribute definitions:
     * <ul>
     *     <li>At least one attribute must be declared in {@code attributeDefinitions}.</li>
     *     <li>Every declared attribute must have both a name and a type.</li>
     *     <li>Every key element in {@code keySchema} and inside each
     *         {@code globalSecondaryIndex}/{@code localSecondaryIndex} {@code keySchema} must
     *         reference an {@code attributeName} that is declared in {@code attributeDefinitions}.</li>
     * </ul>
     */
    private void validateAttributeDefinitions(ValidationErrors validationErrors) {
        var definitions = getAttributeDefinitions().getAttributeDefinitions();
        // Returning early means key schemas are not checked against an empty set, which would
        // otherwise add one extra error per referenced attribute.
        if (definitions.isEmpty()) {
            validationErrors.addError("attributeDefinitions is required: define at least one attribute");
            return;
        }

        // Only non-empty names are collected, so a definition missing its name cannot satisfy a
        // key reference; repeated names collapse into one entry.
        var declared = new LinkedHashSet<String>();
        for (var definition : definitions) {
            // A definition missing both its name and its type contributes two errors.
            if (StringUtils.isEmpty(definition.getAttributeName())) {
                validationErrors.addError("attributeName is required for all attributeDefinitions");
            } else {
                declared.add(definition.getAttributeName());
            }
            if (StringUtils.isEmpty(definition.getAttributeType())) {
                validationErrors.addError("attributeType is required for all attributeDefinitions");
            }
        }

        // Example: keySchema has hash "id" and range "sk", but only "id" is defined; this produces
        // "keySchema references attribute 'sk' not declared in attributeDefinitions".
        checkKeySchemaReferences("keySchema", getKeySchema(), declared, validationErrors);
        for (var gsi : getGlobalSecondaryIndexes().getSecondaryIndexesConfig()) {
            // The index name goes into the label, so an index without a name appears as 'null'.
            checkKeySchemaReferences("globalSecondaryIndex '" + gsi.getIndexName() + "' keySchema",
                    gsi.getKeySchema(), declared, validationErrors);
        }
        for (var lsi : getLocalSecondaryIndexes().getLocalSecondaryIndex()) {
            checkKeySchemaReferences("localSecondaryIndex '" + lsi.getIndexName() + "' keySchema",
                    lsi.getKeySchema(), declared, validationErrors);
        }
    }

    /**
     * Checks that the hash and range attributes of a key schema are declared. A null key schema
     * is skipped; the label prefixes the error messages.
     */
    private void checkKeySchemaReferences(String label,
                                          KeySchemaConfig schema,
                                          Set<String> declared,
                                          ValidationErrors validationErrors) {
        // Index configs may carry no key schema at all; nothing is reported for them here.
        if (schema == null) return;
        checkAttributeDeclared(label, schema.getHashAttributeName(), declared, validationErrors);
        checkAttributeDeclared(label, schema.getRangeAttributeName(), declared, validationErrors);
    }

    private void checkAttributeDeclared(String label,
                                        String attributeName,
                                        Set<String> declared,
                                        ValidationErrors validationErrors) {
        // An empty or null name is skipped, so a key schema without a range attribute raises no
        // error.
        if (StringUtils.isNotEmpty(attributeName) && !declared.contains(attributeName)) {
            validationErrors.addError(label + " references attribute '" + attributeName
                    + "' not declared in attributeDefinitions");
        }
    }

    /**
     * Guards against non-key attributes that were not declared with the wrapped form and
     * therefore deserialized to entries without an attribute name.
     */
    private void validateNonKeyAttributes(ValidationErrors validationErrors) {
        // Every GSI and LSI projection is scanned the same way, each with its own label.
        for (var gsi : getGlobalSecondaryIndexes().getSecondaryIndexesConfig()) {
            checkNonKeyAttributes("globalSecondaryIndex '" + gsi.getIndexName() + "'",
                    gsi.getProjection(), validationErrors);
        }
        for (var lsi : getLocalSecondaryIndexes().getLocalSecondaryIndex()) {
            checkNonKeyAttributes("localSecondaryIndex '" + lsi.getIndexName() + "'",
                    lsi.getProjection(), validationErrors);
        }
    }

    private void checkNonKeyAttributes(String indexLabel,
                                       ProjectionConfig projection,
                                       ValidationErrors validationErrors) {
        // An index without a projection has nothing to check.
        if (projection == null) return;
        for (var nonKeyAttribute : projection.getNonKeyAttributesConfig().getNonKeyAttributes()) {
            // ProjectionConfig's legacy recovery adds only named entries, so a nameless entry here
            // comes from a wrapped entry whose attributeName was absent.
            if (StringUtils.isEmpty(nonKeyAttribute.getAttributeName())) {
                validationErrors.addError(
                        "attributeName is required for all nonKeyAttributes entries in " + indexLabel
                                + "; use the wrapped form, e.g. "
                                + "'nonKeyAttributes: - nonKeyAttribute: { attributeName: myColumn }'");
            }
        }
    }

    /**
     * If the raw {@code tags} node has children but no tags were deserialized, the unwrapped
     * {@code {key, value}} inline form was most likely used instead of the wrapped form.
     */
    private void rejectUnwrappedTags(ParsedNode raw) throws ParsedNodeException {
        // Only the raw node can show whether the user wrote tag entries that failed to
        // deserialize.
        ParsedNode tagsNode = raw.getChild(null, "tags");
        if (tagsNode == null) return;
        // A tags node with no children passes. Inline entries such as "{key: env, value: prod}"
        // create children but leave the tag list empty, so they trigger the exception.
        if (!tagsNode.getChildren().isEmpty() && getTags().getTags().isEmpty()) {
            throw new ParsedNodeException(
                    "Tags entries must use the wrapped form, e.g. "
                    + "'tags: - tag: { key: ..., value: ... }'; the inline form is not supported.");
        }
    }

    @DatabaseChangeProperty(description = "Key schema")
    public KeySchemaConfig getKeySchema() {
        return keySchema;
    }

    @DatabaseChangeProperty(description = "Attribute definitions")
    public AttributeDefinitionsConfig getAttributeDefinitions() {
        return attributeDefinitions;
    }

    @DatabaseChangeProperty
    public LocalSecondaryIndexesConfig getLocalSecondaryIndexes() {
        return localSecondaryIndexes;
    }

    @DatabaseChangeProperty
    public GlobalSecondaryIndexesConfig getGlobalSecondaryIndexes() {
        return globalSecondaryIndexes;
    }

    @DatabaseChangeProperty
    public TagsConfig getTags() {
        return tags;
    }



    /**
     * Holds the property names used in changelogs as string constants. The private constructor
     * throws, so the class is never instantiated, not even by reflection.
     */
    public static class Fields {

        private Fields() {
            throw new IllegalStateException("Utility class");
        }

        public static final String ATTRIBUTE_DEFINITIONS = "attributeDefinitions";
        public static final String ATTRIBUTE_DEFINITION = "attributeDefinition";
        public static final String KEY_SCHEMA = "keySchema";
        public static final String PROVISIONED_THROUGHPUT = "provisionedThroughput";
        public static final String LOCAL_SECONDARY_INDEXES = "localSecondaryIndexes";
        public static final String GLOBAL_SECONDARY_INDEXES = "globalSecondaryIndexes";
        public static final String STREAM_SPECIFICATION = "streamSpecification";
        public static final String SSE_SPECIFICATION = "sseSpecification";
        public static final String TAGS = "tags";
    }
}
