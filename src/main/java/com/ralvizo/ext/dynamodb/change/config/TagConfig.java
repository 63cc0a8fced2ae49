/*
 * One key and value pair; a TagsConfig list receives it only when it is wrapped in a tag child.
 */
package com.ralvizo.ext.dynamodb.change.config;

import lombok.Data;

@Data
public class TagConfig extends AbstractDynamodbConfigSerializable {

    private String key;
    private String value;

    @Override
    public String getSerializedObjectName() {
        return "tag";
    }
}
