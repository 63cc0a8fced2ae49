package org.ralvizo.ext.secrets.aws;

import com.ralvizo.ext.aws.configuration.AwsConfiguration;

import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import liquibase.Scope;
import liquibase.command.core.helpers.DbUrlConnectionArgumentsCommandStep;
import liquibase.command.core.helpers.ReferenceDbUrlConnectionCommandStep;
import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.configuration.ProvidedValue;
import liquibase.integration.commandline.LiquibaseCommandLineConfiguration;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.rds.RdsUtilities;
import software.amazon.awssdk.services.rds.model.GenerateAuthenticationTokenRequest;
import software.amazon.awssdk.services.rds.model.RdsException;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.awssdk.services.sts.model.StsException;
import software.amazon.awssdk.utils.SdkAutoCloseable;

/**
 * Value modifier that resolves an {@code aws-rds-iam,...} secret reference into a short-lived
 * RDS IAM authentication token.
 *
 * <p>Three syntax forms are supported:</p>
 * <ul>
 *   <li>Bare: {@code aws-rds-iam}
 *       (region and role ARN resolved through {@link AwsConfiguration#effectiveRegion} /
 *       {@link AwsConfiguration#effectiveRoleArn})</li>
 *   <li>Region: {@code aws-rds-iam,us-east-1}
 *       (region inline, role falls back to the configuration)</li>
 *   <li>Full: {@code aws-rds-iam,us-east-1,arn:aws:iam::123456789012:role/my-role}
 *       (both inline)</li>
 * </ul>
 *
 * <p>The reference password key selects the reference connection's settings; any other key uses
 * the primary connection's settings. The auth type of that connection must be {@code IAM}, and its
 * JDBC URL must declare an SSL mode that does not permit an unencrypted downgrade.</p>
 *
 * <p>When a role ARN is present, an {@link StsAssumeRoleCredentialsProvider} over a dedicated
 * {@link StsClient} supplies the credentials used to sign the token; otherwise the default
 * credentials chain is used. Both the provider and the STS client are closed after each token is
 * generated. AWS SDK failures are rethrown as {@link IllegalArgumentException} with the role ARN
 * masked.</p>
 */
public class AWSRdsIamValueModifier extends AbstractAWSValueModifier<String> {

    /**
     * The first comma-separated part of the raw value is expected to be this prefix; the region
     * and role ARN follow it.
     */
    private static final String PROVIDER_PREFIX = "aws-rds-iam";

    private static final String COMMAND_KEY_PREFIX = "liquibase.command.";

    /**
     * These parameter names are matched with exact case by findQueryParam, so each constant must
     * keep the casing the driver expects.
     */
    private static final String PG_SSL_MODE_PARAM = "sslmode";
    private static final String MYSQL_SSL_MODE_PARAM = "sslMode";
    private static final String MYSQL_USE_SSL_PARAM = "useSSL";
    private static final String MYSQL_REQUIRE_SSL_PARAM = "requireSSL";

    /**
     * The entries must stay lower-case because the URL value is lower-cased before lookup; an
     * upper-case entry would never match.
     */
    private static final Set<String> POSTGRES_SECURE_SSL_MODES =
            Set.of("require", "verify-ca", "verify-full");

    /**
     * MySQL spells these with underscores. Since the URL value is lower-cased first, REQUIRED,
     * Required and required are all accepted.
     */
    private static final Set<String> MYSQL_SECURE_SSL_MODES =
            Set.of("required", "verify_ca", "verify_identity");

    /** Forces the AWS SDK v2 Java logging subsystem to the Liquibase-configured level. */
    static {
        // This runs once, when the class is loaded. The level is read at that moment, so a later
        // change to the Liquibase log level does not reach the AWS SDK logger.
        Logger awsSdkLogger = Logger.getLogger("software.amazon.awssdk");
        awsSdkLogger.setLevel(LiquibaseCommandLineConfiguration.LOG_LEVEL.getCurrentValue());
    }

    @Override
    public String getName() {
        return "AWS RDS IAM";
    }

    @Override
    public int getOrder() {
        return 210;
    }

    @Override
    public String getProviderPrefix() {
        return PROVIDER_PREFIX;
    }

    /**
     * Replaces an {@code aws-rds-iam[,region[,roleArn]]} value with an RDS IAM authentication token
     * and stores it as an override of the requested key.
     *
     * <p>Requires the auth type of the connection to be {@code IAM}, a region, and the database URL
     * and username of the same connection (reference or primary). The URL is checked for a secure
     * SSL mode before any AWS call is made. When a role ARN is given, the role is assumed via STS
     * first.</p>
     */
    @Override
    public void internalOverride(ConfiguredValue<String> currentValue) {
        ProvidedValue providedValue = currentValue.getProvidedValue();
        // With no provided value there is nothing to resolve, so the configured value is left as
        // it is.
        if (providedValue == null || providedValue.getValue() == null) {
            return;
        }

        // Only the reference password key selects the reference connection's settings.
        String requestedKey = providedValue.getRequestedKey();
        // The whole key, "liquibase.command." plus the reference password name, must match. Any
        // other key, including the primary password, selects the primary connection.
        boolean isReference = (COMMAND_KEY_PREFIX + ReferenceDbUrlConnectionCommandStep.REFERENCE_PASSWORD_ARG.getName())
                .equals(requestedKey);

        // The auth type is checked before the value is parsed, so a missing IAM setting is
        // reported ahead of any region or URL problem.
        boolean isIamAuthType = AwsConfiguration.isIamAuth(isReference);
        if (!isIamAuthType) {
            throw new IllegalArgumentException(
                    "The " + (isReference ? "reference password" : "password")
                    + " is set to an AWS RDS IAM reference ('" + PROVIDER_PREFIX + ",...'), but "
                    + (isReference ? AwsConfiguration.REFERENCE_AUTH_TYPE.getKey()
                                   : AwsConfiguration.AUTH_TYPE.getKey())
                    + " is not set to 'IAM'. Set "
                    + (isReference ? AwsConfiguration.REFERENCE_AUTH_TYPE.getKey()
                                   : AwsConfiguration.AUTH_TYPE.getKey())
                    + "=IAM to enable RDS IAM authentication"
                    + (isReference ? " on the reference connection." : ".")
            );
        }

        // parts[0] is the provider prefix, followed by the optional region and role ARN
        String[] parts = parseArgs(providedValue.getValue().toString());
        // For example, "aws-rds-iam, us-east-1" gives region "us-east-1" and no role ARN.
        // "aws-rds-iam" alone leaves both null.
        String regionArg = parts.length > 1 ? parts[1] : null;
        String roleArnArg = parts.length > 2 ? parts[2] : null;

        // A non-empty inline region wins. An empty slot such as "aws-rds-iam,,arn:..." falls back
        // to the configured region.
        String region = resolveString(regionArg, AwsConfiguration.effectiveRegion(isReference));
        if (region == null || region.isEmpty()) {
            throw new IllegalArgumentException(
                    "AWS RDS IAM requires a region. Provide it inline ('aws-rds-iam,us-east-1') "
                    + "or via "
                    + (isReference ? AwsConfiguration.REFERENCE_REGION.getKey()
                                   : AwsConfiguration.REGION.getKey())
                    + ".");
        }

        // This may be null or empty, and either one selects the default credentials chain below.
        String roleArn = resolveString(roleArnArg, AwsConfiguration.effectiveRoleArn(isReference));

        // URL/username are read from the reference keys for the reference connection and from the
        // primary keys otherwise.
        LiquibaseConfiguration cfg = Scope.getCurrentScope().getSingleton(LiquibaseConfiguration.class);
        String urlKey = isReference
                ? ReferenceDbUrlConnectionCommandStep.REFERENCE_URL_ARG.getName()
                : DbUrlConnectionArgumentsCommandStep.URL_ARG.getName();
        String usernameKey = isReference
                ? ReferenceDbUrlConnectionCommandStep.REFERENCE_USERNAME_ARG.getName()
                : DbUrlConnectionArgumentsCommandStep.USERNAME_ARG.getName();
        // Keys are read with the "liquibase.command." prefix, the same form used for the password
        // key above.
        String currentUrl = readSiblingString(cfg, COMMAND_KEY_PREFIX + urlKey);
        String currentUsername = readSiblingString(cfg, COMMAND_KEY_PREFIX + usernameKey);

        if (currentUrl == null || currentUrl.isEmpty()) {
            throw new IllegalArgumentException(
                    "AWS RDS IAM token generation requires the database URL to be configured before the password.");
        }
        if (currentUsername == null || currentUsername.isEmpty()) {
            throw new IllegalArgumentException(
                    "AWS RDS IAM token generation requires the database username to be configured "
                    + "(matches the rds_iam-mapped DB user).");
        }

        // parse throws IllegalArgumentException for unsupported URLs. Both parsing and SSL
        // validation finish before any AWS client is built, so an insecure URL never reaches STS.
        JdbcUrlParser.ParsedUrl parsed = JdbcUrlParser.parse(currentUrl);
        validateSsl(parsed);

        // Both start as null so the finally block can close whatever was built before a failure;
        // closeQuietly ignores null.
        StsClient stsClient = null;
        AwsCredentialsProvider credentialsProvider = null;
        try {
            // An empty ARN is treated the same as an absent one.
            if (roleArn != null && !roleArn.isEmpty()) {
                stsClient = buildStsClient(region);
                String sessionName = AwsConfiguration.effectiveSessionName(isReference);
                credentialsProvider = buildAssumeRoleProvider(stsClient, roleArn, sessionName);
                // Resolve now so AssumeRole failures are reported as such, not as token failures.
                try {
                    credentialsProvider.resolveCredentials();
                } catch (StsException e) {
                    throw translateStsException(e, roleArn);
                } catch (AwsServiceException e) {
                    throw translateAwsServiceException(e, roleArn);
                } catch (SdkClientException e) {
                    throw translateSdkClientException(e, roleArn);
                }
            } else {
                // The region and role ARN are passed here, but the default implementation ignores
                // both.
                credentialsProvider = buildCredentialsProvider(region, roleArn);
            }

            String token;
            try {
                token = generateAuthenticationToken(credentialsProvider, region, parsed, currentUsername);
            } catch (RdsException e) {
                throw translateRdsException(e);
            } catch (AwsServiceException e) {
                throw translateAwsServiceException(e, roleArn);
            } catch (SdkClientException e) {
                throw translateSdkClientException(e, roleArn);
            }

            // Override the requested key with the token, keeping the original source for diagnostics.
            currentValue.override(new ProvidedValue(
                    providedValue.getRequestedKey(),
                    providedValue.getActualKey(),
                    token,
                    getName() + " token from " + providedValue.getSourceDescription(),
                    providedValue.getProvider()
            ));

            // Log a redacted summary. Never log the token or the DB URL.
            Scope.getCurrentScope().getLog(getClass())
                    .fine(providedValue.getActualKey() + " resolved to a " + getName()
                            + " token for " + parsed.getEngine().getScheme()
                            + "://" + parsed.getHost()
                            + ":" + parsed.getPort());
        } finally {
            // The provider is closed before the STS client it uses, because the provider does not
            // own the client. Both closes swallow failures, so a generated token still gets
            // returned.
            closeQuietly(credentialsProvider);
            closeQuietly(stsClient);
        }
    }

    /**
     * Builds the STS client, with the region pinned via {@code Region.of(region)}.
     */
    protected StsClient buildStsClient(String region) {
        // The STS client uses the same region as the token, whether it came inline or from
        // configuration.
        return StsClient.builder()
                .region(Region.of(region))
                .build();
    }

    /**
     * Builds an STS assume-role credentials provider over {@code stsClient}.
     *
     * <p>The provider does NOT own the underlying {@code StsClient}; the caller must close the
     * client separately. {@code asyncCredentialUpdateEnabled(false)} keeps credential refresh on
     * the calling thread.</p>
     */
    protected AwsCredentialsProvider buildAssumeRoleProvider(StsClient stsClient, String roleArn, String sessionName) {
        // The session name comes from configuration for the same connection (reference or primary)
        // as the role.
        return StsAssumeRoleCredentialsProvider.builder()
                .stsClient(stsClient)
                .refreshRequest(AssumeRoleRequest.builder()
                        .roleArn(roleArn)
                        .roleSessionName(sessionName)
                        .build())
                .asyncCredentialUpdateEnabled(false)
                .build();
    }

    /**
     * Closes the argument if it is an {@link SdkAutoCloseable}. Exceptions are logged at
     * {@code fine} and swallowed so that a failed close never turns a successful token into a
     * thrown exception.
     */
    private static void closeQuietly(Object maybeCloseable) {
        // Null and non-closeable arguments are a no-op, which lets the finally block pass in
        // providers that were never created.
        if (!(maybeCloseable instanceof SdkAutoCloseable)) {
            return;
        }
        try {
            ((SdkAutoCloseable) maybeCloseable).close();
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(AWSRdsIamValueModifier.class)
                    .fine("Failed to close " + maybeCloseable.getClass().getSimpleName()
                            + "; ignoring", e);
        }
    }

    /**
     * Masks an AWS IAM role ARN for inclusion in user-facing error messages. Replaces any
     * {@code :<12 digits>:} segment (the account id) with {@code :***:} and any path between
     * {@code role/} and the role name with {@code ***}. Returns {@code (unset)} for a null or
     * empty ARN.
     */
    static String maskRoleArn(String roleArn) {
        if (roleArn == null || roleArn.isEmpty()) {
            return "(unset)";
        }
        String masked = roleArn.replaceAll(":\\d{12}:", ":***:");
        // also mask the role path, keeping only the role name after the last slash
        int roleIdx = masked.indexOf("role/");
        if (roleIdx >= 0) {
            String afterRole = masked.substring(roleIdx + "role/".length());
            int lastSlash = afterRole.lastIndexOf('/');
            // With no path, as in "role/my-role", lastSlash is -1 and the ARN keeps only the
            // account masking.
            if (lastSlash > 0) {
                masked = masked.substring(0, roleIdx + "role/".length())
                        + "***/" + afterRole.substring(lastSlash + 1);
            }
        }
        return masked;
    }

    /**
     * Translates an {@link StsException} into a user-facing {@link IllegalArgumentException}
     * carrying the masked role ARN, an operator hint and the AWS error code (or the exception's
     * class name when no code is available). The SDK exception is not chained.
     */
    static IllegalArgumentException translateStsException(StsException e, String roleArn) {
        // If the error carries no code, the class name (for example "StsException") is reported
        // instead.
        String errCode = e.awsErrorDetails() != null && e.awsErrorDetails().errorCode() != null
                ? e.awsErrorDetails().errorCode()
                : e.getClass().getSimpleName();
        // e: no chain; masked ARN kept for diagnostics, errCode has the AWS detail
        return new IllegalArgumentException(
                "STS AssumeRole failed for " + maskRoleArn(roleArn)
                + ": check that the role ARN is correct and your credentials have sts:AssumeRole permission."
                + " (cause: " + errCode + ")");
    }

    /**
     * Translates an {@link RdsException} into a user-facing {@link IllegalArgumentException}
     * carrying the AWS error code rather than the SDK message. The SDK exception is not chained.
     */
    static IllegalArgumentException translateRdsException(RdsException e) {
        // If the error carries no code, the class name is reported instead.
        String errCode = e.awsErrorDetails() != null && e.awsErrorDetails().errorCode() != null
                ? e.awsErrorDetails().errorCode()
                : e.getClass().getSimpleName();
        // e: no chain; AWS error code is the whole diagnostic we keep
        return new IllegalArgumentException(
                "RDS auth token generation failed: check that the region and database endpoint are correct."
                + " (cause: " + errCode + ")");
    }

    /**
     * Translates a client-side (transport / configuration) {@link SdkClientException} into a
     * user-facing {@link IllegalArgumentException}.
     *
     * <p>Such a failure carries no AWS error code, so the exception's message (or its class name
     * when there is no message) is reported instead.</p>
     *
     * @param e       the SDK client exception thrown during token generation
     * @param roleArn the assumed role ARN or {@code null}; masked in the exception message
     */
    static IllegalArgumentException translateSdkClientException(SdkClientException e, String roleArn) {
        // When there is no role, the suffix is empty and the message has no roleArn part.
        String role = roleArn == null || roleArn.isEmpty() ? "" : " (roleArn: " + maskRoleArn(roleArn) + ")";
        // A client-side failure has no AWS error code, so the SDK message is the only detail
        // available.
        String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        // e: no chain; message + masked role ARN is the whole diagnostic we keep
        return new IllegalArgumentException(
                "AWS SDK client-side failure during RDS IAM token generation" + role
                + ": check network connectivity, DNS, and TLS configuration for the STS endpoint."
                + " (cause: " + msg + ")");
    }

    /**
     * Translates an {@link AwsServiceException} that is not one of the service-specific types
     * handled by {@link #translateStsException} and {@link #translateRdsException} into a
     * user-facing {@link IllegalArgumentException} carrying only the AWS error code.
     *
     * @param e       the service exception thrown during token generation
     * @param roleArn the assumed role ARN (or {@code null}); masked in the exception message
     */
    static IllegalArgumentException translateAwsServiceException(AwsServiceException e, String roleArn) {
        // If the error carries no code, the class name is reported instead.
        String errCode = e.awsErrorDetails() != null && e.awsErrorDetails().errorCode() != null
                ? e.awsErrorDetails().errorCode()
                : e.getClass().getSimpleName();
        // When there is no role, the suffix is empty and the message has no roleArn part.
        String role = roleArn == null || roleArn.isEmpty() ? "" : " (roleArn: " + maskRoleArn(roleArn) + ")";

        // e: no chain; error code is the whole diagnostic we keep
        return new IllegalArgumentException(
                "AWS service call failed during RDS IAM token generation" + role
                + ". (cause: " + errCode + ")");
    }

    /**
     * Generates an RDS IAM authentication token for the URL's host and port using the given
     * credentials provider. The credentials provider is not closed here; its lifecycle is managed
     * by {@link #internalOverride}.
     */
    protected String generateAuthenticationToken(
            AwsCredentialsProvider credentialsProvider,
            String region,
            JdbcUrlParser.ParsedUrl parsed,
            String username) {
        // A new RdsUtilities is built for each call. The token is signed with whatever credentials
        // the given provider resolves, so it uses the assumed role when one was configured.
        RdsUtilities rds = RdsUtilities.builder()
                .credentialsProvider(credentialsProvider)
                .region(Region.of(region))
                .build();
        // The host and port come from the URL, with the port defaulting to 5432 or 3306. The
        // username must be the database user the token is issued for.
        return rds.generateAuthenticationToken(GenerateAuthenticationTokenRequest.builder()
                .hostname(parsed.getHost())
                .port(parsed.getPort())
                .username(username)
                .build());
    }

    /**
     * Builds a credentials provider backed by the standard DefaultCredentialsProvider chain: a new
     * one, not the shared default, since the caller closes it. Both arguments are unused by this
     * implementation.
     *
     * @param region  the AWS region
     * @param roleArn the IAM role to assume, or null if not assuming a role
     */
    protected AwsCredentialsProvider buildCredentialsProvider(String region, String roleArn) {
        // This is protected so it can be overridden; the default ignores its arguments.
        return DefaultCredentialsProvider.builder().build();
    }

    /**
     * Splits the raw value on commas and trims each part. Index {@code 0} holds the provider
     * prefix, {@code 1} the region and {@code 2} the role ARN; missing slots are treated as
     * unspecified by the caller.
     */
    private static String[] parseArgs(String value) {
        // String.split drops trailing empty parts, so "aws-rds-iam,us-east-1," yields two parts. A
        // space-padded part such as " us-east-1 " is trimmed.
        String[] parts = value.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /**
     * Returns the inline value when it is non-null and non-empty, otherwise the {@code fallback}.
     */
    private static String resolveString(String inline, String fallback) {
        // An empty inline value counts as absent.
        if (inline != null && !inline.isEmpty()) {
            return inline;
        }
        return fallback;
    }

    /**
     * Reads another configured value as a String; returns {@code null} when no value is currently
     * configured.
     */
    private static String readSiblingString(LiquibaseConfiguration cfg, String key) {
        // The full key must be given. If nothing is configured under it, or the value is null, the
        // result is null.
        ConfiguredValue<?> sibling = cfg.getCurrentConfiguredValue(null, null, key);
        if (sibling == null || sibling.getValue() == null) {
            return null;
        }
        return sibling.getValue().toString();
    }

    /**
     * Routes to the engine-specific SSL validator. Requires PG {@code sslmode} to be
     * {@code require}/{@code verify-ca}/{@code verify-full}, and rejects MySQL URLs that don't
     * declare a secure SSL mode via {@code sslMode=REQUIRED} (or stricter) or explicit
     * {@code useSSL=true &amp; requireSSL=true}.
     */
    private static void validateSsl(JdbcUrlParser.ParsedUrl parsed) {
        switch (parsed.getEngine()) {
            case POSTGRESQL:
                validatePostgresqlSsl(parsed);
                break;
            case MYSQL:
                validateMysqlSsl(parsed);
                break;
            default:
                // JdbcUrlParser only emits engines it supports; this branch is defensive against
                // future engine additions without a matching case here.
                throw new IllegalArgumentException(
                        "AWS RDS IAM does not support engine: " + parsed.getEngine());
        }
    }

    private static void validatePostgresqlSsl(JdbcUrlParser.ParsedUrl parsed) {
        // Duplicates are rejected before the value is read, because the parsed map keeps only the
        // last value of a repeated key and the other occurrences would go unchecked.
        rejectDuplicateSslParam(parsed, PG_SSL_MODE_PARAM);
        String sslmode = parsed.findQueryParam(PG_SSL_MODE_PARAM);
        // A name such as "SSLMODE" is not found here, because the lookup is exact-case;
        // misCasedHint names it in the error instead.
        if (sslmode == null) {
            // Missing; point out a mis-cased name if the URL has one
            throw new IllegalArgumentException(
                    "AWS RDS IAM requires PostgreSQL connections to set sslmode to one of "
                            + POSTGRES_SECURE_SSL_MODES + ". Add 'sslmode=require' (or stricter) to the JDBC URL."
                            + misCasedHint(parsed, PG_SSL_MODE_PARAM));
        }
        // Locale.ROOT keeps the lower-casing independent of the JVM locale, so "VERIFY-CA" maps to
        // "verify-ca" even under a Turkish locale.
        if (!POSTGRES_SECURE_SSL_MODES.contains(sslmode.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException(
                    "AWS RDS IAM rejects PostgreSQL sslmode='" + sslmode
                            + "'; it permits an unencrypted downgrade. Use one of "
                            + POSTGRES_SECURE_SSL_MODES + ".");
        }
    }

    private static void validateMysqlSsl(JdbcUrlParser.ParsedUrl parsed) {
        // When sslMode is present it alone decides, and useSSL and requireSSL are not consulted.
        String sslMode = parsed.findQueryParam(MYSQL_SSL_MODE_PARAM);
        if (sslMode != null) {
            rejectDuplicateSslParam(parsed, MYSQL_SSL_MODE_PARAM);
            // Values like PREFERRED or DISABLED are rejected; REQUIRED, VERIFY_CA and
            // VERIFY_IDENTITY pass in any casing.
            if (!MYSQL_SECURE_SSL_MODES.contains(sslMode.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException(
                        "AWS RDS IAM rejects MySQL sslMode='" + sslMode
                                + "'; it permits an unencrypted downgrade. "
                                + "Use one of REQUIRED, VERIFY_CA, VERIFY_IDENTITY.");
            }
            return;
        }
        // This fallback path accepts only the legacy pair: both parameters present, unique, and
        // set to "true".
        rejectDuplicateSslParam(parsed, MYSQL_USE_SSL_PARAM);
        rejectDuplicateSslParam(parsed, MYSQL_REQUIRE_SSL_PARAM);
        String useSsl = parsed.findQueryParam(MYSQL_USE_SSL_PARAM);
        String requireSsl = parsed.findQueryParam(MYSQL_REQUIRE_SSL_PARAM);
        // The comparison ignores case, so "TRUE" is accepted. useSSL=true without requireSSL=true
        // falls through to the error.
        if ("true".equalsIgnoreCase(useSsl) && "true".equalsIgnoreCase(requireSsl)) {
            return;
        }
        // Surface a case mismatch near-match (e.g. 'sslMode' vs 'sslmode') for diagnostics
        throw new IllegalArgumentException(
                "AWS RDS IAM requires MySQL connections to declare a secure SSL mode. "
                        + "Either set sslMode=REQUIRED (or stricter: VERIFY_CA, VERIFY_IDENTITY), "
                        + "or pair useSSL=true with requireSSL=true. "
                        + "Bare useSSL=true is rejected because Connector/J maps it to "
                        + "sslMode=PREFERRED, which permits an unencrypted downgrade."
                        + misCasedHint(parsed, MYSQL_SSL_MODE_PARAM, MYSQL_USE_SSL_PARAM,
                        MYSQL_REQUIRE_SSL_PARAM));
    }

    /**
     * Returns diagnostic text when the URL contains any of the given parameters under a spelling
     * other than the expected casing, or an empty string when none are mis-cased.
     */
    private static String misCasedHint(JdbcUrlParser.ParsedUrl parsed, String... expectedCanonicalNames) {
        // When no name is mis-cased, the result is an empty string and the error message is
        // unchanged.
        StringBuilder hint = new StringBuilder();
        for (String expected : expectedCanonicalNames) {
            // For each expected name, only the first differing-case key is reported, in URL order.
            String relatedVariant = parsed.findMisCasedParamName(expected);
            if (relatedVariant != null) {
                hint.append(" The URL declares '").append(relatedVariant).append("', which the JDBC driver ignores:"
                        + " parameter names are case-sensitive — use '").append(expected).append("'.");
            }
        }
        return hint.toString();
    }

    private static void rejectDuplicateSslParam(JdbcUrlParser.ParsedUrl parsed, String paramName) {
        // This comparison ignores case, so "sslmode" and "SSLMODE" declared together count as a
        // duplicate.
        if (parsed.hasDuplicateParam(paramName)) {
            throw new IllegalArgumentException(
                    "AWS RDS IAM rejects JDBC URLs that declare " + paramName + " more than once."
                            + " Remove the duplicate so the SSL contract is unambiguous.");
        }
    }
}
