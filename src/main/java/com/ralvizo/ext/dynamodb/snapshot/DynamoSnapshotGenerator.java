/*
 * Makes snapshot-based commands fail for DynamoDB instead of reading any structure. getPriority
 * claims every object type at priority 5 when the database is a DynamoDatabase and returns
 * PRIORITY_NONE otherwise, so other databases never reach this generator, and snapshot then always
 * throws.
 */
package com.ralvizo.ext.dynamodb.snapshot;

import com.ralvizo.ext.dynamodb.database.DynamoDatabase;

import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotGenerator;
import liquibase.snapshot.SnapshotGeneratorChain;
import liquibase.structure.DatabaseObject;

public class DynamoSnapshotGenerator implements SnapshotGenerator {

    @Override
    public int getPriority(Class<? extends DatabaseObject> objectType, Database database) {
        if (database instanceof DynamoDatabase) {
            return 5;
        }
        return PRIORITY_NONE;
    }

    /**
     * The chain is never called, so no later generator runs; the thrown DatabaseException carries
     * error code LB-AWS-0004 and the list of affected commands.
     */
    @Override
    public <T extends DatabaseObject> T snapshot(T example, DatabaseSnapshot snapshot, SnapshotGeneratorChain chain) throws DatabaseException {
        throw LiquibaseErrors.enrich(
            new DatabaseException(),
            "LB-AWS-0004",
            "db-doc, diff*, generate-changelog, and snapshot*");
    }

    @Override
    public Class<? extends DatabaseObject>[] addsTo() {
        return new Class[]{};
    }

    @Override
    public Class<? extends SnapshotGenerator>[] replaces() {
        return new Class[]{};
    }
}
