/*
 * Tests DynamoConnection and DynamoDatabase against one AwsStandIn shared by the whole class. The
 * tests cover URL and endpoint handling, the connection check, buffered statements with commit and
 * rollback, an all-or-nothing changeset, the licence target attributes, and the refusal to
 * snapshot. Because the AwsStandIn is shared, each test creates its own table names (tx, items,
 * target_ plus nanoTime) instead of relying on an empty store.
 */
package com.ralvizo.ext.dynamodb.database;

import com.ralvizo.ext.testsupport.AwsTestSupport;
import com.ralvizo.stubs.aws.AwsStandIn;

import java.net.ServerSocket;
import java.net.URI;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.database.ConnectionServiceFactory;
import liquibase.database.DatabaseFactory;
import liquibase.exception.DatabaseException;
import liquibase.license.TargetUniquenessAttributes;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.core.Table;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.BillingMode;
import software.amazon.awssdk.services.dynamodb.model.KeyType;
import software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DynamoConnectionTest {

    private static AwsStandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        standIn = AwsTestSupport.startStandIn();
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    /**
     * Creates an on-demand table keyed on a string id and returns the client, so callers can write
     * to and scan it.
     */
    private static DynamoDbClient createTable(DynamoDatabase database, String name) {
        DynamoDbClient client = ((DynamoConnection) database.getConnection()).getDynamoDbClient();
        client.createTable(b -> b.tableName(name).billingMode(BillingMode.PAY_PER_REQUEST)
                .keySchema(k -> k.attributeName("id").keyType(KeyType.HASH))
                .attributeDefinitions(a -> a.attributeName("id").attributeType(ScalarAttributeType.S)));
        return client;
    }

    @Test
    void opensDynamoUrlsAndChecksTheyAnswer() throws Exception {
        DatabaseFactory factory = DatabaseFactory.getInstance();
        ClassLoaderResourceAccessor accessor = new ClassLoaderResourceAccessor();
        DynamoDatabase database = (DynamoDatabase) factory.openDatabase(
                AwsTestSupport.dynamoUrl(standIn), null, null, null, accessor);
        database.checkDatabaseConnection();

        // Binding port 0 lets the OS choose a free port. Closing the socket at once leaves nothing
        // listening there, so the check on deadUrl fails with LB-AWS-0001, and the message names
        // that URL.
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        String deadUrl = "dynamodb://localhost:" + deadPort;
        DynamoDatabase dead = (DynamoDatabase) factory.openDatabase(deadUrl, null, null, null, accessor);
        DatabaseException e = assertThrows(DatabaseException.class, dead::checkDatabaseConnection);
        assertTrue(e.getMessage().startsWith("LB-AWS-0001") && e.getMessage().contains(deadUrl), e.getMessage());
    }

    @Test
    void urlsPickThisConnectionAndTheirEndpoints() throws Exception {
        assertEquals(URI.create("http://localhost:4566"), endpoint("dynamodb://localhost"));
        assertEquals(URI.create("https://dynamodb.eu-west-1.amazonaws.com"),
                endpoint("HTTPS://dynamodb.eu-west-1.amazonaws.com"));
        assertFalse(ConnectionServiceFactory.getInstance().getDatabaseConnection("jdbc:h2:mem:x")
                instanceof DynamoConnection);
    }

    private static URI endpoint(String url) throws Exception {
        DynamoConnection connection = (DynamoConnection) ConnectionServiceFactory.getInstance()
                .create(url, null, new Properties());
        // orElseThrow fails the test if the connection set no endpoint override on the SDK client.
        return connection.getDynamoDbClient().serviceClientConfiguration().endpointOverride().orElseThrow();
    }

    @Test
    void rollbackAndFailedCommitEndTheTransaction() throws Exception {
        DynamoDatabase database = AwsTestSupport.openDynamo(standIn);
        DynamoDbClient client = createTable(database, "tx");
        client.putItem(b -> b.tableName("tx").item(Map.of("id", AttributeValue.fromS("a"))));
        DynamoConnection connection = (DynamoConnection) database.getConnection();
        // With auto-commit off, addToBuffer holds statements until commit or rollback.
        connection.setAutoCommit(false);

        connection.addToBuffer("INSERT INTO \"tx\" VALUE {'id': 'z'}");
        // The rollback discards the 'z' insert, so it never reaches the table.
        database.rollback();
        // Inserting 'a' again clashes with the item put above, so the commit fails with
        // LB-AWS-0008. The DDL and warning flags are set first to show that a failed commit clears
        // them along with the buffer.
        connection.addToBuffer("INSERT INTO \"tx\" VALUE {'id': 'a'}");
        connection.markDdlExecuted();
        connection.setWarnedAboutMixedDdlDml(true);
        DatabaseException e = assertThrows(DatabaseException.class, database::commit);
        assertTrue(e.getMessage().startsWith("LB-AWS-0008"), e.getMessage());
        assertTrue(connection.getBufferedStatements().isEmpty());
        assertFalse(connection.isDdlExecutedDuringTransaction() || connection.isWarnedAboutMixedDdlDml());
        // The buffer is empty now, so this commit succeeds and the table still holds only the one
        // item.
        database.commit();
        assertEquals(1, client.scan(b -> b.tableName("tx")).count());
    }

    @Test
    void transactionalSqlChangeWritesAllOrNothing() throws Exception {
        DynamoDatabase database = AwsTestSupport.openDynamo(standIn);
        DynamoDbClient client = createTable(database, "items");

        // Changeset 2 inserts c, then a key that changeset 1 wrote: the transaction is refused whole.
        Exception e = assertThrows(Exception.class, () -> Scope.child(
                Map.of(Scope.Attr.resourceAccessor.name(), new ClassLoaderResourceAccessor()),
                () -> new CommandScope("update")
                        .addArgumentValue("database", database)
                        .addArgumentValue("changelogFile", "connection/partiql-tx.sql")
                        .execute()));
        // The error names changeset 2 by author t together with LB-AWS-0008. The scan that follows
        // shows only changeset 1's a and b were written, and nothing from changeset 2.
        assertTrue(e.getMessage().contains("::2::t") && e.getMessage().contains("LB-AWS-0008"), e.getMessage());

        Set<String> ids = client.scan(b -> b.tableName("items")).items().stream()
                .map(item -> item.get("id").s())
                .collect(Collectors.toSet());
        assertEquals(Set.of("a", "b"), ids);
    }

    /**
     * Adding a table raises tableCount by exactly one while the target id stays the same. The
     * sanitized URL is the AwsStandIn URL unchanged.
     */
    @Test
    void targetIdStaysWhenTablesAreAdded() throws Exception {
        DynamoDatabase database = AwsTestSupport.openDynamo(standIn);
        TargetUniquenessAttributes before = database.getTargetUniquenessAttributes();
        createTable(database, "target_" + System.nanoTime());
        TargetUniquenessAttributes after = database.getTargetUniquenessAttributes();

        assertEquals(AwsTestSupport.dynamoUrl(standIn), after.getSanitizedUrl());
        assertEquals("DynamoDB", after.getDatabaseName());
        assertEquals(Integer.parseInt(before.getAdditionalAttributes().get("tableCount")) + 1,
                Integer.parseInt(after.getAdditionalAttributes().get("tableCount")));
        assertEquals(before.getTargetId(), after.getTargetId());
    }

    @Test
    void snapshotIsRefused() throws Exception {
        DynamoDatabase database = AwsTestSupport.openDynamo(standIn);
        DatabaseException e = assertThrows(DatabaseException.class, () -> SnapshotGeneratorFactory.getInstance()
                .createSnapshot(new Table(), database, new SnapshotControl(database)));
        // Snapshot creation is refused with LB-AWS-0004, and the message includes the "snapshot*"
        // pattern.
        assertTrue(e.getMessage().contains("LB-AWS-0004") && e.getMessage().contains("snapshot*"), e.getMessage());
    }
}
