package liquibase.resource.s3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;

/**
 * An OutputStream that gathers what is written and puts it as one S3 object when closed.
 */
public class S3OutputStream extends OutputStream {

    private final S3Client s3Client;
    private final String bucket;
    private final String key;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private boolean closed;

    /**
     * @param s3Client - The AWS S3Client
     * @param bucket - The S3 bucket
     * @param key - The object key in the bucket
     */
    public S3OutputStream(S3Client s3Client, String bucket, String key) {
        this.s3Client = s3Client;
        this.bucket = bucket;
        this.key = key;
    }

    @Override
    public void write(int b) {
        buffer.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        buffer.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        s3Client.putObject(PutObjectRequest.builder().bucket(bucket).key(key).build(), RequestBody.fromBytes(buffer.toByteArray()));
    }
}
