/*
 * Holds a table's stream settings, an on/off flag and a view type name, filled by loading from a
 * streamSpecification child.
 */
package com.ralvizo.ext.dynamodb.change.config;

import lombok.Data;

@Data
public class StreamSpecificationConfig extends AbstractDynamodbConfigSerializable {

    private Boolean streamEnabled;
    /**
     * A StreamViewType name, e.g. NEW_AND_OLD_IMAGES.
     */
    private String streamViewType;

    @Override
    public String getSerializedObjectName() {
        return "streamSpecification";
    }
}
