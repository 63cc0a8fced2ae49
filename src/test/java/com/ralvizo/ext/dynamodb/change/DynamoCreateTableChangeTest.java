/*
 * Tests the DynamoDB create-table change from changelog parsing through validation and execution,
 * against a fresh AwsStandIn and DynamoDatabase for each test. Changelogs run through
 * AwsTestSupport.run. Results are read back with the DynamoDbClient the connection itself holds,
 * so describeTable and listTagsOfResource see what the change wrote. Index and table statements
 * are also run one at a time through the scope's "jdbc" executor. The DynamoTableStatementsUtils
 * wait helpers are driven in child scopes that shorten their polling and send console output into
 * a buffer.
 */
package com.ralvizo.ext.dynamodb.change;

import com.ralvizo.ext.dynamodb.change.config.AttributeDefinitionConfig;
import com.ralvizo.ext.dynamodb.change.config.AttributeDefinitionsConfig;
import com.ralvizo.ext.dynamodb.change.config.GlobalSecondaryIndexConfig;
import com.ralvizo.ext.dynamodb.change.config.KeySchemaConfig;
import com.ralvizo.ext.dynamodb.change.config.NonKeyAttributeConfig;
import com.ralvizo.ext.dynamodb.change.config.ProjectionConfig;
import com.ralvizo.ext.dynamodb.change.config.ProvisionedThroughputConfig;
import com.ralvizo.ext.dynamodb.database.DynamoConnection;
import com.ralvizo.ext.dynamodb.database.DynamoDatabase;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoCreateGlobalSecondaryIndexStatement;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoCreateTableStatement;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoDeleteGlobalSecondaryIndexStatement;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoDeleteTableStatement;
import com.ralvizo.ext.dynamodb.statement.sdk.DynamoUpdateGlobalSecondaryIndexStatement;
import com.ralvizo.ext.dynamodb.statement.util.DynamoTableStatementsUtils;
import com.ralvizo.ext.testsupport.AwsTestSupport;
import com.ralvizo.stubs.aws.AwsStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.core.H2Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.ui.ConsoleUIService;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.KeySchemaElement;
import software.amazon.awssdk.services.dynamodb.model.Projection;
import software.amazon.awssdk.services.dynamodb.model.ProvisionedThroughputDescription;
import software.amazon.awssdk.services.dynamodb.model.TableDescription;

import static org.junit.jupiter.api.Assertions.*;

class DynamoCreateTableChangeTest {

    private AwsStandIn standIn;
    private DynamoDatabase database;
    private DynamoDbClient client;
    /**
     * Collects what the wait helpers print through waitWith's console UI; JUnit's default
     * per-method lifecycle gives each test its own empty buffer.
     */
    private final ByteArrayOutputStream shown = new ByteArrayOutputStream();

    @BeforeEach
    void open() throws Exception {
        standIn = AwsTestSupport.startStandIn();
        database = AwsTestSupport.openDynamo(standIn);
        // The client is taken from the open connection, not built apart, so it talks to the same
        // endpoint as the database.
        client = ((DynamoConnection) database.getConnection()).getDynamoDbClient();
    }

    @AfterEach
    void close() throws Exception {
        database.close();
        standIn.stop();
    }

    /**
     * Prefixes dynamodb/change/, so callers pass only the file name.
     */
    private void update(String changelog) throws Exception {
        AwsTestSupport.run(database, "update", "changelogFile", "dynamodb/change/" + changelog);
    }

    private TableDescription describe(String table) {
        return client.describeTable(b -> b.tableName(table)).table();
    }

    /**
     * Formats capacity as read/write, e.g. 3 read and 2 write units give "3/2", the form the
     * assertions compare against.
     */
    private static String capacity(ProvisionedThroughputDescription throughput) {
        return throughput.readCapacityUnits() + "/" + throughput.writeCapacityUnits();
    }

    /**
     * Renders an index as one string: its name, then each key as attributeName:keyType, then the
     * projection type with its nonKeyAttributes list appended directly, e.g. "byStatus
     * [status:HASH] INCLUDE[note]".
     */
    private static String show(String name, List<KeySchemaElement> keys, Projection projection) {
        return name + " " + keys.stream().map(k -> k.attributeName() + ":" + k.keyType()).toList() + " "
                + projection.projectionType() + projection.nonKeyAttributes();
    }

    /**
     * Runs the same expectations over the YAML and JSON changelogs, so both formats must build
     * identical tables.
     */
    @ParameterizedTest
    @ValueSource(strings = {"changelog.yaml", "changelog.json"})
    void updateCreatesBothTablesWithEverySetting(String changelog) throws Exception {
        update(changelog);
        // The second run checks the recorded checksum against a fresh parse, and runs nothing.
        update(changelog);

        // orders covers on-demand billing, a two-part key, one global and one local secondary
        // index with INCLUDE projections, a NEW_AND_OLD_IMAGES stream and a tag; only the first
        // index of each kind and the first tag are checked.
        TableDescription orders = describe("orders");
        assertEquals("PAY_PER_REQUEST [pk, sk]", orders.billingModeSummary().billingMode() + " "
                + orders.keySchema().stream().map(KeySchemaElement::attributeName).toList());
        var gsi = orders.globalSecondaryIndexes().get(0);
        assertEquals("byStatus [status:HASH] INCLUDE[note]", show(gsi.indexName(), gsi.keySchema(), gsi.projection()));
        var lsi = orders.localSecondaryIndexes().get(0);
        assertEquals("byTotal [pk:HASH, total:RANGE] INCLUDE[note, owner]",
                show(lsi.indexName(), lsi.keySchema(), lsi.projection()));
        assertEquals("NEW_AND_OLD_IMAGES", orders.streamSpecification().streamViewTypeAsString());
        var tag = client.listTagsOfResource(b -> b.resourceArn(orders.tableArn())).tags().get(0);
        assertEquals("team=core", tag.key() + "=" + tag.value());

        // audit covers the other settings: provisioned 3/2 throughput, the infrequent-access table
        // class, deletion protection and KMS encryption. They are joined into one string, so a
        // failure shows every value at once.
        TableDescription audit = describe("audit");
        assertEquals("PROVISIONED 3/2 STANDARD_INFREQUENT_ACCESS true KMS", audit.billingModeSummary().billingMode()
                + " " + capacity(audit.provisionedThroughput()) + " " + audit.tableClassSummary().tableClass()
                + " " + audit.deletionProtectionEnabled() + " " + audit.sseDescription().sseType());
    }

    /**
     * Both failures are matched on the root cause message because the update wraps them. The last
     * assertion shows that neither failing changelog left its table, bad or inline, behind.
     */
    @Test
    void undeclaredKeyAttributeFailsValidationAndInlineTagsFailToParse() {
        Exception e = assertThrows(Exception.class, () -> update("undeclared-key.yaml"));
        assertTrue(ExceptionUtils.getRootCauseMessage(e)
                .contains("keySchema references attribute 'sk' not declared in attributeDefinitions"), e::toString);
        e = assertThrows(Exception.class, () -> update("inline-tags.yaml"));
        assertTrue(ExceptionUtils.getRootCauseMessage(e).contains("Tags entries must use the wrapped form"), e::toString);
        assertTrue(client.listTables().tableNames().stream().noneMatch(t -> t.equals("bad") || t.equals("inline")));
    }

    @Test
    void indexStatementsAddChangeAndRemoveAnIndexAndDeleteTableRemovesTheTable() throws Exception {
        // These statements run through the executor directly, with no changelog, so each one's
        // effect can be checked on its own.
        Executor executor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
        AttributeDefinitionsConfig definitions = new AttributeDefinitionsConfig();
        definitions.getAttributeDefinitions().add(new AttributeDefinitionConfig("id", "S"));
        DynamoCreateTableStatement table = new DynamoCreateTableStatement("users", new KeySchemaConfig("id", null), definitions);
        table.setProvisionedThroughput(new ProvisionedThroughputConfig(1L, 1L));
        executor.execute(table);

        // email is added to the same definitions object before the index statement is built. That
        // statement receives a list that now declares the index key.
        definitions.getAttributeDefinitions().add(new AttributeDefinitionConfig("email", "S"));
        GlobalSecondaryIndexConfig index = new GlobalSecondaryIndexConfig();
        index.setIndexName("byEmail");
        index.setKeySchema(new KeySchemaConfig("email", null));
        index.setProjection(new ProjectionConfig());
        index.getProjection().setProjectionType("KEYS_ONLY");
        index.setProvisionedThroughput(new ProvisionedThroughputConfig(1L, 1L));
        executor.execute(new DynamoCreateGlobalSecondaryIndexStatement("users", definitions, index));
        var gsi = describe("users").globalSecondaryIndexes().get(0);
        // Asserting ACTIVE right after execute means the create statement is expected to wait for
        // the index before it returns.
        assertEquals("byEmail ACTIVE", gsi.indexName() + " " + gsi.indexStatus());

        // Raises the index throughput from 1/1 to 4/5 and reads it back.
        executor.execute(new DynamoUpdateGlobalSecondaryIndexStatement("users", "byEmail", new ProvisionedThroughputConfig(4L, 5L)));
        assertEquals("4/5", capacity(describe("users").globalSecondaryIndexes().get(0).provisionedThroughput()));

        executor.execute(new DynamoDeleteGlobalSecondaryIndexStatement("users", "byEmail"));
        assertTrue(describe("users").globalSecondaryIndexes().isEmpty());
        // The empty listTables check relies on users being the only table on this test's own
        // AwsStandIn.
        executor.execute(new DynamoDeleteTableStatement("users"));
        assertTrue(client.listTables().tableNames().isEmpty());
    }

    /**
     * Builds a change that breaks seven rules at once and checks that validate reports them in
     * this order, each matched by prefix. The rules are: an unknown billing mode, an unknown table
     * class, a definition with no type, a definition with no name, a table key sk and an index key
     * email that no definition declares, and a non-key attribute with no name. Sizes are compared
     * first, so a missing or extra message fails with the whole list shown.
     */
    @Test
    void validateReportsEveryBrokenRule() {
        DynamoCreateTableChange change = new DynamoCreateTableChange();
        change.setBillingMode("FREE");
        change.setTableClass("COLD");
        change.getAttributeDefinitions().getAttributeDefinitions().add(new AttributeDefinitionConfig("id", null));
        change.getAttributeDefinitions().getAttributeDefinitions().add(new AttributeDefinitionConfig(null, "S"));
        change.setKeySchema(new KeySchemaConfig("id", "sk"));
        GlobalSecondaryIndexConfig gsi = new GlobalSecondaryIndexConfig();
        gsi.setIndexName("g");
        gsi.setKeySchema(new KeySchemaConfig("email", null));
        gsi.setProjection(new ProjectionConfig());
        gsi.getProjection().getNonKeyAttributes().add(new NonKeyAttributeConfig());
        change.getGlobalSecondaryIndexes().getSecondaryIndexesConfig().add(gsi);
        List<String> errors = change.validate(database).getErrorMessages();
        List<String> expected = List.of("BillingMode must be one of", "TableClass must be one of",
                "attributeType is required", "attributeName is required for all attributeDefinitions",
                "keySchema references attribute 'sk'", "globalSecondaryIndex 'g' keySchema references attribute 'email'",
                "attributeName is required for all nonKeyAttributes entries in globalSecondaryIndex 'g'");
        assertEquals(expected.size(), errors.size(), errors::toString);
        for (int i = 0; i < errors.size(); i++) {
            assertTrue(errors.get(i).startsWith(expected.get(i)), errors.get(i));
        }

        // A change with a key but no definitions yields only the one message. On an H2Database,
        // validation reports the change as not supported.
        DynamoCreateTableChange undefined = new DynamoCreateTableChange();
        undefined.setKeySchema(new KeySchemaConfig("id", null));
        assertEquals(List.of("attributeDefinitions is required: define at least one attribute"),
                undefined.validate(database).getErrorMessages());
        assertTrue(undefined.validate(new H2Database()).getErrorMessages().get(0).contains("is not supported on"));
    }

    // Runs a wait polling every second at most twice, under the given liquibase.dynamodb settings.
    private void waitWith(Map<String, Object> settings, Scope.ScopedRunner<?> wait) throws Exception {
        ConsoleUIService ui = new ConsoleUIService();
        ui.setOutputStream(new PrintStream(shown, true));
        // Copies the settings into a HashMap because callers pass Map.of, which can't take the
        // entries added below. The UI is stored under the name of Scope.Attr.ui, so the wait's
        // messages land in shown.
        Map<String, Object> values = new HashMap<>(settings);
        values.put(Scope.Attr.ui.name(), ui);
        // Sets duration and maxAttempts for both the create and update wait families, so whichever
        // one a runner reads gives up after two polls.
        for (String action : List.of("create", "update")) {
            values.put("liquibase.dynamodb." + action + ".duration", 1);
            values.put("liquibase.dynamodb." + action + ".maxAttempts", 2);
        }
        Scope.child(values, wait);
    }

    /**
     * The index wait on the missing table none runs out. With totalTimeout set it fails with
     * LB-AWS-0002 and prints the name of the totalTimeout setting. With failOnTimeout false the
     * same wait returns without an exception.
     */
    @Test
    void waitsThatRunOutFailWithLbAws0002OnlyWhenFailOnTimeoutIsOn() throws Exception {
        Scope.ScopedRunner<?> indexWait = () -> DynamoTableStatementsUtils.waitUntilIndexIsActive(database, "none", "ix", getClass());
        DatabaseException e = assertThrows(DatabaseException.class,
                () -> waitWith(Map.of("liquibase.dynamodb.update.totalTimeout", 30), indexWait));
        assertTrue(e.getMessage().startsWith("LB-AWS-0002: Index 'ix' on table 'none' wasn't created"), e.getMessage());
        assertTrue(shown.toString().contains("liquibase.dynamodb.update.totalTimeout"), shown::toString);

        waitWith(Map.of("liquibase.dynamodb.failOnTimeout", false), indexWait);

        // With waiters off only the tracking tables are waited on.
        Map<String, Object> noWaiters = Map.of("liquibase.dynamodb.enableWaiters", false);
        // The CREATE wait for table none returns without error even though none doesn't exist. The
        // same wait for databasechangelog, also absent here, polls and fails with LB-AWS-0002.
        waitWith(noWaiters, () -> DynamoTableStatementsUtils.waitUntilCreateActionIsDone(database, "none",
                DynamoTableStatementsUtils.ActionVerb.CREATE, getClass()));
        e = assertThrows(DatabaseException.class, () -> waitWith(noWaiters, () -> DynamoTableStatementsUtils
                .waitUntilCreateActionIsDone(database, "databasechangelog", DynamoTableStatementsUtils.ActionVerb.CREATE, getClass())));
        assertTrue(e.getMessage().startsWith("LB-AWS-0002: Table 'databasechangelog' wasn't created"), e.getMessage());
    }
}
