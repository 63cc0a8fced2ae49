package com.ralvizo.ext.dynamodb.lockservice;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

import software.amazon.awssdk.enhanced.dynamodb.TableSchema;
import software.amazon.awssdk.enhanced.dynamodb.mapper.annotations.DynamoDbBean;
import software.amazon.awssdk.enhanced.dynamodb.mapper.annotations.DynamoDbPartitionKey;

/**
 * The lock item of the DATABASECHANGELOGLOCK table, as the DynamoDB enhanced client maps it: one
 * attribute per property, keyed by the numeric id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@DynamoDbBean
public class DBCLLockBean {

    private static final TableSchema<DBCLLockBean> SCHEMA = TableSchema.fromBean(DBCLLockBean.class);

    @Getter(onMethod_ = @DynamoDbPartitionKey)
    private Integer id;
    private Boolean locked;
    private Instant lockGranted;
    private String lockedBy;

    public static TableSchema<DBCLLockBean> getSchema() {
        return SCHEMA;
    }
}
