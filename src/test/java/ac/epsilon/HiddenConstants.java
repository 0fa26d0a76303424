package ac.epsilon;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.function.Executable;

/** Test helper: a job runs until its first hidden constant, where the bootstrap stand-in refuses. */
public final class HiddenConstants {
    private HiddenConstants() {
    }

    /**
     * Asserts that the action stops at a hidden constant of {@code where}: the root of what it
     * throws is the bootstrap's refusal for that class, and nothing failed before.
     */
    public static Throwable assertStopsAt(Class<?> where, Executable action) {
        Throwable thrown = assertThrows(Throwable.class, action);
        Throwable root = thrown;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        String message = String.valueOf(root.getMessage());
        // A class whose initializer failed before reports the first failure's text only.
        boolean refused = (root instanceof UnsupportedOperationException || root instanceof ExceptionInInitializerError)
                && message.contains("hidden constant refused") && message.contains(where.getName());
        // Look-ups under the empty name fail at look-up, which no Java method can satisfy.
        boolean unlinked = root instanceof NoSuchMethodError && message.contains("ac.epsilon.")
                && message.contains("Bootstrap") && stackTrace(thrown).contains(where.getName());
        assertTrue(refused || unlinked, () -> "did not stop at a hidden constant of " + where.getName() + ":\n"
                + stackTrace(thrown));
        return root;
    }

    private static String stackTrace(Throwable thrown) {
        StringWriter out = new StringWriter();
        thrown.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
