package com.ralvizo.ext.dynamodb.change.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class GlobalSecondaryIndexesConfig extends AbstractDynamodbConfigSerializable {

    /**
     * Final and initialised, so Lombok generates no setter; loading appends one entry per wrapped
     * globalSecondaryIndex.
     */
    private final List<GlobalSecondaryIndexConfig> secondaryIndexesConfig = new ArrayList<>();

    @Override
    public String getSerializedObjectName() {
        return "globalSecondaryIndexes";
    }
}
