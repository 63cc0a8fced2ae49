package liquibase.resource.s3.client;

import liquibase.SingletonObject;

import software.amazon.awssdk.services.s3.S3Client;

/**
 * The Scope singleton that builds S3 clients.
 */
public class S3ClientFactory implements SingletonObject {

    /**
     * Builds a new S3Client from the SDK's default region, credentials and endpoint settings, a new
     * one on every call.
     *
     * @return A new S3Client
     */
    public S3Client getS3Client() {
        return S3Client.create();
    }
}
