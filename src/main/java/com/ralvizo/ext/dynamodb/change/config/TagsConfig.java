package com.ralvizo.ext.dynamodb.change.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class TagsConfig extends AbstractDynamodbConfigSerializable {

    /**
     * Final and initialised, so Lombok generates no setter; loading appends one entry per wrapped
     * tag, and none for the inline {key, value} form.
     */
    private final List<TagConfig> tags = new ArrayList<>();

    @Override
    public String getSerializedObjectName() {
        return "tags";
    }
}
