/*
 * Tests DynamoLockService against a fresh AwsStandIn and database for each test. A lock held by
 * another owner makes update wait, retry and fail until the lock is released. acquireLock's
 * outcome follows the number of items replaceLock reports written. A lock that another service
 * takes between this one's read and write is not taken twice. Anonymous subclasses override
 * replaceLock to force a write count or to interleave the second service.
 */
package com.ralvizo.ext.dynamodb.lockservice;

import com.ralvizo.ext.dynamodb.database.DynamoDatabase;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoUpdateItemStatement;
import com.ralvizo.ext.testsupport.AwsTestSupport;
import com.ralvizo.stubs.aws.AwsStandIn;

import java.text.DateFormat;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;

import liquibase.Scope;
import liquibase.exception.DatabaseException;
import liquibase.exception.LockException;
import liquibase.executor.ExecutorService;
import liquibase.lockservice.LockServiceFactory;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.ralvizo.ext.dynamodb.changelog.DynamoChangeLogHistoryServiceTest.CHANGELOG;
import static com.ralvizo.ext.dynamodb.changelog.DynamoChangeLogHistoryServiceTest.ran;
import static com.ralvizo.ext.testsupport.AwsTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DynamoLockServiceTest {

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

    @Test
    void heldLockMakesUpdateWaitAndFailUntilReleased() throws Exception {
        // init runs before the lock item is written directly, so the lock table is set up first.
        DynamoLockService service = (DynamoLockService) LockServiceFactory.getInstance().getLockService(database);
        service.init();
        Instant granted = Instant.parse("2024-05-01T10:15:30Z");
        // Writes a locked DBCLLockBean with a fixed grant time through the executor, as if another
        // host held the lock.
        Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database).update(
                new DynamoUpdateItemStatement<>(database.getDatabaseChangeLogLockTableName(), DBCLLockBean.getSchema(),
                        new DBCLLockBean(DynamoChangeLogLock.ID, true, granted, "other-host (10.0.0.9)"), DBCLLockBean.class, false));

        // A one-minute wait on a clock that moves 20 s per reading: three tries, a second apart.
        service.setChangeLogLockWaitTime(1);
        service.setChangeLogLockRecheckTime(1);
        // The n-th reading is now plus 20·n seconds (0, 20, 40, 60 s ahead), so the one-minute
        // wait is used up by readings rather than by real time.
        service.setClock(new Clock() {
            private int readings;

            @Override
            public ZoneId getZone() {
                return ZoneOffset.UTC;
            }

            @Override
            public Clock withZone(ZoneId zone) {
                return this;
            }

            @Override
            public Instant instant() {
                return Instant.now().plusSeconds(20L * readings++);
            }
        });
        long start = System.currentTimeMillis();
        Exception e = assertThrows(Exception.class, () -> run(database, "update", "changelogFile", CHANGELOG));
        // The two one-second rechecks between three tries put at least 2000 ms of real time into
        // the run.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        // The grant time is formatted with SHORT date and time in the default locale and time
        // zone, matching how the message prints it.
        assertTrue(ExceptionUtils.getStackTrace(e).contains("LB-LCK-0001: Could not acquire change log lock. Currently locked by other-host (10.0.0.9) since "
                + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date.from(granted))), ExceptionUtils.getStackTrace(e));

        assertTrue(run(database, "listLocks").contains("other-host (10.0.0.9)"));
        // releaseLocks clears the foreign lock, after which update runs and records both
        // changesets.
        run(database, "releaseLocks");
        run(database, "update", "changelogFile", CHANGELOG);
        assertEquals(List.of("1/alice/1", "1/bob/2"), ran(database));
    }

    @Test
    void lockIsTakenOnceByOneHolderWithExactlyOneItemWritten() throws Exception {
        DynamoLockService other = new DynamoLockService();
        other.setDatabase(database);
        assertTrue(other.acquireLock());
        // A one-element array lets the anonymous subclass read a count the test changes later.
        int[] written = {1};
        DynamoLockService service = new DynamoLockService() {
            @Override
            protected int replaceLock(boolean locked) throws DatabaseException {
                return written[0];
            }
        };
        service.setDatabase(database);
        // While other holds the lock, acquireLock returns false even though replaceLock would
        // report one write.
        assertFalse(service.acquireLock());
        other.releaseLock();

        // Two written items throw LB-LCK-0002, zero means the lock wasn't taken, and one succeeds.
        written[0] = 2;
        assertTrue(assertThrows(LockException.class, service::acquireLock).getMessage().startsWith("LB-LCK-0002"));
        written[0] = 0;
        assertFalse(service.acquireLock());
        written[0] = 1;
        assertTrue(service.acquireLock());
        // Held already: no second write is tried.
        written[0] = 0;
        assertTrue(service.acquireLock());
        // releaseLock with zero items written throws LB-LCK-0004, and the service no longer
        // reports holding the lock.
        assertTrue(assertThrows(LockException.class, service::releaseLock).getMessage().startsWith("LB-LCK-0004"));
        assertFalse(service.hasChangeLogLock());
    }

    @Test
    void lockTakenBetweenReadAndWriteIsNotTakenTwice() throws Exception {
        DynamoLockService other = new DynamoLockService();
        other.setDatabase(database);
        DynamoLockService service = new DynamoLockService() {
            @Override
            protected int replaceLock(boolean locked) throws DatabaseException {
                // The other host takes the lock after this one read it unlocked.
                assertTrue(assertDoesNotThrow(other::acquireLock));
                return super.replaceLock(locked);
            }
        };
        service.setDatabase(database);
        // This service read the lock as free, but other took it first inside replaceLock. This
        // acquire returns false and other keeps the lock.
        assertFalse(service.acquireLock());
        assertTrue(other.hasChangeLogLock());
    }
}
