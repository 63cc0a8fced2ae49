package com.ralvizo.ext.dynamodb.changelog;

import java.time.Instant;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

import software.amazon.awssdk.enhanced.dynamodb.TableSchema;
import software.amazon.awssdk.enhanced.dynamodb.mapper.annotations.DynamoDbBean;
import software.amazon.awssdk.enhanced.dynamodb.mapper.annotations.DynamoDbPartitionKey;

/**
 * One item of the DATABASECHANGELOG table, a changeset run, as the DynamoDB enhanced client maps it.
 * It is keyed by file, id and author together, so one id in two files or by two authors makes two
 * items.
 */
@Data
@NoArgsConstructor
@DynamoDbBean
public class DBCLBean {

    /**
     * The name of the partition key attribute.
     */
    public static final String KEY = "key";

    private static final TableSchema<DBCLBean> SCHEMA = TableSchema.fromBean(DBCLBean.class);

    @Getter(onMethod_ = @DynamoDbPartitionKey)
    private String key;
    private String id;
    private String author;
    private String filename;
    private Instant dateExecuted;
    private Integer orderExecuted;
    private String execType;
    private String md5sum;
    private String description;
    private String comments;
    private String tag;
    private String liquibase;
    private String contexts;
    private String labels;
    private String deploymentId;

    public static TableSchema<DBCLBean> getSchema() {
        return SCHEMA;
    }

    /**
     * The key of a changeset's item, e.g. "db/changelog.yaml::1::alice".
     */
    public static String buildKey(String filename, String id, String author) {
        return filename + "::" + id + "::" + author;
    }
}
