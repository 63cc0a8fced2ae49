/*
 * Represents one object in an S3 bucket as a resource identified by a bucket and a key that are
 * fixed at construction. openInputStream reads the object with the client's getObject, and
 * openOutputStream checks the open options before handing writes to an S3OutputStream. exists
 * answers by searching the object's parent folder through a new S3ResourceAccessor. resolve and
 * resolveSibling derive new resources that share the same client and bucket.
 */
package liquibase.resource.s3;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import liquibase.Scope;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.resource.AbstractResource;
import liquibase.resource.OpenOptions;
import liquibase.resource.Resource;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

/**
 * Custom S3Resource to handle accessing resources in an S3 bucket
 *
 */
public class S3Resource extends AbstractResource {

    private final S3Client s3Client;
    private final String bucket;
    private final String path;

    /**
     * Constructor for S3Resource
     *
     * @param s3Client - The AWS S3Client
     * @param bucket - The S3 bucket
     * @param path - The object key in the bucket
     */
    public S3Resource(S3Client s3Client, String bucket, String path) {
        // The second argument is null because getUri is overridden below to build the URI from the
        // bucket and the key.
        super(path, null);
        this.s3Client = s3Client;
        this.bucket = bucket;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        GetObjectRequest getObjectRequest = GetObjectRequest.builder().bucket(bucket).key(path).build();
        try {
            ResponseInputStream<GetObjectResponse> responseInputStream = s3Client.getObject(getObjectRequest);
            boolean exists = null != responseInputStream;
            if (exists) {
                Scope.getCurrentScope().getLog(S3ResourceAccessor.class).info("Returning stream for object " + path);
            }
            return responseInputStream;
        } catch (NoSuchBucketException nsbe) {
            Scope.getCurrentScope().getLog(S3ResourceAccessor.class).fine(String.format("Bucket %s does not exist...continuing", bucket));
        } catch (NoSuchKeyException nske) {
            Scope.getCurrentScope().getLog(S3ResourceAccessor.class).fine(String.format("Key %s does not exist...continuing", path));
        }
        // A missing bucket or key yields null instead of an exception, so callers must check the
        // returned stream.
        return null;
    }

    @Override
    public boolean isWritable() {
        // Reports writable unconditionally, so the option checks in openOutputStream are the only
        // gate before writing.
        return true;
    }

    @Override
    public boolean exists() {
        String resourcePath = S3PathUtil.joinPathElements(S3ResourceAccessor.S3_PREFIX, bucket, path);
        String fileOrFolder = S3PathUtil.getPathFileName(resourcePath);
        String bucketAndFolder;
        if ((fileOrFolder == null) || fileOrFolder.isEmpty()) {
            bucketAndFolder = resourcePath;
        } else {
            bucketAndFolder = resourcePath.substring(0, resourcePath.length() - fileOrFolder.length());
        }
        // A key ending in "/" has an empty file name, so the search uses "/" instead.
        if (bucketAndFolder.endsWith("/") && (fileOrFolder != null && fileOrFolder.isEmpty())) {
            fileOrFolder = "/";
        }
        try (S3ResourceAccessor resourceAccessor = new S3ResourceAccessor(bucketAndFolder)) {
            // The resource exists when the search returns at least one resource.
            return !resourceAccessor.search(fileOrFolder, false).isEmpty();
        } catch (Exception e) {
            // Wraps checked failures from the search or from close, since exists declares no
            // checked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Resource resolve(String other) {
        return new S3Resource(s3Client, bucket, resolvePath(other));
    }

    @Override
    public Resource resolveSibling(String other) {
        return new S3Resource(s3Client, bucket, resolveSiblingPath(other));
    }

    @Override
    public OutputStream openOutputStream(OpenOptions openOptions) throws IOException {
        // The existence lookup runs only when the object must already exist or when append is
        // requested. Create without append skips the listing and truncates or creates the object
        // directly.
        if (!openOptions.isCreateIfNeeded() || openOptions.isAppend()) {
            boolean exists = exists();

            if (!exists && !openOptions.isCreateIfNeeded()) {
                throw new IOException("File " + getUri() + " does not exist");
            }
            // Appending is refused for an existing object, while append with create on a missing
            // object falls through and writes a new one.
            if (openOptions.isAppend() && exists) {
                throw new IOException("S3 resources only support truncating the existing file. Either use a different file, or delete " + getUri() + " from S3.");
            }
        }

        return new S3OutputStream(this.s3Client, this.bucket, this.path);
    }

    @Override
    public URI getUri() {
        try {
            return new URI("s3", bucket, path.startsWith("/")? path : ("/" + path), null, null);
        } catch (URISyntaxException uriSyntaxException) {
            throw new UnexpectedLiquibaseException("Cannot build a URI for the S3 object '" + path + "' in bucket '" + bucket + "'", uriSyntaxException);
        }
    }
}
