package liquibase.resource.s3;

import liquibase.Scope;
import liquibase.resource.PathHandlerFactory;

import org.junit.jupiter.api.Test;

import static liquibase.resource.s3.S3PathUtil.*;
import static org.junit.jupiter.api.Assertions.*;

class S3PathTest {

    @Test
    void pathHandlerRefusesS3PathsWithLicenceMessage() {
        PathHandlerFactory factory = Scope.getCurrentScope().getSingleton(PathHandlerFactory.class);
        String message = new S3ResourceAccessor("s3://bucket/db/").getUnlicensedExceptionMessage();
        // Reading and writing through the factory both fail, and their messages equal the
        // accessor's unlicensed message word for word.
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> factory.getResourceAccessor("s3://bucket/db/")).getMessage());
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> factory.openResourceOutputStream("s3://bucket/o.sql", true)).getMessage());
        // Priority -1 keeps the S3 handler from being picked for a plain file path.
        assertEquals(-1, new S3PathHandler().getPriority("/tmp/db"));
    }

    @Test
    void normalizesAndSplitsPaths() {
        assertEquals("bucket/db/", normalizePath("s3://bucket/db/"));
        // Backslashes become slashes and the leading slash is dropped.
        assertEquals("db/sub/t.yaml", normalizePath("/db\\sub\\t.yaml"));
        // A path with another scheme gives null rather than being treated as an S3 key.
        assertNull(normalizePath("file:/tmp/db"));
        assertEquals("bucket", determineBucket("bucket/db/"));
        assertEquals("db/", determineFolders("bucket/db/"));
        // A bucket with nothing after it has null folders, not an empty string.
        assertNull(determineFolders("bucket/"));
    }

    @Test
    void joinsElementsAndNamesFiles() {
        // The null element is skipped, and "/db/t.yaml" joins without doubling the slash.
        assertEquals("s3://bucket/db/t.yaml", joinPathElements("s3://", "bucket", null, "/db/t.yaml"));
        assertEquals("db/x", joinPathElements("db", "x"));
        assertEquals("t.yaml", getPathFileName("s3://bucket/db/t.yaml"));
        // A path ending in a slash names no file, so the result is empty.
        assertEquals("", getPathFileName("s3://bucket/db/"));
    }
}
