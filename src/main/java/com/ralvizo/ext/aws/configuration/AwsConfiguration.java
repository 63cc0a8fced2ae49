package com.ralvizo.ext.aws.configuration;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Configuration properties that control AWS-backed authentication for Liquibase.
 *
 * <p>RDS / Aurora IAM database authentication is an <strong>explicit opt-in</strong>: an
 * {@code aws-rds-iam,<region>[,<roleArn>]} password reference is only honored when
 * {@code liquibase.aws.authType} is set to {@code IAM}.
 */
public class AwsConfiguration implements AutoloadedConfigurations {

    /**
     * Prefix for every key defined below, so "region" is read as liquibase.aws.region.
     */
    public static final String LIQUIBASE_AWS_NAMESPACE = "liquibase.aws";

    public static final String DEFAULT_SESSION_NAME = "liquibase-rds-iam";

    /** Recognized values for {@link #AUTH_TYPE} / {@link #REFERENCE_AUTH_TYPE}. */
    public static final String AUTH_TYPE_IAM = "IAM";
    /**
     * Also the sentinel that effectiveAuthType and effectiveValue check; keep it equal to
     * REFERENCE_VALUE_DEFAULT, which has the same text.
     */
    public static final String AUTH_TYPE_DEFAULT = "DEFAULT";

    /** Sentinel value meaning "no override" on a reference key. */
    public static final String REFERENCE_VALUE_DEFAULT = "DEFAULT";

    /**
     * Each primary key has a reference.* twin that is read only when isReference is true.
     */
    public static final ConfigurationDefinition<String> AUTH_TYPE;
    public static final ConfigurationDefinition<String> REFERENCE_AUTH_TYPE;

    public static final ConfigurationDefinition<String> REGION;
    public static final ConfigurationDefinition<String> REFERENCE_REGION;

    public static final ConfigurationDefinition<String> ROLE_ARN;
    public static final ConfigurationDefinition<String> REFERENCE_ROLE_ARN;

    public static final ConfigurationDefinition<String> SESSION_NAME;
    public static final ConfigurationDefinition<String> REFERENCE_SESSION_NAME;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder(LIQUIBASE_AWS_NAMESPACE);

        // Explicit IAM-mode opt-in. An aws-rds-iam,<region>[,<roleArn>] password reference is
        // only honored when this is set to IAM.
        AUTH_TYPE = builder.define("authType", String.class)
                .setDescription("Authentication type for AWS connections. Set to 'IAM' to enable AWS IAM "
                        + "database authentication (RDS / Aurora). This is an explicit opt-in: an "
                        + "'aws-rds-iam,<region>[,<roleArn>]' password reference is only honored when this is "
                        + "set to IAM, so the auth mechanism is chosen intentionally rather than inferred.")
                .build();

        // Reference-connection override for the two-connection commands (diff/diff-changelog).
        // Unset inherits authType; DEFAULT disables IAM for the reference connection.
        REFERENCE_AUTH_TYPE = builder.define("reference.authType", String.class)
                .setDescription("Authentication type for the reference connection of two-connection commands "
                        + "(diff / diff-changelog). Unset inherits liquibase.aws.authType. Set to 'IAM' to require "
                        + "an 'aws-rds-iam,...' reference password on the reference connection; set to 'DEFAULT' "
                        + "to use a static reference password even when the primary connection uses IAM.")
                .build();

        // No default, so effectiveRegion returns null when neither key is set.
        REGION = builder.define("region", String.class)
                .setDescription("AWS region used to generate RDS IAM authentication tokens. Required when not "
                        + "provided as an inline argument on the password value (e.g. aws-rds-iam,us-east-1).")
                .build();

        // Reference-connection region for the two-connection commands (diff/diff-changelog).
        // Unset inherits the primary region.
        REFERENCE_REGION = builder.define("reference.region", String.class)
                .setDescription("AWS region for the reference connection of two-connection commands "
                        + "(diff / diff-changelog). Unset inherits liquibase.aws.region. Enables a cross-region "
                        + "mixed diff without embedding the region in the reference password value.")
                .build();

        ROLE_ARN = builder.define("roleArn", String.class)
                .setDescription("Optional IAM role ARN to assume via STS before generating the RDS token. "
                        + "Inline argument takes precedence over this key. When omitted, the AWS SDK default "
                        + "credential chain is used directly.")
                .build();

        // Reference-connection role override. Unset inherits the primary roleArn.
        REFERENCE_ROLE_ARN = builder.define("reference.roleArn", String.class)
                .setDescription("IAM role ARN to assume for the reference connection of two-connection commands. "
                        + "Unset inherits liquibase.aws.roleArn. Enables a cross-role mixed diff without "
                        + "embedding the role in the reference password value.")
                .build();

        // The only key with a default; the reference twin has none, so an unset reference inherits
        // this value, default included.
        SESSION_NAME = builder.define("sessionName", String.class)
                .setDescription("STS session name used when assuming the role. Surfaces in CloudTrail and is "
                        + "useful for audit / rate-of-change analysis. Has no effect unless roleArn is set.")
                .setDefaultValue(DEFAULT_SESSION_NAME)
                .build();

        // Reference-connection session-name override. Unset inherits the primary sessionName.
        REFERENCE_SESSION_NAME = builder.define("reference.sessionName", String.class)
                .setDescription("STS session name for the reference connection of two-connection commands. "
                        + "Unset inherits liquibase.aws.sessionName. Has no effect unless the reference "
                        + "connection assumes a role.")
                .build();
    }

    /**
     * Resolves the effective AUTH_TYPE for either the primary connection or the reference
     * connection. The reference key falls back to the primary when unset, so a single setting
     * applies to both unless explicitly overridden. An explicit {@code DEFAULT} on the reference
     * key resolves to {@code null}.
     */
    public static String effectiveAuthType(boolean isReference) {
        // The primary connection never reads the reference key.
        if (isReference) {
            String refValue = REFERENCE_AUTH_TYPE.getCurrentValue();
            // A blank or whitespace-only reference value counts as unset and falls through to the
            // primary key.
            if (refValue != null && !refValue.trim().isEmpty()) {
                // Example: " default " gives null, so isIamAuth is false; " iam " gives "iam",
                // which isIamAuth accepts.
                return AUTH_TYPE_DEFAULT.equalsIgnoreCase(refValue.trim()) ? null : refValue.trim();
            }
        }
        // Returned as stored: not trimmed, and with no DEFAULT-to-null mapping.
        return AUTH_TYPE.getCurrentValue();
    }

    /**
     * True when the (effective) authType is {@code IAM} (case-insensitive), the explicit opt-in
     * for honoring an {@code aws-rds-iam} password reference.
     */
    public static boolean isIamAuth(boolean isReference) {
        // Null from an unset or DEFAULT authType compares unequal, so the result is false.
        return AUTH_TYPE_IAM.equalsIgnoreCase(effectiveAuthType(isReference));
    }

    /**
     * Resolves the effective REGION for either the primary connection or the reference
     * connection. The reference key falls back to the primary when unset, so a single region
     * serves both unless explicitly overridden.
     */
    public static String effectiveRegion(boolean isReference) {
        return effectiveValue(isReference, REFERENCE_REGION, REGION);
    }

    /**
     * Resolves the effective ROLE_ARN for either the primary connection or the reference
     * connection. The reference key falls back to the primary when unset, so a single role
     * serves both unless explicitly overridden.
     */
    public static String effectiveRoleArn(boolean isReference) {
        return effectiveValue(isReference, REFERENCE_ROLE_ARN, ROLE_ARN);
    }

    /**
     * Resolves the effective SESSION_NAME for either the primary connection or the reference
     * connection. The reference key falls back to the primary when unset (which itself falls back
     * to the default session name), so a single session name serves both unless explicitly
     * overridden. An explicit {@code DEFAULT} value is interpreted as "no override", consistent
     * with the other reference keys, and returns {@code null}.
     */
    public static String effectiveSessionName(boolean isReference) {
        // A reference value of DEFAULT yields null here, not the liquibase-rds-iam default.
        return effectiveValue(isReference, REFERENCE_SESSION_NAME, SESSION_NAME);
    }

    /**
     * Returns the trimmed reference-key value when set, otherwise the primary-key value.
     * The literal {@code DEFAULT} sentinel resolves to {@code null}, mirroring
     * {@link #effectiveAuthType(boolean)}.
     */
    private static String effectiveValue(boolean isReference,
                                         ConfigurationDefinition<String> referenceDef,
                                         ConfigurationDefinition<String> primaryDef) {
        // Same rules as effectiveAuthType; keep the two in step.
        if (isReference) {
            String refValue = referenceDef.getCurrentValue();
            if (refValue != null && !refValue.trim().isEmpty()) {
                // DEFAULT in any case, with or without padding, yields null rather than the
                // primary value. For example, reference.region=DEFAULT with region=us-east-1 gives
                // null.
                return AUTH_TYPE_DEFAULT.equalsIgnoreCase(refValue.trim()) ? null : refValue.trim();
            }
        }
        // The primary value is returned untrimmed, so a primary DEFAULT is passed through as text.
        return primaryDef.getCurrentValue();
    }
}
