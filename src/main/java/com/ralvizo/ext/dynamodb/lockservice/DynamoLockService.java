/*
 * Implements the Liquibase changelog lock for a DynamoDB database by keeping one lock item, under
 * a fixed ID, in a lock table that is created when it is missing. acquireLock reads that item and,
 * if it is not locked, writes a locked copy with a condition. waitForLock repeats acquireLock on a
 * timer until a deadline, and releaseLock writes the item back unlocked. Two instance fields carry
 * state between calls: hasChangeLogLock records that this instance holds the lock, and
 * hasDatabaseChangeLogLockTable caches whether the table exists. Each statement runs through the
 * executor returned by getExecutor, and setDatabase must have supplied a DynamoDatabase first,
 * because most methods dereference database.
 */
package com.ralvizo.ext.dynamodb.lockservice;

import com.ralvizo.ext.dynamodb.change.config.AttributeDefinitionConfig;
import com.ralvizo.ext.dynamodb.change.config.AttributeDefinitionsConfig;
import com.ralvizo.ext.dynamodb.change.config.KeySchemaConfig;
import com.ralvizo.ext.dynamodb.change.config.ProvisionedThroughputConfig;
import com.ralvizo.ext.dynamodb.configuration.DynamoConfiguration;
import com.ralvizo.ext.dynamodb.database.DynamoDatabase;
import com.ralvizo.ext.dynamodb.executor.DynamoExecutor;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoCreateTableStatement;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoDeleteTableStatement;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoFindAllItemsStatement;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoGetItemByPrimaryKeyStatement;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoHasTableStatement;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoUpdateItemStatement;

import java.text.DateFormat;
import java.time.Clock;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import liquibase.GlobalConfiguration;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LockException;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.executor.LoggingExecutor;
import liquibase.lockservice.DatabaseChangeLogLock;
import liquibase.lockservice.LockService;
import liquibase.logging.Logger;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import software.amazon.awssdk.enhanced.dynamodb.Expression;
import software.amazon.awssdk.enhanced.dynamodb.Key;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.BillingMode;

@Getter
@Setter
@NoArgsConstructor
public class DynamoLockService implements LockService {

    private final Logger log = Scope.getCurrentScope().getLog(getClass());
    private DynamoDatabase database;
    /**
     * Overrides the total wait, in minutes, that waitForLock allows. setChangeLogLockWaitTime sets
     * it, and null falls back to the global CHANGELOGLOCK_WAIT_TIME.
     */
    private Long changeLogLockPollRate;
    /**
     * Overrides the pause, in seconds, between attempts in waitForLock. Null falls back to the
     * global CHANGELOGLOCK_POLL_RATE.
     */
    private Long changeLogLockRecheckTime;
    /**
     * Used only to compute and check the waitForLock deadline. The Lombok setter lets a fixed
     * clock be supplied.
     */
    private Clock clock = Clock.systemDefaultZone();
    /**
     * Set true only after a successful conditional write and commit. releaseLock and reset clear
     * it.
     */
    private boolean hasChangeLogLock;
    /**
     * Three states: null means not yet checked, and true or false caches the result of the last
     * existence query.
     */
    private Boolean hasDatabaseChangeLogLockTable;


    @Override
    public int getPriority() {
        return 10;
    }

    @Override
    public boolean supports(Database database) {
        return database instanceof DynamoDatabase;
    }

    @Override
    public void setDatabase(Database database) {
        // Any other database type is ignored, so the field keeps its previous value, which is null
        // on a new instance.
        if (database instanceof DynamoDatabase) {
            this.database = (DynamoDatabase) database;
        }
    }

    /**
     * The result is in minutes. For example, 5 gives waitForLock a deadline 300 seconds after it
     * starts.
     */
    protected Long getChangeLogLockWaitTime() {
        if (changeLogLockPollRate != null) {
            return changeLogLockPollRate;
        } else {
            return GlobalConfiguration.CHANGELOGLOCK_WAIT_TIME.getCurrentValue();
        }
    }

    /**
     * The result is in seconds, and waitForLock multiplies it by 1000 for Thread.sleep.
     */
    protected Long getChangeLogLockRecheckTime() {
        if (changeLogLockRecheckTime != null) {
            return changeLogLockRecheckTime;
        } else {
            return GlobalConfiguration.CHANGELOGLOCK_POLL_RATE.getCurrentValue();
        }
    }


    public void setChangeLogLockWaitTime(long changeLogLockWaitTime) {
        this.changeLogLockPollRate = changeLogLockWaitTime;
    }

    public void setChangeLogLockRecheckTime(long changeLogLockRecheckTime) {
        this.changeLogLockRecheckTime = changeLogLockRecheckTime;
    }

    @Override
    public boolean hasChangeLogLock() {
        return hasChangeLogLock;
    }


    @Override
    public void waitForLock() throws LockException {

        boolean locked = false;
        // Example: a wait time of 5 gives a deadline of now plus 300 s, expressed in epoch
        // milliseconds.
        long timeToGiveUp = getClock().instant().plusSeconds((getChangeLogLockWaitTime() * 60)).toEpochMilli();
        // acquireLock runs before the deadline check, so at least one attempt is made even with a
        // wait time of 0. The result is kept in locked for the check after the loop.
        while (!(locked = acquireLock()) && (getClock().instant().toEpochMilli() < timeToGiveUp)) {
            log.info("Waiting for changelog lock....");

            try {
                Thread.sleep(getChangeLogLockRecheckTime() * 1000);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag so callers can see it. The loop itself keeps
                // retrying until the lock is taken or the deadline passes.
                Thread.currentThread().interrupt();
            }
        }

        if (!locked) {
            // listLocks returns only items that are locked, and the first one names the holder in
            // the message. If the lock was released in the meantime, or the table is absent, the
            // holder is reported as UNKNOWN.
            DatabaseChangeLogLock[] locks = listLocks();
            String lockedBy;
            if (locks.length > 0) {
                DatabaseChangeLogLock lock = locks[0];
                lockedBy = lock.getLockedBy() + " since " + DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(lock.getLockGranted());
            } else {
                lockedBy = "UNKNOWN";
            }

            throw LiquibaseErrors.enrich(
                    new LockException((String) null),
                    "LB-LCK-0001",
                    lockedBy
            );
        }
    }

    private DynamoExecutor getExecutor() throws DatabaseException {
        // Looks up the executor registered under the name "jdbc" for this database and casts it to
        // DynamoExecutor.
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", getDatabase());
        // A LoggingExecutor only records statements, so it is refused with LB-AWS-0004 instead of
        // being cast.
        if (executor instanceof LoggingExecutor) {
            throw LiquibaseErrors.enrich(
                    new DatabaseException(),
                    "LB-AWS-0004",
                    "*sql");
        } else
            return (DynamoExecutor) executor;
    }

    @Override
    public boolean acquireLock() throws LockException {
        // Re-entrant: if this instance already holds the lock, it returns true without reading
        // DynamoDB.
        if (hasChangeLogLock) {
            return true;
        }

        try {
            // Rolls back before the work and again in the finally block, so each attempt starts
            // and ends without pending changes.
            database.rollback();

            // Creates the lock table when it is missing, so the first acquire on a new database
            // can write the item.
            init();
            // Read before write: if the stored item is locked, this returns false at once. The
            // condition in replaceLock covers a race between this read and the write.
            if (isLocked()) {
                return false;
            }
            log.info("Lock Database");
            int rowsUpdated = this.replaceLock(true);

            // A count above one means more than one item was changed, and this fails with
            // LB-LCK-0002.
            if (rowsUpdated > 1) {
                throw LiquibaseErrors.enrich(
                        new LockException((String) null),
                        "LB-LCK-0002"
                );
            }
            // A count of 0 returns false without setting the flag, so waitForLock sleeps and tries
            // again.
            if (rowsUpdated == 0) {
                return false;
            }

            database.commit();
            log.info("Successfully Acquired Change Log Lock");
            hasChangeLogLock = true;

            return true;
        } catch (LockException alreadyClassified) {
            throw alreadyClassified;
        } catch (Exception e) {
            throw LiquibaseErrors.enrich(
                    new LockException((String) null),
                    "LB-LCK-0003",
                    e);
        } finally {
            try {
                // A rollback failure here is only logged, so it does not replace the result or the
                // exception already on its way out.
                database.rollback();
            } catch (DatabaseException e) {
                log.severe("Error on acquire change log lock Rollback.", e);
            }
        }
    }

    private boolean isLocked() throws DatabaseException {
        // Reads the single item by the fixed ID. A missing item counts as unlocked.
        Optional<DBCLLockBean> lock = Optional.ofNullable(getExecutor().queryForObject(new DynamoGetItemByPrimaryKeyStatement(database.getDatabaseChangeLogLockTableName(), DBCLLockBean.getSchema(), Key.builder().partitionValue(DynamoChangeLogLock.ID).build()), DBCLLockBean.class));
        if (lock.isPresent()) {
            return lock.get().getLocked();
        }
        return false;
    }

    /**
     * Writes the single lock item under the fixed ID and returns the count the executor reports.
     * Locking only writes while the stored item is missing or unlocked, so of two hosts that both
     * read it unlocked one takes the lock and the other gets 0.
     */
    protected int replaceLock(boolean locked) throws DatabaseException {
        DynamoChangeLogLock lock = DynamoChangeLogLock.buildDynamoChangeLogLock(locked);
        DynamoUpdateItemStatement<DBCLLockBean> statement = new DynamoUpdateItemStatement<>(database.getDatabaseChangeLogLockTableName(), DBCLLockBean.getSchema(), lock.getDbclLockBean(), DBCLLockBean.class, true);
        // Unlocking carries no condition, so that write happens whatever the stored state is.
        if (locked) {
            statement.setConditionExpression(Expression.builder()
                    .expression("attribute_not_exists(#id) OR #locked = :unlocked")
                    .putExpressionName("#id", "id")
                    .putExpressionName("#locked", "locked")
                    .putExpressionValue(":unlocked", AttributeValue.fromBool(false))
                    .build());
        }
        return getExecutor().update(statement);
    }

    @Override
    public void releaseLock() throws LockException {

        try {
            // If the table does not exist, nothing is written, but the finally block still clears
            // the flag and rolls back.
            if (hasDatabaseChangeLogLockTable()) {
                log.info("Release Database Lock");
                database.rollback();
                int rowsUpdated = replaceLock(false);
                // Exactly one changed item is expected. A count of 0 or more than one raises
                // LB-LCK-0004, which reports the count.
                if (rowsUpdated != 1) {
                    throw LiquibaseErrors.enrich(
                            new LockException((String) null),
                            "LB-LCK-0004",
                            rowsUpdated,
                            "jdbc",
                            "unknown"
                    );
                }
                database.commit();
            }
        } catch (LockException alreadyClassified) {
            throw alreadyClassified;
        } catch (Exception e) {
            throw LiquibaseErrors.enrich(
                    new LockException((String) null),
                    "LB-LCK-0005",
                    e);
        } finally {
            try {
                // Runs whether or not the write succeeded. It drops the held flag and turns off
                // caching of Liquibase table info on the database.
                hasChangeLogLock = false;
                database.setCanCacheLiquibaseTableInfo(false);
                log.info("Successfully released change log lock");
                database.rollback();
            } catch (DatabaseException e) {
                log.severe("Error on released change log lock Rollback.", e);
            }
        }

    }

    @Override
    public DatabaseChangeLogLock[] listLocks() throws LockException {
        try {
            // With no table there can be no locks, so an empty array is returned instead of
            // querying.
            if (!hasDatabaseChangeLogLockTable()) {
                return new DatabaseChangeLogLock[0];
            }

            return queryLocks()
                    .stream()
                    .map(DatabaseChangeLogLock.class::cast)
                    .toArray(DatabaseChangeLogLock[]::new);
        } catch (DatabaseException e) {
            throw LiquibaseErrors.enrich(
                    new LockException((String) null),
                    "LB-LCK-0006",
                    e);
        }
    }

    private List<DynamoChangeLogLock> queryLocks() throws DatabaseException {
        // Reads every item in the lock table and keeps only those marked locked, so an unlocked
        // item gives an empty list.
        List<DBCLLockBean> dBCLLockBeans = getExecutor().queryForList(new DynamoFindAllItemsStatement(getDatabase().getDatabaseChangeLogLockTableName(), DBCLLockBean.getSchema()), DBCLLockBean.class);
        return dBCLLockBeans
                .stream()
                .map(DynamoChangeLogLock::new)
                .filter(DynamoChangeLogLock::isLocked)
                .collect(Collectors.toList());
    }


    @Override
    public void forceReleaseLock() throws LockException, DatabaseException {
        // Calls init first, so the release can also run on a database that has no lock table yet:
        // the table is created and an unlocked item is then written.
        init();
        releaseLock();
    }


    @Override
    public void reset() {
        // Forgets only in-memory state. The next existence check queries DynamoDB again, and the
        // stored item is left as it is.
        hasChangeLogLock = false;
        hasDatabaseChangeLogLockTable = null;
    }

    @Override
    public void init() throws DatabaseException {

        if (!hasDatabaseChangeLogLockTable()) {
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Create "
                            + (database.getDatabaseChangeLogLockTableName())
                            + " Table ");

            AttributeDefinitionsConfig attributeDefinitionsConfig = new AttributeDefinitionsConfig();
            // The table has one numeric attribute, "id", which is the partition key, and the sort
            // key is passed as null.
            attributeDefinitionsConfig.getAttributeDefinitions().add(new AttributeDefinitionConfig("id", "N"));

            DynamoCreateTableStatement statement = new DynamoCreateTableStatement(getDatabase().getDatabaseChangeLogLockTableName(), new KeySchemaConfig("id", null), attributeDefinitionsConfig);
            // The billing mode comes from configuration, and read and write capacity are set only
            // when the mode is PROVISIONED.
            BillingMode billingMode = BillingMode.fromValue(DynamoConfiguration.TRACKING_TABLES_BILLING_MODE.getCurrentValue());
            statement.setBillingMode(billingMode);
            if (billingMode == BillingMode.PROVISIONED) {
                statement.setProvisionedThroughput(new ProvisionedThroughputConfig(DynamoConfiguration.TRACKING_TABLES_PROVISIONED_THROUGHPUT_READ_CAPACITY_UNITS.getCurrentValue(), DynamoConfiguration.TRACKING_TABLES_PROVISIONED_THROUGHPUT_WRITE_CAPACITY_UNITS.getCurrentValue()));
            }
            getExecutor().execute(statement);
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Lock init ended ");
            // Caches true right after creation without querying again.
            hasDatabaseChangeLogLockTable = true;
        }
    }

    private boolean hasDatabaseChangeLogLockTable() throws DatabaseException {
        if (Objects.isNull(hasDatabaseChangeLogLockTable)) {
            // A query result of 1 means the table exists. The answer is cached until reset clears
            // it.
            hasDatabaseChangeLogLockTable = getExecutor().queryForLong(new DynamoHasTableStatement(getDatabase().getDatabaseChangeLogLockTableName())) == 1;
        }

        return hasDatabaseChangeLogLockTable;
    }

    @Override
    public void destroy() {
        try {
            log.info("Dropping Table: " + database.getDatabaseChangeLogLockTableName());
            // Queries existence directly instead of using the cached flag, so a stale cache cannot
            // skip or force the drop.
            if (getExecutor().queryForLong(new DynamoHasTableStatement(database.getDatabaseChangeLogLockTableName())) == 1) {
                getExecutor().execute(new DynamoDeleteTableStatement(database.getDatabaseChangeLogLockTableName()));
                log.info("Dropped Table: " + database.getDatabaseChangeLogLockTableName());
            } else
                log.info("Cannot Drop Table "+ database.getDatabaseChangeLogLockTableName() + " as it's not found: ");
            database.commit();
            // Clears the cached table flag so later calls check again and recreate the table if
            // needed.
            reset();
        } catch (DatabaseException e) {
            // Wraps the checked DatabaseException because destroy declares no checked exceptions.
            throw new UnexpectedLiquibaseException(e);
        }
    }

}
