package com.ralvizo.ext.dynamodb.change.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class KeySchemaConfig extends AbstractDynamodbConfigSerializable {

    private String hashAttributeName;
    /**
     * Null for a key schema with a hash key only.
     */
    private String rangeAttributeName;

    @Override
    public String getSerializedObjectName() {
        return "keySchema";
    }
}
