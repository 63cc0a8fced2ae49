package liquibase.resource.s3;

import com.ralvizo.ext.testsupport.AwsTestSupport;
import com.ralvizo.stubs.aws.AwsStandIn;

import java.io.IOException;
import java.io.OutputStream;

import liquibase.resource.OpenOptions;
import liquibase.resource.Resource;
import liquibase.resource.s3.client.S3ClientFactory;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

import software.amazon.awssdk.services.s3.S3Client;

class S3ResourceTest {

    @Test
    void writesNewObjectAndRefusesAppendOrMissing() throws IOException {
        AwsStandIn standIn = AwsTestSupport.startStandIn("bucket");
        try {
            S3Client client = new S3ClientFactory().getS3Client();
            S3Resource out = new S3Resource(client, "bucket", "out/new.sql");
            // The object is read back only after the stream is closed.
            try (OutputStream stream = out.openOutputStream(new OpenOptions())) {
                stream.write("select 1".getBytes());
            }
            assertEquals("select 1", new String(out.openInputStream().readAllBytes()));
            assertTrue(out.exists());
            // A folder prefix counts as existing while some object lies under it; gone/ has none.
            assertTrue(new S3Resource(client, "bucket", "out/").exists());
            assertFalse(new S3Resource(client, "bucket", "gone/").exists());

            // Append is refused even though the object exists, because S3 objects can only be
            // replaced whole.
            IOException e = assertThrows(IOException.class, () -> out.openOutputStream(new OpenOptions().setAppend(true)));
            assertEquals("S3 resources only support truncating the existing file. Either use a different file, "
                    + "or delete s3://bucket/out/new.sql from S3.", e.getMessage());
            Resource missing = out.resolveSibling("none.sql");
            // With createIfNeeded off, a key that is not yet in the bucket is refused instead of
            // being created.
            e = assertThrows(IOException.class, () -> missing.openOutputStream(new OpenOptions().setCreateIfNeeded(false)));
            assertEquals("File s3://bucket/out/none.sql does not exist", e.getMessage());
        } finally {
            standIn.stop();
        }
    }
}
