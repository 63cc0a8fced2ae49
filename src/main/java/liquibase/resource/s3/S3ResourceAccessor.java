package liquibase.resource.s3;

import com.datical.liquibase.ext.resource.ProAbstractResourceAccessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import liquibase.Scope;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;
import liquibase.resource.Resource;
import liquibase.resource.s3.client.S3ClientFactory;

import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.pagination.sync.SdkIterable;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.paginators.ListObjectsV2Iterable;

/**
 * Custom ResourceAccessor for Amazon S3 bucket
 *
 */
public class S3ResourceAccessor extends ProAbstractResourceAccessor {

    public static final String S3_SCHEME = "s3";
    public static final String S3_PREFIX = "s3://";

    /**
     * Both codes are matched case-insensitively against the S3 error code.
     */
    public static final String EXPIRED_CREDENTIALS_ERROR_CODE = "ExpiredToken";
    public static final String INVALID_CREDENTIALS_ERROR_CODE = "InvalidAccessKeyId";

    /**
     * The bucket associated with the given resource accessor
     */
    private final String bucket;
    /**
     * The bucket folder (can be null)
     */
    private final String folder;
    /**
     * The S3ClientFactory used to access resources in the S3 bucket
     */
    private final S3ClientFactory s3ClientFactory;

    /**
     * Constructor
     * @param path The S3 path
     */
    public S3ResourceAccessor(String path) {
        s3ClientFactory = Scope.getCurrentScope().getSingleton(S3ClientFactory.class);

        // An invalid path only logs a warning. The accessor is still built, with a null bucket and
        // folder.
        String editedPath = S3PathUtil.normalizePath(path);
        if (editedPath == null ) {
            Scope.getCurrentScope().getLog(S3PathHandler.class).warning(String.format("The path '%s' is not a valid S3 path", path));
            this.bucket = null;
            this.folder = null;
        } else {
            this.bucket = S3PathUtil.determineBucket(editedPath);
            this.folder = S3PathUtil.determineFolders(editedPath);
        }

        // This sets the JVM-wide level of the AWS SDK logger on every construction.
        Logger awsSdkLogger = Logger.getLogger("software.amazon.awssdk");
        awsSdkLogger.setLevel(LiquibaseCommandLineConfiguration.LOG_LEVEL.getCurrentValue());
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public List<Resource> search(String path, boolean recursive) throws IOException {
        // The recursive flag is ignored. A prefix listing without a delimiter already returns keys
        // at every depth under the prefix.
        return getAll(path);
    }

    @Override
    public List<Resource> getAll(String path) throws IOException {
        Scope.getCurrentScope().getLog(S3ResourceAccessor.class).info("Returning list of resources for " + path);
        List<Resource> resources = new ArrayList<>();
        String searchPrefix = S3PathUtil.normalizePath(path);

        // If the path is not the folder, but the folder exists, update the path; a path that is
        // not an S3 path leaves the folder itself
        if ((folder != null) && (searchPrefix == null || !searchPrefix.startsWith(folder))) {
            searchPrefix = S3PathUtil.joinPathElements(folder, searchPrefix);
        }
        // The listing client is closed when this block ends, so each S3Resource gets its own
        // client from the factory.
        try (S3Client s3Client = s3ClientFactory.getS3Client()) {
            ListObjectsV2Request listObjects = ListObjectsV2Request.builder()
                .bucket(bucket)
                .prefix(searchPrefix)
                .build();

            // The paginator fetches further pages as contents are iterated. All pages are
            // therefore read here, before the client closes, and their errors reach the catches
            // below.
            ListObjectsV2Iterable res = s3Client.listObjectsV2Paginator(listObjects);
            addS3ObjectsToList(res.contents(), resources, searchPrefix);
        } catch (SdkClientException sdkClientException) {
            Scope.getCurrentScope().getLog(S3ResourceAccessor.class).severe("ERROR: AWS encountered an exception.", sdkClientException);
            throw new IOException("The AWS S3 extension JAR was found on the classpath, but there is a configuration issue. Please set your default AWS Region, and any other ACCESS or SECRET keys as described in the AWS documentation.", sdkClientException);
        } catch (S3Exception s3Exception) {
            try {
                Scope.getCurrentScope().getLog(S3ResourceAccessor.class).severe("ERROR: Exception thrown when listing S3 objects.", s3Exception);
                String awsErrorCode = s3Exception.awsErrorDetails().errorCode();
                if (awsErrorCode.equalsIgnoreCase(EXPIRED_CREDENTIALS_ERROR_CODE)) {
                    throw new IOException("ERROR: The AWS S3 credentials are expired.", s3Exception);
                } else if (awsErrorCode.equalsIgnoreCase(INVALID_CREDENTIALS_ERROR_CODE)) {
                    throw new IOException("The AWS S3 extension JAR was found on the classpath, but there is a configuration issue. Please set your default AWS Region, and any other ACCESS or SECRET keys as described in the AWS documentation.", s3Exception);
                } else {
                    throw new IOException(s3Exception);
                }
            } catch (NullPointerException npe) {
                Scope.getCurrentScope().getLog(S3ResourceAccessor.class).fine("Cannot parse AWS error message.");
                throw new IOException(s3Exception);
            }
        }
        Scope.getCurrentScope().getLog(S3ResourceAccessor.class).info("Found resources " + resources.size() + " for " + path);
        return resources;
    }

    /**
     * Nothing is held open here; each listing closes its own client.
     */
    @Override
    public void close() throws Exception {
        // no op
    }

    @Override
    public List<String> describeLocations() {
        return Collections.singletonList(S3_PREFIX + S3PathUtil.joinPathElements(bucket,folder));
    }

    /**
     * Adds an {@link S3Object} to the list of {@link Resource}s.
     * 
     * @param objects The {@link S3Object}s to possibly add to the list.
     * @param resources The {@link List} of {@link Resource}s to possibly add the {@link S3Object}s to.
     * @param searchPrefix The search prefix used to search for the S3 objects.
     */
    private void addS3ObjectsToList(SdkIterable<S3Object> objects, List<Resource> resources, String searchPrefix) {
        for (S3Object value : objects) {
            String key = value.key();
            // Keys ending in "/" are folder markers and are skipped. Without a trailing "/", only
            // an exact key match is kept, so prefix "db/changelog" returns "db/changelog" but not
            // "db/changelog.xml".
            if (!key.endsWith("/")
                    && (searchPrefix == null // Get all resources in the bucket
                            || searchPrefix.endsWith("/") // Get all resources in a specific directory
                            || key.equals(searchPrefix))) { // Get a specific object
                Resource resource = new S3Resource(s3ClientFactory.getS3Client(), bucket, key);
                resources.add(resource);
            }
        }
    }

    protected String getUnlicensedExceptionMessage() {
        return "ERROR: Using Liquibase files on Amazon S3 requires the Liquibase-AWS extension, and a Liquibase Secure license set in your defaults file, on the CLI, as Env Var, etc. Learn more at https://docs.ralvizo.com/secure-extensions";
    }

}
