package liquibase.resource.s3;

import java.io.IOException;
import java.io.OutputStream;

import liquibase.Scope;
import liquibase.license.LicenseServiceUtils;
import liquibase.resource.AbstractPathHandler;
import liquibase.resource.OpenOptions;
import liquibase.resource.Resource;
import liquibase.resource.ResourceAccessor;
import liquibase.resource.s3.client.S3ClientFactory;

/**
 * The PathHandler for s3://bucket/key paths. Every path is refused without a valid license.
 */
public class S3PathHandler extends AbstractPathHandler {

    @Override
    public int getPriority(String root) {
        if (root != null && root.regionMatches(true, 0, S3ResourceAccessor.S3_PREFIX, 0, S3ResourceAccessor.S3_PREFIX.length())) {
            return PRIORITY_SPECIALIZED;
        }
        return PRIORITY_NOT_APPLICABLE;
    }

    @Override
    public ResourceAccessor getResourceAccessor(String root) throws IOException {
        return checkLicense(new S3ResourceAccessor(root));
    }

    @Override
    public Resource getResource(String path) throws IOException {
        checkLicense(new S3ResourceAccessor(path));
        String normalizedPath = S3PathUtil.normalizePath(path);
        return new S3Resource(Scope.getCurrentScope().getSingleton(S3ClientFactory.class).getS3Client(),
                S3PathUtil.determineBucket(normalizedPath), S3PathUtil.determineFolders(normalizedPath));
    }

    @Override
    public OutputStream createResource(String path) throws IOException {
        return getResource(path).openOutputStream(new OpenOptions());
    }

    /**
     * Refuses the path with the accessor's message unless a valid license is set. The refusal is
     * unchecked: an IOException from a search path root is only printed, and the run would go on
     * without it.
     */
    private static S3ResourceAccessor checkLicense(S3ResourceAccessor resourceAccessor) {
        if (!LicenseServiceUtils.isProLicenseValid()) {
            throw new IllegalArgumentException(resourceAccessor.getUnlicensedExceptionMessage());
        }
        return resourceAccessor;
    }
}
