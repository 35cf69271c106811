/*
 * Checks that a progress line given a null stage falls back to a generic working label with its
 * count.
 */
package ca.lanrazo.tenon.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ProgressSummaryTest {

    @Test
    void aFrameWithNoStageReadsAsWorking() {
        assertEquals("Working… 2/5", ProgressSummary.line(null, 2, 5));
    }
}
