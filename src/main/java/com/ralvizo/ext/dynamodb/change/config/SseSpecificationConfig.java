/*
 * Holds a table's server-side encryption settings: an on/off flag, the SSE type name and a KMS key
 * id, filled from an sseSpecification child.
 */
package com.ralvizo.ext.dynamodb.change.config;

import lombok.Data;

@Data
public class SseSpecificationConfig extends AbstractDynamodbConfigSerializable {

    private Boolean enabled;
    /**
     * An SSEType name: AES256 or KMS.
     */
    private String sseType;
    private String kmsMasterKeyId;

    @Override
    public String getSerializedObjectName() {
        return "sseSpecification";
    }
}
