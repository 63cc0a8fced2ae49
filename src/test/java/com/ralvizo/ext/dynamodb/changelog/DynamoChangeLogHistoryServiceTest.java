/*
 * Tests that DynamoDB change-log history stays right across update, status, history, tag,
 * rollbackCount, clearChecksums and dropAll. Each command runs through AwsTestSupport.run on a
 * fresh AwsStandIn and database per test. ran() turns the recorded changesets into id/author/order
 * strings and is public and static so the lock service tests can check the same history.
 */
package com.ralvizo.ext.dynamodb.changelog;

import com.ralvizo.ext.dynamodb.database.DynamoConnection;
import com.ralvizo.ext.dynamodb.database.DynamoDatabase;
import com.ralvizo.ext.testsupport.AwsTestSupport;
import com.ralvizo.stubs.aws.AwsStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.changelog.ChangeLogHistoryService;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.changelog.RanChangeSet;
import liquibase.lockservice.LockServiceFactory;
import liquibase.ui.ConsoleUIService;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.ralvizo.ext.testsupport.AwsTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DynamoChangeLogHistoryServiceTest {

    /**
     * Public because DynamoLockServiceTest runs the same changelog and expects the same two
     * recorded runs.
     */
    public static final String CHANGELOG = "tracking/changelog.yaml";
    private AwsStandIn standIn;
    private DynamoDatabase database;

    @BeforeEach
    void open() throws Exception {
        standIn = AwsTestSupport.startStandIn();
        database = AwsTestSupport.openDynamo(standIn);
    }

    @AfterEach
    void close() throws Exception {
        database.close();
        standIn.stop();
    }

    /**
     * The recorded runs as id/author/order, oldest first.
     */
    public static List<String> ran(DynamoDatabase database) throws Exception {
        return history(database).getRanChangeSets().stream()
                .map(r -> r.getId() + "/" + r.getAuthor() + "/" + r.getOrderExecuted()).toList();
    }

    /**
     * The service is fetched from the scope's factory on each call, so the tests check what
     * Liquibase itself would choose for this database.
     */
    private static ChangeLogHistoryService history(DynamoDatabase database) {
        return Scope.getCurrentScope().getSingleton(ChangeLogHistoryServiceFactory.class).getChangeLogService(database);
    }

    /**
     * Names come in whatever order listTables returns them, so callers use containsAll or sort
     * first.
     */
    private List<String> tables() {
        return ((DynamoConnection) database.getConnection()).getDynamoDbClient().listTables().tableNames();
    }

    @Test
    void updateRecordsEachRunOnceAndStatusAndHistoryShowThem() throws Exception {
        run(database, "update", "changelogFile", CHANGELOG);
        assertInstanceOf(DynamoChangeLogHistoryService.class, history(database));
        assertTrue(tables().containsAll(List.of("DATABASECHANGELOGLOCK", "DATABASECHANGELOG", "items")));
        // One id by two authors: two items.
        assertEquals(List.of("1/alice/1", "1/bob/2"), ran(database));
        // No lock is listed after update, so the lock taken for the run was released.
        assertEquals(0, LockServiceFactory.getInstance().getLockService(database).listLocks().length);

        // A rerun would fail: the table exists and the INSERT's key too.
        run(database, "update", "changelogFile", CHANGELOG);
        // The second update skips both changesets, leaving orders 1 and 2 unchanged.
        assertEquals(List.of("1/alice/1", "1/bob/2"), ran(database));
        assertTrue(run(database, "status", "changelogFile", CHANGELOG).contains("is up to date"));
        String history = run(database, "history");
        assertTrue(history.contains(CHANGELOG) && history.contains("alice") && history.contains("bob"), history);
    }

    @Test
    void tagRollbackAndClearedChecksumsKeepTheHistoryRight() throws Exception {
        run(database, "update", "changelogFile", CHANGELOG);
        run(database, "tag", "tag", "v1");
        assertTrue(history(database).tagExists("v1"));
        // The tag goes on index 1, the most recent run (bob's), and not on alice's.
        assertEquals("v1", history(database).getRanChangeSets().get(1).getTag());

        // A count of 1 rolls back only the latest changeset, bob's.
        run(database, "rollbackCount", "changelogFile", CHANGELOG, "count", 1);
        assertEquals(List.of("1/alice/1"), ran(database));

        run(database, "clearChecksums");
        assertTrue(history(database).getRanChangeSets().stream().allMatch(r -> r.getLastCheckSum() == null));
        // The INSERT runs again after its rollback; the first changeset only gets its checksum back.
        run(database, "update", "changelogFile", CHANGELOG);
        assertEquals(List.of("1/alice/1", "1/bob/2"), ran(database));
        // The update restores every checksum, including on the changeset it did not rerun.
        assertTrue(history(database).getRanChangeSets().stream().allMatch(r -> r.getLastCheckSum() != null));
    }

    @Test
    void dropAllDropsWhatItCanAndKeepsTheHistoryTableUnlessAsked() throws Exception {
        run(database, "update", "changelogFile", CHANGELOG);
        run(database, "update", "changelogFile", "tracking/tables.yaml");
        // One id in two files: two items.
        assertEquals(List.of("1/alice/1", "1/bob/2", "1/alice/3"), ran(database));

        ConsoleUIService ui = new ConsoleUIService();
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        ui.setOutputStream(new PrintStream(shown, true));
        Scope.child(Scope.Attr.ui, ui, () -> run(database, "dropAll"));
        // By default dropAll keeps DATABASECHANGELOGHISTORY and warns about kept instead of
        // failing. Only these two tables remain, so every other table was dropped.
        assertEquals(List.of("DATABASECHANGELOGHISTORY", "kept"), tables().stream().sorted().toList());
        assertTrue(shown.toString().contains("WARNING: Couldn't delete table 'kept'"), shown.toString());

        // shouldDropHistoryTable, set in a child scope, makes the second dropAll remove the
        // history table too; kept still stays.
        Scope.child(Map.of("shouldDropHistoryTable", true), () -> run(database, "dropAll"));
        assertEquals(List.of("kept"), tables());
    }

    @Test
    void updateSqlIsRefused() {
        // The code is searched for in the full stack trace because the refusal may sit in a
        // wrapped cause.
        Exception e = assertThrows(Exception.class, () -> run(database, "updateSql", "changelogFile", CHANGELOG));
        assertTrue(ExceptionUtils.getStackTrace(e).contains("LB-AWS-0004"));
    }
}
