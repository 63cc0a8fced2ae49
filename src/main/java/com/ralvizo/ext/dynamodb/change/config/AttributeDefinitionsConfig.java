package com.ralvizo.ext.dynamodb.change.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class AttributeDefinitionsConfig extends AbstractDynamodbConfigSerializable {

    /**
     * Final and initialised, so Lombok generates no setter; loading appends one entry per wrapped
     * attributeDefinition.
     */
    private final List<AttributeDefinitionConfig> attributeDefinitions = new ArrayList<>();

    @Override
    public String getSerializedObjectName() {
        return "attributeDefinitions";
    }
}
