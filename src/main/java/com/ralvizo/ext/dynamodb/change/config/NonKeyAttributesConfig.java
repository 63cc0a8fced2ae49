/*
 * Wraps a projection's non-key attribute list under the name "nonKeyAttributes"; the list is
 * final, starts empty and has no setter.
 */
package com.ralvizo.ext.dynamodb.change.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class NonKeyAttributesConfig extends AbstractDynamodbConfigSerializable {

    private final List<NonKeyAttributeConfig> nonKeyAttributes = new ArrayList<>();

    @Override
    public String getSerializedObjectName() {
        return "nonKeyAttributes";
    }
}
