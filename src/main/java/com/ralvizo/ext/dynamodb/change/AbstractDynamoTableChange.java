package com.ralvizo.ext.dynamodb.change;

import com.ralvizo.ext.dynamodb.change.config.ProvisionedThroughputConfig;
import com.ralvizo.ext.dynamodb.change.config.SseSpecificationConfig;
import com.ralvizo.ext.dynamodb.change.config.StreamSpecificationConfig;
import com.ralvizo.ext.dynamodb.database.DynamoDatabase;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.database.Database;
import liquibase.exception.ValidationErrors;

import lombok.Setter;

/**
 * Base of the DynamoDB table change types. Their statements are DynamoDB SDK calls that
 * DynamoExecutor runs directly; no SqlGenerator exists for them.
 */
@Setter
public abstract class AbstractDynamoTableChange extends AbstractChange {

    private String tableName;
    /**
     * A BillingMode name; absent means PROVISIONED.
     */
    private String billingMode;
    private ProvisionedThroughputConfig provisionedThroughput;
    /**
     * A TableClass name; absent leaves the DynamoDB default.
     */
    private String tableClass;
    private Boolean deletionProtectionEnabled;
    private StreamSpecificationConfig streamSpecification;
    private SseSpecificationConfig sseSpecification;

    /**
     * Only DynamoDB runs these changes; AbstractChange would ask the SqlGenerators, which know none
     * of the statements.
     */
    @Override
    public boolean supports(Database database) {
        return database instanceof DynamoDatabase;
    }

    /**
     * On DynamoDB the result starts empty, because AbstractChange.validate reports every statement
     * without a SqlGenerator as unsupported; subclasses add their own checks. On any other database
     * AbstractChange.validate reports the change as not supported.
     */
    @Override
    public ValidationErrors validate(Database database) {
        return supports(database) ? new ValidationErrors(this) : super.validate(database);
    }

    @DatabaseChangeProperty(description = "Name of the table")
    public String getTableName() {
        return tableName;
    }

    @DatabaseChangeProperty(description = "Billing mode: PROVISIONED or PAY_PER_REQUEST")
    public String getBillingMode() {
        return billingMode;
    }

    @DatabaseChangeProperty(description = "Read and write capacity units, sent in PROVISIONED mode only")
    public ProvisionedThroughputConfig getProvisionedThroughput() {
        return provisionedThroughput;
    }

    @DatabaseChangeProperty(description = "Table class: STANDARD or STANDARD_INFREQUENT_ACCESS")
    public String getTableClass() {
        return tableClass;
    }

    @DatabaseChangeProperty(description = "Whether the table is protected from deletion")
    public Boolean getDeletionProtectionEnabled() {
        return deletionProtectionEnabled;
    }

    @DatabaseChangeProperty(description = "Stream specification")
    public StreamSpecificationConfig getStreamSpecification() {
        return streamSpecification;
    }

    @DatabaseChangeProperty(description = "Server-side encryption specification")
    public SseSpecificationConfig getSseSpecification() {
        return sseSpecification;
    }
}
