/*
 * Keeps Liquibase's record of run changesets in a DynamoDB table. init creates the table on first
 * use; getRanChangeSets reads every item, sorts them into run order and caches them as
 * RanChangeSets; every write goes through the DynamoExecutor and drops that cache, so the next
 * read loads the table again. Existing items are found by matching the cached runs against a
 * changeset and rebuilding the key from the stored file, id and author. Execution order numbers
 * come from a counter seeded once from the highest stored order. The table-exists flag, the cache
 * and the counter live until reset.
 */
package com.ralvizo.ext.dynamodb.changelog;

import com.ralvizo.ext.dynamodb.change.config.AttributeDefinitionConfig;
import com.ralvizo.ext.dynamodb.change.config.AttributeDefinitionsConfig;
import com.ralvizo.ext.dynamodb.change.config.KeySchemaConfig;
import com.ralvizo.ext.dynamodb.change.config.ProvisionedThroughputConfig;
import com.ralvizo.ext.dynamodb.configuration.DynamoConfiguration;
import com.ralvizo.ext.dynamodb.database.DynamoDatabase;
import com.ralvizo.ext.dynamodb.executor.DynamoExecutor;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoCreateTableStatement;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoDeleteItemStatement;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoDeleteTableStatement;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoFindAllItemsStatement;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoHasTableStatement;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoUpdateItemStatement;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import liquibase.ChecksumVersion;
import liquibase.ContextExpression;
import liquibase.Labels;
import liquibase.Scope;
import liquibase.change.CheckSum;
import liquibase.changelog.AbstractChangeLogHistoryService;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.RanChangeSet;
import liquibase.command.core.TagCommandStep;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseErrors;
import liquibase.exception.LiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.executor.LoggingExecutor;
import liquibase.sqlgenerator.core.MarkChangeSetRanGenerator;

import software.amazon.awssdk.enhanced.dynamodb.Key;
import software.amazon.awssdk.services.dynamodb.model.BillingMode;

/**
 * The changelog history of a DynamoDB database: the DATABASECHANGELOG table holds one item per
 * changeset run (see {@link DBCLBean}), read and written with item statements through the
 * DynamoExecutor.
 */
public class DynamoChangeLogHistoryService extends AbstractChangeLogHistoryService {

    /**
     * The items as last read, oldest first; null until read and after every write.
     */
    private List<RanChangeSet> ranChangeSetList;
    /**
     * Cached answer to whether the table exists; null means not yet asked, and init sets it to
     * true after creating the table.
     */
    private Boolean hasDatabaseChangeLogTable;
    /**
     * Last execution order handed out; null until the first nextSequenceValue call seeds it from
     * the history. Writes do not clear it, only reset does.
     */
    private Integer lastChangeSetSequenceValue;
    /**
     * Recomputed on each reload of the history; true before any read.
     */
    private boolean databaseChecksumsCompatible = true;

    /**
     * A database-level priority; together with supports, this ranks the service for DynamoDatabase
     * only.
     */
    @Override
    public int getPriority() {
        return PRIORITY_DATABASE;
    }

    @Override
    public boolean supports(Database database) {
        return database instanceof DynamoDatabase;
    }

    @Override
    public void reset() {
        // The checksum compatibility flag is left as it is until the next read recomputes it.
        ranChangeSetList = null;
        hasDatabaseChangeLogTable = null;
        lastChangeSetSequenceValue = null;
    }

    /**
     * Creates the table when it is missing, with a string key and the tracking-table billing
     * settings, as the lock service creates its own.
     */
    @Override
    public void init() throws DatabaseException {
        // With the table already there nothing is sent, so init can be called on every run.
        if (!hasDatabaseChangeLogTable()) {
            String tableName = getDatabase().getDatabaseChangeLogTableName();
            Scope.getCurrentScope().getLog(getClass()).info("Create " + tableName + " Table ");

            AttributeDefinitionsConfig attributeDefinitionsConfig = new AttributeDefinitionsConfig();
            // Only the key attribute is declared; DynamoDB needs definitions for key attributes
            // only, and the other DBCLBean fields are stored per item.
            attributeDefinitionsConfig.getAttributeDefinitions().add(new AttributeDefinitionConfig(DBCLBean.KEY, "S"));

            // A hash key with no range key, since the single key string already joins file, id and
            // author.
            DynamoCreateTableStatement statement = new DynamoCreateTableStatement(tableName, new KeySchemaConfig(DBCLBean.KEY, null), attributeDefinitionsConfig);
            // A name that is not a BillingMode gives UNKNOWN_TO_SDK_VERSION, and then no
            // throughput is set below.
            BillingMode billingMode = BillingMode.fromValue(DynamoConfiguration.TRACKING_TABLES_BILLING_MODE.getCurrentValue());
            statement.setBillingMode(billingMode);
            if (billingMode == BillingMode.PROVISIONED) {
                // With the default settings this is 5 read and 5 write capacity units.
                statement.setProvisionedThroughput(new ProvisionedThroughputConfig(DynamoConfiguration.TRACKING_TABLES_PROVISIONED_THROUGHPUT_READ_CAPACITY_UNITS.getCurrentValue(), DynamoConfiguration.TRACKING_TABLES_PROVISIONED_THROUGHPUT_WRITE_CAPACITY_UNITS.getCurrentValue()));
            }
            getExecutor().execute(statement);
            // Set directly, so the next check does not query DynamoDB again.
            hasDatabaseChangeLogTable = true;
        }
    }

    /**
     * Ordered by execution date, then execution order; empty while the table is missing.
     */
    @Override
    public List<RanChangeSet> getRanChangeSets() throws DatabaseException {
        // Null means the cache was never filled or a write cleared it, so the table is read again.
        if (ranChangeSetList == null) {
            List<RanChangeSet> ranChangeSets = new ArrayList<>();
            boolean checksumsCompatible = true;
            if (hasDatabaseChangeLogTable()) {
                // Copied into a new list because the sort below needs a list that can be changed.
                List<DBCLBean> items = new ArrayList<>(findAllItems());
                // Items run in the same instant fall back to execution order; for example, two
                // items with one date and orders 4 and 3 come out as 3, then 4.
                items.sort(Comparator.comparing(DBCLBean::getDateExecuted).thenComparing(DBCLBean::getOrderExecuted));
                for (DBCLBean item : items) {
                    // An item whose checksum was cleared yields a null checksum and does not count
                    // against compatibility.
                    CheckSum checkSum = item.getMd5sum() == null ? null : CheckSum.parse(item.getMd5sum());
                    // Checksums written by an older Liquibase make the stored history incompatible.
                    if (checkSum != null && checkSum.getVersion() != ChecksumVersion.latest().getVersion()) {
                        // One stale item is enough to mark the whole history incompatible.
                        checksumsCompatible = false;
                    }
                    // The stored execType is the enum name written by setExecType, so valueOf
                    // reads it back.
                    RanChangeSet ranChangeSet = new RanChangeSet(item.getFilename(), item.getId(), item.getAuthor(), checkSum,
                            Date.from(item.getDateExecuted()), item.getTag(), ChangeSet.ExecType.valueOf(item.getExecType()),
                            item.getDescription(), item.getComments(), new ContextExpression(item.getContexts()),
                            new Labels(item.getLabels()), item.getDeploymentId());
                    // Execution order and Liquibase version are not constructor arguments, so they
                    // are set afterwards.
                    ranChangeSet.setOrderExecuted(item.getOrderExecuted());
                    ranChangeSet.setLiquibaseVersion(item.getLiquibase());
                    ranChangeSets.add(ranChangeSet);
                }
            }
            // A missing or empty table leaves the flag true.
            databaseChecksumsCompatible = checksumsCompatible;
            ranChangeSetList = ranChangeSets;
        }
        // Callers get a read-only view, so they cannot change the cache; an earlier view keeps the
        // old list after a write drops it.
        return Collections.unmodifiableList(ranChangeSetList);
    }

    /**
     * Records a changeset run: a new item, or for a rerun the changeset's item updated. As in
     * Liquibase's own history, failed and skipped changesets leave no item.
     */
    @Override
    public void setExecType(ChangeSet changeSet, ChangeSet.ExecType execType) throws DatabaseException {
        // Nothing is written and the cache stays as it is.
        if (execType == ChangeSet.ExecType.FAILED || execType == ChangeSet.ExecType.SKIPPED) {
            return;
        }
        DBCLBean item = new DBCLBean();
        // A rerun reuses the key of the item already stored for the changeset; a first run builds
        // one, e.g. "db/changelog.yaml::1::alice".
        item.setKey(execType.ranBefore ? storedKey(changeSet) : DBCLBean.buildKey(changeSet.getFilePath(), changeSet.getId(), changeSet.getAuthor()));
        item.setId(changeSet.getId());
        item.setAuthor(changeSet.getAuthor());
        item.setFilename(changeSet.getFilePath());
        // The execution date and the counter below give the order that getRanChangeSets sorts by.
        item.setDateExecuted(Instant.now());
        // The first call reads the history to seed the counter; later calls only count on.
        item.setOrderExecuted(nextSequenceValue());
        item.setExecType(execType.name());
        // Written with the latest checksum version, so a later read does not count this item as
        // incompatible.
        item.setMd5sum(changeSet.generateCheckSum(ChecksumVersion.latest()).toString());
        item.setDescription(changeSet.getDescription());
        item.setComments(changeSet.getComments());
        item.setLiquibase(MarkChangeSetRanGenerator.getLiquibaseBuildVersion());
        item.setContexts(changeSet.buildFullContext());
        item.setLabels(changeSet.buildFullLabels());
        item.setDeploymentId(Scope.getCurrentScope().getDeploymentId());
        // A rerun keeps what the item holds beyond the run, such as its tag.
        writeItem(item, execType.ranBefore);
    }

    @Override
    public void removeFromHistory(ChangeSet changeSet) throws DatabaseException {
        // The stored key is used, not one built from the changeset's current path, so the item
        // recorded under its earlier path is the one deleted.
        String key = storedKey(changeSet);
        // With no matching run nothing is deleted and the cache is kept.
        if (key != null) {
            getExecutor().update(new DynamoDeleteItemStatement<>(getDatabase().getDatabaseChangeLogTableName(), DBCLBean.getSchema(), Key.builder().partitionValue(key).build()));
            ranChangeSetList = null;
        }
        // The commit is made even when nothing was deleted.
        getDatabase().commit();
    }

    /**
     * One more than the highest execution order recorded, then counting on from there.
     */
    @Override
    public int getNextSequenceValue() throws LiquibaseException {
        // Shares its counter with setExecType, so values handed out here are not reused for later
        // runs.
        return nextSequenceValue();
    }

    /**
     * Tags the most recent item; with no item yet, an empty changeset is recorded to carry the tag.
     */
    @Override
    public void tag(String tagString) throws DatabaseException {
        // Tagging needs an item to carry the tag, so an empty history first gets an executed empty
        // changeset.
        if (getRanChangeSets().isEmpty()) {
            setExecType(TagCommandStep.getEmptyTagChangeSet(getDatabase()), ChangeSet.ExecType.EXECUTED);
        }
        // Read again because the write above dropped the cache; the new item is now included.
        List<RanChangeSet> ranChangeSets = getRanChangeSets();
        // The last entry in date-then-order sort is the most recent run.
        RanChangeSet last = ranChangeSets.get(ranChangeSets.size() - 1);
        DBCLBean item = new DBCLBean();
        // Rebuilt from the stored file, id and author, which are the fields setExecType built the
        // key from, so it names the existing item.
        item.setKey(DBCLBean.buildKey(last.getChangeLog(), last.getId(), last.getAuthor()));
        item.setTag(tagString);
        // With nulls ignored only the tag attribute changes; the rest of the item stays as stored.
        writeItem(item, true);
    }

    @Override
    public boolean tagExists(String tag) throws DatabaseException {
        // An exact match against the tags of the current history; items with no tag never match.
        return getRanChangeSets().stream().anyMatch(ranChangeSet -> tag.equals(ranChangeSet.getTag()));
    }

    /**
     * Removes every item's checksum, so the next update computes them again.
     */
    @Override
    public void clearAllCheckSums() throws LiquibaseException {
        // Items come straight from the table, not from the cache, so each one carries all its
        // stored attributes.
        for (DBCLBean item : findAllItems()) {
            item.setMd5sum(null);
            // Nulls are not ignored, so the null checksum removes the stored one while the other
            // fields are written back as read; each item is a separate write.
            writeItem(item, false);
        }
    }

    @Override
    public void replaceChecksum(ChangeSet changeSet) throws DatabaseException {
        // A changeset with no stored run has no item to update, so nothing is written.
        String key = storedKey(changeSet);
        if (key != null) {
            DBCLBean item = new DBCLBean();
            item.setKey(key);
            item.setMd5sum(changeSet.generateCheckSum(ChecksumVersion.latest()).toString());
            // Only the checksum attribute changes, because the other bean fields are null and
            // nulls are ignored.
            writeItem(item, true);
        }
    }

    /**
     * Drops the table, if there is one.
     */
    @Override
    public void destroy() throws DatabaseException {
        String tableName = getDatabase().getDatabaseChangeLogTableName();
        // Asked directly rather than through the cached flag, so a stale cache cannot skip the
        // drop.
        if (getExecutor().queryForLong(new DynamoHasTableStatement(tableName)) == 1) {
            Scope.getCurrentScope().getLog(getClass()).info("Dropping Table: " + tableName);
            getExecutor().execute(new DynamoDeleteTableStatement(tableName));
        }
        // Clears the caches so a later init sees the table as missing and creates it again.
        reset();
    }

    @Override
    public boolean isDatabaseChecksumsCompatible() {
        // Reflects the last read of the history only.
        return databaseChecksumsCompatible;
    }

    /**
     * A LoggingExecutor means statements would only be written out, not run, so it is refused, as
     * DynamoLockService refuses it.
     */
    private DynamoExecutor getExecutor() throws DatabaseException {
        // Looked up on each call, so the executor current in the scope is always the one used.
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", getDatabase());
        // LB-AWS-0004 is raised instead of writing out statements that would never reach DynamoDB.
        if (executor instanceof LoggingExecutor) {
            throw LiquibaseErrors.enrich(
                    new DatabaseException(),
                    "LB-AWS-0004",
                    "*sql");
        }
        // The cast throws ClassCastException if the jdbc executor for this database is not a
        // DynamoExecutor.
        return (DynamoExecutor) executor;
    }

    private boolean hasDatabaseChangeLogTable() throws DatabaseException {
        if (hasDatabaseChangeLogTable == null) {
            // The statement answers 1 when the table exists; any other value counts as missing.
            hasDatabaseChangeLogTable = getExecutor().queryForLong(new DynamoHasTableStatement(getDatabase().getDatabaseChangeLogTableName())) == 1;
        }
        return hasDatabaseChangeLogTable;
    }

    private List<DBCLBean> findAllItems() throws DatabaseException {
        // Every item of the table, in no set order; getRanChangeSets does the sorting.
        return getExecutor().queryForList(new DynamoFindAllItemsStatement<>(getDatabase().getDatabaseChangeLogTableName(), DBCLBean.getSchema()), DBCLBean.class);
    }

    private void writeItem(DBCLBean item, boolean ignoreNulls) throws DatabaseException {
        // The ignoreNulls flag chooses between replacing every attribute and changing only the
        // ones the bean has set.
        getExecutor().update(new DynamoUpdateItemStatement<>(getDatabase().getDatabaseChangeLogTableName(), DBCLBean.getSchema(), item, DBCLBean.class, ignoreNulls));
        // Every write drops the cache, so the next read shows it; the order counter is kept.
        ranChangeSetList = null;
    }

    /**
     * The key of the item recorded for the changeset, matched as Liquibase matches a run to a
     * changeset (its path normalized); null when it has none.
     */
    private String storedKey(ChangeSet changeSet) throws DatabaseException {
        // The first run for which isSameAs holds wins; its key is rebuilt from the stored file
        // path, so it matches the item's actual key.
        return getRanChangeSets().stream()
                .filter(ranChangeSet -> ranChangeSet.isSameAs(changeSet))
                .map(ranChangeSet -> DBCLBean.buildKey(ranChangeSet.getChangeLog(), ranChangeSet.getId(), ranChangeSet.getAuthor()))
                .findFirst()
                .orElse(null);
    }

    private int nextSequenceValue() throws DatabaseException {
        if (lastChangeSetSequenceValue == null) {
            // Runs without an order are skipped, and an empty history starts from 0.
            lastChangeSetSequenceValue = getRanChangeSets().stream()
                    .map(RanChangeSet::getOrderExecuted)
                    .filter(Objects::nonNull)
                    .max(Integer::compare)
                    .orElse(0);
        }
        // Pre-increment: with a highest stored order of 7, the first call returns 8 and the next
        // 9.
        return ++lastChangeSetSequenceValue;
    }
}
