package liquibase.resource.s3;

/**
 * Helpers that split and join S3 paths. A normalized path has no s3:// prefix: it is either
 * "bucket/key" for a full S3 path or a bare key for a path relative to an accessor's folder.
 */
public class S3PathUtil {

    private S3PathUtil() {
    }

    /**
     * Normalizes a path for S3.
     *
     * @param path The path, either s3://bucket/key or a key
     * @return The path without the s3:// prefix and leading slashes, with "/" as separator, or null
     *         when the path is null or has another scheme
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        String normalized = path.replace('\\', '/');
        if (normalized.regionMatches(true, 0, S3ResourceAccessor.S3_PREFIX, 0, S3ResourceAccessor.S3_PREFIX.length())) {
            normalized = normalized.substring(S3ResourceAccessor.S3_PREFIX.length());
        } else if (normalized.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) {
            return null;
        }
        return normalized.replaceFirst("^/+", "");
    }

    /**
     * @param normalizedPath A path from {@link #normalizePath(String)} holding the bucket
     * @return The bucket, the part before the first "/"
     */
    public static String determineBucket(String normalizedPath) {
        int slash = normalizedPath.indexOf('/');
        return slash < 0 ? normalizedPath : normalizedPath.substring(0, slash);
    }

    /**
     * @param normalizedPath A path from {@link #normalizePath(String)} holding the bucket
     * @return The key or folder after the bucket, or null when there is none
     */
    public static String determineFolders(String normalizedPath) {
        int slash = normalizedPath.indexOf('/');
        if (slash < 0 || slash == normalizedPath.length() - 1) {
            return null;
        }
        return normalizedPath.substring(slash + 1);
    }

    /**
     * Joins path elements with single "/" separators.
     *
     * @param elements The elements; null ones are skipped
     * @return The joined path
     */
    public static String joinPathElements(String... elements) {
        StringBuilder joined = new StringBuilder();
        for (String element : elements) {
            if (element == null) {
                continue;
            }
            if (joined.length() == 0) {
                joined.append(element);
            } else if (joined.charAt(joined.length() - 1) == '/') {
                joined.append(element.replaceFirst("^/+", ""));
            } else {
                joined.append(element.startsWith("/") ? "" : "/").append(element);
            }
        }
        return joined.toString();
    }

    /**
     * @param path A path
     * @return The part after the last "/", empty when the path ends in "/", or null for a null path
     */
    public static String getPathFileName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
