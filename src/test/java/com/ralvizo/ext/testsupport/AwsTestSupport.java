package com.ralvizo.ext.testsupport;

import com.ralvizo.ext.dynamodb.database.DynamoDatabase;
import com.ralvizo.ext.dynamodb.executor.DynamoExecutor;
import com.ralvizo.stubs.aws.AwsStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import liquibase.Scope;
import liquibase.command.CommandScope;
import liquibase.database.DatabaseFactory;
import liquibase.exception.DatabaseException;
import liquibase.executor.ExecutorService;
import liquibase.resource.ClassLoaderResourceAccessor;

/**
 * Starts the AWS stand-in for a test and opens DynamoDB through it, with the executor set behind the
 * licence gate.
 */
public final class AwsTestSupport {

    private AwsTestSupport() {
    }

    /**
     * A fresh stand-in on a free port; S3 and STS clients built afterwards reach it.
     */
    public static AwsStandIn startStandIn(String... buckets) throws IOException {
        AwsStandIn standIn = AwsStandIn.start(0, buckets);
        System.setProperty("aws.endpointUrlS3", "http://127.0.0.1:" + standIn.getPort());
        System.setProperty("aws.endpointUrlSts", "http://127.0.0.1:" + standIn.getPort());
        return standIn;
    }

    public static String dynamoUrl(AwsStandIn standIn) {
        return "dynamodb://localhost:" + standIn.getPort();
    }

    public static DynamoDatabase openDynamo(AwsStandIn standIn) throws DatabaseException {
        DynamoDatabase database = (DynamoDatabase) DatabaseFactory.getInstance().openDatabase(
                dynamoUrl(standIn), null, null, null, new ClassLoaderResourceAccessor());
        setExecutor(database);
        return database;
    }

    /**
     * Runs a command on the database with the given name/value arguments and answers its output.
     * Commands reset the executors when they end, so the executor is set behind the gate again.
     */
    public static String run(DynamoDatabase database, String command, Object... arguments) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CommandScope scope = new CommandScope(command).addArgumentValue("database", database).setOutput(out);
        for (int i = 0; i < arguments.length; i += 2) {
            scope.addArgumentValue((String) arguments[i], arguments[i + 1]);
        }
        try {
            scope.execute();
        } finally {
            setExecutor(database);
        }
        return out.toString();
    }

    private static void setExecutor(DynamoDatabase database) {
        DynamoExecutor executor = new DynamoExecutor();
        executor.setDatabase(database);
        Scope.getCurrentScope().getSingleton(ExecutorService.class).setExecutor("jdbc", database, executor);
    }
}
