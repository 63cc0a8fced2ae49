/*
 * Holds one attribute's name and type name for a table definition; the history service builds one
 * through the two-argument constructor, and loading fills one per wrapped attributeDefinition
 * child.
 */
package com.ralvizo.ext.dynamodb.change.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AttributeDefinitionConfig extends AbstractDynamodbConfigSerializable {

    private String attributeName;
    /**
     * A ScalarAttributeType name: S, N or B.
     */
    private String attributeType;

    @Override
    public String getSerializedObjectName() {
        return "attributeDefinition";
    }
}
