package ca.lanrazo.tenon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs quit-path steps so one that throws can't skip the cleanup steps after it.
 */
final class ShutdownSteps {

    private static final Logger LOG = LoggerFactory.getLogger(ShutdownSteps.class);

    private ShutdownSteps() {
    }

    /** Run each step in order, logging a failure and carrying on. */
    static void runAll(Runnable... steps) {
        for (Runnable step : steps) {
            try {
                // Only RuntimeException is caught, so an Error still escapes and skips the
                // remaining steps.
                step.run();
            } catch (RuntimeException e) {
                LOG.warn("shutdown step failed; continuing with the rest", e);
            }
        }
    }
}
