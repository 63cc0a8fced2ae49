/*
 * STAND-IN for the host's coded-error helper, which belongs to a commercial or later Liquibase than
 * liquibase-core 4.33.0, the open-source host this extension runs in. Only what this extension calls:
 * enrich() and the texts of the codes it raises.
 */
package liquibase.exception;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * Turns an exception and a code into an exception of the same class whose message is the code's
 * text with the arguments filled in, and whose cause is the Throwable among the arguments.
 */
public final class LiquibaseErrors {

    /**
     * Texts by code; %N$s is the N-th argument, a Throwable giving its message.
     */
    private static final Map<String, String> TEXTS = Map.ofEntries(
            Map.entry("LB-AWS-0001", "Cannot reach DynamoDB at %2$s: %1$s"),
            Map.entry("LB-AWS-0002", "%2$s wasn't %3$s with a delay of %4$s s and %5$s attempts: %6$s"),
            Map.entry("LB-AWS-0003", "Table '%2$s' wasn't %3$s: %1$s"),
            Map.entry("LB-AWS-0004", "DynamoDB does not support the %s commands"),
            Map.entry("LB-AWS-0008", "DynamoDB %2$s failed: %1$s"),
            Map.entry("LB-AWS-0009", "The DynamoDB executor does not run statements of type %s"),
            Map.entry("LB-LCK-0001", "Could not acquire change log lock. Currently locked by %s"),
            Map.entry("LB-LCK-0002", "Did not update change log lock correctly: more than one lock item was updated"),
            Map.entry("LB-LCK-0003", "Error acquiring change log lock: %s"),
            Map.entry("LB-LCK-0004",
                    "Did not release change log lock correctly: %s items were updated instead of 1 (executor %s, database %s)"),
            Map.entry("LB-LCK-0005", "Error releasing change log lock: %s"),
            Map.entry("LB-LCK-0006", "Error listing change log locks: %s"));

    private LiquibaseErrors() {
    }

    public static <T extends Throwable> T enrich(T exception, String code, Object... args) {
        Throwable cause = null;
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Throwable throwable) {
                cause = throwable;
                values[i] = throwable.getMessage();
            } else {
                values[i] = args[i];
            }
        }
        String message = code + ": " + String.format(TEXTS.getOrDefault(code, "%s"), values);
        try {
            Constructor<?> constructor = exception.getClass().getConstructor(String.class, Throwable.class);
            @SuppressWarnings("unchecked")
            T enriched = (T) constructor.newInstance(message, cause);
            return enriched;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot raise " + code + " as " + exception.getClass().getName(), e);
        }
    }
}
