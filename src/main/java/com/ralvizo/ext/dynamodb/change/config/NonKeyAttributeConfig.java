/*
 * Holds one projected non-key attribute name and serializes it under "nonKeyAttribute", the
 * wrapped form that create-table validation expects.
 */
package com.ralvizo.ext.dynamodb.change.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NonKeyAttributeConfig extends AbstractDynamodbConfigSerializable {

    private String attributeName;

    @Override
    public String getSerializedObjectName() {
        return "nonKeyAttribute";
    }
}
