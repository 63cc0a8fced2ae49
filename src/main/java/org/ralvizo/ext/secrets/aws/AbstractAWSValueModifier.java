package org.ralvizo.ext.secrets.aws;

import liquibase.configuration.ConfiguredValue;
import liquibase.configuration.ConfiguredValueModifier;
import liquibase.configuration.ProvidedValue;

/**
 * Base for value modifiers that resolve an AWS secret reference written
 * {@code <providerPrefix>[,argument...]}.
 *
 * <p>Only a provided string value whose first comma-separated part, trimmed, equals
 * {@link #getProviderPrefix()} is handed to {@link #internalOverride}; every other value is left
 * as it is.</p>
 */
public abstract class AbstractAWSValueModifier<T> implements ConfiguredValueModifier<T> {

    /**
     * The name of this modifier, as shown in the source description of a resolved value.
     */
    public abstract String getName();

    /**
     * The first comma-separated part of a value this modifier resolves.
     */
    public abstract String getProviderPrefix();

    /**
     * Resolves a value that starts with the provider prefix and overrides it in {@code currentValue}.
     */
    public abstract void internalOverride(ConfiguredValue<T> currentValue);

    @Override
    public void override(ConfiguredValue<T> currentValue) {
        ProvidedValue providedValue = currentValue.getProvidedValue();
        if (!(providedValue.getValue() instanceof String)) {
            return;
        }
        String value = (String) providedValue.getValue();
        if (getProviderPrefix().equals(value.split(",", -1)[0].trim())) {
            internalOverride(currentValue);
        }
    }
}
