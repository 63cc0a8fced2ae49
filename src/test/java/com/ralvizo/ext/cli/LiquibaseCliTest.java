/*
 * Runs the Liquibase command line in-process against the DynamoDB URL of an AwsStandIn started for
 * each test. It checks that update fails and prints the extension's licence message, whether the
 * changelog comes from the classpath or from an S3 search path. runCli captures both output
 * streams for one run and always restores them afterwards.
 */
package com.ralvizo.ext.cli;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvizo.ext.testsupport.AwsTestSupport;
import com.ralvizo.stubs.aws.AwsStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import liquibase.integration.commandline.LiquibaseCommandLine;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Liquibase CLI finds the extension and stops at its licence checks.
 */
class LiquibaseCliTest {

    private AwsStandIn standIn;

    @BeforeEach
    void start() throws Exception {
        standIn = AwsTestSupport.startStandIn("changelogs");
    }

    @AfterEach
    void stop() {
        standIn.stop();
    }

    @Test
    void updateAgainstDynamoDbStopsAtTheExecutorLicenceMessage() {
        String output = runCli("--url=" + AwsTestSupport.dynamoUrl(standIn), "update",
                "--changelog-file=dynamodb/change/changelog.yaml");
        assertTrue(output.contains("Using Liquibase DynamoDB Secure requires the Liquibase-AWS extension"), output);
    }

    @Test
    void changelogUnderS3StopsAtTheS3LicenceMessage() {
        String output = runCli("--url=" + AwsTestSupport.dynamoUrl(standIn), "--search-path=s3://changelogs/db/",
                "update", "--changelog-file=changelog.yaml");
        assertTrue(output.contains("Using Liquibase files on Amazon S3 requires the Liquibase-AWS extension"), output);
    }

    /**
     * System.out and System.err both write to one UTF-8 buffer during the run, so the message is
     * caught on either stream. The finally block restores the originals even when the assertion
     * inside fails. Every caller therefore also requires a non-zero exit code.
     */
    private static String runCli(String... args) {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream out = System.out;
        PrintStream err = System.err;
        PrintStream capture = new PrintStream(captured, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            assertNotEquals(0, new LiquibaseCommandLine().execute(args));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }
}
