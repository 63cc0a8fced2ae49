package org.ralvizo.ext.secrets.aws;

import com.ralvizo.ext.aws.configuration.AwsConfiguration;
import com.ralvizo.ext.testsupport.AwsTestSupport;
import com.ralvizo.stubs.aws.AwsStandIn;

import java.util.HashMap;
import java.util.Map;

import liquibase.Scope;
import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.LiquibaseConfiguration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AWSRdsIamValueModifierTest {

    private static final String ROLE = "arn:aws:iam::123456789012:role/deploy";
    private static AwsStandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        // No buckets are needed, because only STS is used here.
        standIn = AwsTestSupport.startStandIn();
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    /** Reads key through Liquibase's configuration with the primary connection set and extra values over it. */
    private static String read(String key, String... extra) throws Exception {
        // The base URL has no port and sslmode=require, so it passes the SSL checks, and the
        // token's host part defaults to 5432.
        Map<String, Object> values = new HashMap<>(Map.of(
                "liquibase.command.url", "jdbc:postgresql://db.example.com:5432/app?sslmode=require",
                "liquibase.command.username", "app_user",
                "liquibase.aws.authType", "IAM"));
        // Extra pairs are applied in order after the base: a null value removes the key, and
        // anything else overwrites it.
        for (int i = 0; i < extra.length; i += 2) {
            if (extra[i + 1] == null) {
                values.remove(extra[i]);
            } else {
                values.put(extra[i], extra[i + 1]);
            }
        }
        // The map's values become configuration inside the child scope, and reading the configured
        // value is where the aws-rds-iam prefix gets resolved.
        return Scope.child(values, () -> (String) Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class)
                .getCurrentConfiguredValue(null, null, key).getValue());
    }

    private static String password(String value, String... extra) throws Exception {
        // The password pair comes first, so a later extra pair for the same key would still win.
        return read("liquibase.command.password", concat(new String[] {"liquibase.command.password", value}, extra));
    }

    private static String failure(String value, String... extra) {
        // Answers the message alone, for tests that only check its wording.
        return assertThrows(IllegalArgumentException.class, () -> password(value, extra)).getMessage();
    }

    @Test
    void passwordBecomesTokenSignedByDefaultOrAssumedRoleCredentials() throws Exception {
        // AwsConfiguration must be autoloaded, or the liquibase.aws.* keys below would not be
        // defined.
        assertTrue(Scope.getCurrentScope().getServiceLocator().findInstances(AutoloadedConfigurations.class)
                .stream().anyMatch(AwsConfiguration.class::isInstance));

        // "us-east-1" is the region element. The token is a presigned query for host:port whose
        // credential scope carries the region and the rds-db service.
        String token = password("aws-rds-iam,us-east-1");
        assertTrue(token.startsWith("db.example.com:5432/?"), token);
        assertTrue(token.contains("DBUser=app_user"), token);
        assertTrue(token.contains("X-Amz-Credential=test%2F"), token);
        assertTrue(token.contains("%2Fus-east-1%2Frds-db%2F"), token);

        String roleToken = password("aws-rds-iam,us-east-1," + ROLE);
        assertTrue(roleToken.startsWith("db.example.com:5432/?"), roleToken);
        assertTrue(roleToken.contains("X-Amz-Credential=ASIA"), roleToken);
        assertTrue(roleToken.contains("X-Amz-Security-Token="), roleToken);
    }

    @Test
    void referencePasswordFollowsReferenceKeys() throws Exception {
        // The MySQL URL gives no port, so 3306 is expected. The bare aws-rds-iam value carries no
        // region, so the region comes from configuration, where the reference key eu-west-1
        // overrides the primary us-east-1.
        String[] ref = {"liquibase.command.referenceUrl", "jdbc:mysql://ref.example.com/app?sslMode=REQUIRED",
            "liquibase.command.referenceUsername", "ref_user",
            "liquibase.command.referencePassword", "aws-rds-iam",
            "liquibase.aws.region", "us-east-1", "liquibase.aws.reference.region", "eu-west-1"};
        String token = read("liquibase.command.referencePassword", ref);
        assertTrue(token.startsWith("ref.example.com:3306/?"), token);
        assertTrue(token.contains("DBUser=ref_user"), token);
        assertTrue(token.contains("%2Feu-west-1%2Frds-db%2F"), token);

        // reference.roleArn DEFAULT drops the primary (malformed) role: no STS call is made
        String[] noRole = concat(ref, "liquibase.aws.roleArn", "not-an-arn", "liquibase.aws.reference.roleArn", "DEFAULT");
        assertTrue(read("liquibase.command.referencePassword", noRole).contains("X-Amz-Credential=test%2F"));

        // authType " default " on the reference side is refused as not IAM, even though the
        // primary authType is IAM.
        IllegalArgumentException noIam = assertThrows(IllegalArgumentException.class, () -> read(
                "liquibase.command.referencePassword", concat(ref, "liquibase.aws.reference.authType", " default ")));
        assertTrue(noIam.getMessage().contains("liquibase.aws.reference.authType is not set to 'IAM'"), noIam.getMessage());
        // With reference.region set to DEFAULT, the primary us-east-1 is not used, and the error
        // names the reference key.
        IllegalArgumentException noRegion = assertThrows(IllegalArgumentException.class, () -> read(
                "liquibase.command.referencePassword", concat(ref, "liquibase.aws.reference.region", "DEFAULT")));
        assertTrue(noRegion.getMessage().contains("via liquibase.aws.reference.region"), noRegion.getMessage());

        // the primary password still uses the primary keys
        assertTrue(password("aws-rds-iam", ref).contains("%2Fus-east-1%2Frds-db%2F"));
    }

    @Test
    void invalidSettingsEndInTheirMessages() {
        // The value still carries the prefix, but with authType removed the modifier refuses it.
        assertTrue(failure("aws-rds-iam,us-east-1", "liquibase.aws.authType", null)
                .contains("liquibase.aws.authType is not set to 'IAM'"));
        // The base map sets no region and the value gives none, so no region is found.
        assertTrue(failure("aws-rds-iam").startsWith("AWS RDS IAM requires a region"));
        assertTrue(failure("aws-rds-iam,us-east-1", "liquibase.command.url", "jdbc:postgresql://h/app?sslmode=disable")
                .startsWith("AWS RDS IAM rejects PostgreSQL sslmode='disable'"));
        // sslmode and SSLMODE are counted as the same parameter, so the URL is refused as
        // declaring it twice.
        assertTrue(failure("aws-rds-iam,us-east-1", "liquibase.command.url",
                "jdbc:postgresql://h/app?sslmode=require&SSLMODE=disable").contains("declare sslmode more than once"));
        // Only a wrongly cased name is given, and the message reports that spelling.
        assertTrue(failure("aws-rds-iam,us-east-1", "liquibase.command.url", "jdbc:postgresql://h/app?SSLMODE=require")
                .contains("The URL declares 'SSLMODE'"));
        // useSSL does not count as an SSL mode; MySQL needs sslMode itself.
        assertTrue(failure("aws-rds-iam,us-east-1", "liquibase.command.url", "jdbc:mysql://h/app?useSSL=true")
                .startsWith("AWS RDS IAM requires MySQL connections to declare a secure SSL mode"));
        assertTrue(failure("aws-rds-iam,us-east-1", "liquibase.command.url", "jdbc:mysql://h/app?sslMode=PREFERRED")
                .startsWith("AWS RDS IAM rejects MySQL sslMode='PREFERRED'"));
        // The scheme is checked before any token is made.
        assertTrue(failure("aws-rds-iam,us-east-1", "liquibase.command.url", "jdbc:sqlserver://h:1433")
                .startsWith("Unsupported JDBC scheme for RDS IAM: 'sqlserver'"));
        assertTrue(failure("aws-rds-iam,us-east-1,arn:aws:iam::role")
                .startsWith("STS AssumeRole failed for arn:aws:iam::role"));
    }

    @Test
    void onlyTheProviderPrefixIsResolved() throws Exception {
        // authType unset: a value handed to the modifier would throw
        assertEquals("secret", password("secret", "liquibase.aws.authType", null));
        // The prefix must be followed by a comma or end the value, so "aws-rds-iam-x" is left
        // unchanged.
        assertEquals("aws-rds-iam-x,us-east-1", password("aws-rds-iam-x,us-east-1", "liquibase.aws.authType", null));
        // Spaces around the prefix still mark it as the provider's value, so it reaches the
        // modifier and fails on authType.
        assertTrue(failure(" aws-rds-iam ,us-east-1", "liquibase.aws.authType", null).contains("not set to 'IAM'"));
    }

    /**
     * Builds a new array of a's entries followed by b's, so key/value pair lists can be extended
     * without changing the original.
     */
    private static String[] concat(String[] a, String... b) {
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
