package liquibase.resource.s3;

import com.ralvizo.ext.dynamodb.database.DynamoConnection;
import com.ralvizo.ext.dynamodb.database.DynamoDatabase;
import com.ralvizo.ext.testsupport.AwsTestSupport;
import com.ralvizo.stubs.aws.AwsStandIn;

import java.io.IOException;
import java.util.List;

import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.command.core.UpdateCommandStep;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.resource.Resource;
import liquibase.resource.s3.client.S3ClientFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.S3Exception;

class S3ResourceAccessorTest {

    private static AwsStandIn standIn;

    @BeforeAll
    static void start() throws IOException {
        standIn = AwsTestSupport.startStandIn("bucket");
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    @Test
    void updateRunsChangelogAndIncludeReadFromS3() throws Exception {
        try (S3Client client = new S3ClientFactory().getS3Client()) {
            // The include uses relativeToChangelogFile, so it resolves to db/sub/t.yaml, next to
            // the changelog.
            client.putObject(b -> b.bucket("bucket").key("db/changelog.yaml"), RequestBody.fromString(
                    "databaseChangeLog:\n- include: {file: sub/t.yaml, relativeToChangelogFile: true}\n"));
            client.putObject(b -> b.bucket("bucket").key("db/sub/t.yaml"), RequestBody.fromString(
                    "databaseChangeLog:\n- changeSet:\n    id: 1\n    author: s3\n    changes:\n    - createDynamoTable:\n"
                    + "        tableName: fromS3\n        billingMode: PAY_PER_REQUEST\n        keySchema: {hashAttributeName: id}\n"
                    + "        attributeDefinitions:\n        - attributeDefinition: {attributeName: id, attributeType: S}\n"));
        }
        S3ResourceAccessor accessor = new S3ResourceAccessor("s3://bucket/db/");
        // A recursive search from the root gives both keys in key order, as full keys that include
        // the db/ folder.
        assertEquals(List.of("db/changelog.yaml", "db/sub/t.yaml"),
                accessor.search("/", true).stream().map(Resource::getPath).toList());

        DynamoDatabase database = AwsTestSupport.openDynamo(standIn);
        Scope.child(Scope.Attr.resourceAccessor, accessor, () -> new CommandScope("update")
                .addArgumentValue(DbUrlConnectionArgumentsCommandStep.DATABASE_ARG, database)
                .addArgumentValue(UpdateCommandStep.CHANGELOG_FILE_ARG, "changelog.yaml")
                .execute());
        // The table exists only if the change set from the included file ran.
        assertTrue(((DynamoConnection) database.getConnection()).getDynamoDbClient()
                .listTables().tableNames().contains("fromS3"));
    }

    @Test
    void missingKeyGivesEmptySearchAndNullStream() throws IOException {
        // A missing key is not an error: search gives nothing and the resource's stream is null.
        assertTrue(new S3ResourceAccessor("s3://bucket/db/").search("none.yaml", false).isEmpty());
        assertNull(new S3Resource(new S3ClientFactory().getS3Client(), "bucket", "db/none.yaml").openInputStream());
    }

    @Test
    void pathThatIsNoS3PathListsTheAccessorsFolder() throws IOException {
        try (S3Client client = new S3ClientFactory().getS3Client()) {
            client.putObject(b -> b.bucket("bucket").key("all/a.yaml"), RequestBody.fromString("a"));
            client.putObject(b -> b.bucket("bucket").key("elsewhere.yaml"), RequestBody.fromString("b"));
        }
        // Only keys under the accessor's all/ folder are listed, so elsewhere.yaml at the bucket
        // root is left out.
        assertEquals(List.of("all/a.yaml"),
                new S3ResourceAccessor("s3://bucket/all/").getAll(null).stream().map(Resource::getPath).toList());
    }

    @Test
    void s3ErrorsBecomeIOExceptions() {
        IOException e = assertThrows(IOException.class, () -> new S3ResourceAccessor("s3://nobucket/").search("x", false));
        assertEquals("NoSuchBucket", ((S3Exception) e.getCause()).awsErrorDetails().errorCode());

        String endpoint = System.getProperty("aws.endpointUrlS3");
        System.setProperty("aws.endpointUrlS3", "http://127.0.0.1:1");
        try {
            e = assertThrows(IOException.class, () -> new S3ResourceAccessor("s3://bucket/").search("x", false));
            assertTrue(e.getMessage().contains("there is a configuration issue"), e.getMessage());
            assertInstanceOf(SdkClientException.class, e.getCause());
        } finally {
            System.setProperty("aws.endpointUrlS3", endpoint);
        }
    }
}
