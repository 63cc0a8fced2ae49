/*
 * Holds read and write capacity units as nullable Longs; the history service builds one from the
 * two tracking-table capacity settings when billing is PROVISIONED.
 */
package com.ralvizo.ext.dynamodb.change.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProvisionedThroughputConfig extends AbstractDynamodbConfigSerializable {

    private Long readCapacityUnits;
    private Long writeCapacityUnits;

    @Override
    public String getSerializedObjectName() {
        return "provisionedThroughput";
    }
}
