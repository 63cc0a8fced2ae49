package com.ralvizo.ext.dynamodb.change.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class LocalSecondaryIndexesConfig extends AbstractDynamodbConfigSerializable {

    /**
     * Final and initialised, so Lombok generates no setter; loading appends one entry per wrapped
     * localSecondaryIndex.
     */
    private final List<LocalSecondaryIndexConfig> localSecondaryIndex = new ArrayList<>();

    @Override
    public String getSerializedObjectName() {
        return "localSecondaryIndexes";
    }
}
