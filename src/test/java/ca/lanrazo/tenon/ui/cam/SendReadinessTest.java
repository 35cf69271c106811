/*
 * Tests when a design may be sent. It needs a saved design plus both an engrave tool and a cut
 * tool. The unsaved case is reported before the missing tools. A 503 error with code
 * cam_unavailable is recognised and turned into a user-facing message.
 */
package ca.lanrazo.tenon.ui.cam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.tenon.client.TenonException;

import org.junit.jupiter.api.Test;

class SendReadinessTest {

    @Test
    void sendWaitsForASavedDesignThenBothTools() {
        assertFalse(SendReadiness.canSend(false, true, true));
        assertEquals("Save the design first.", SendReadiness.blockedReason(false, false, false));
        assertFalse(SendReadiness.canSend(true, true, false));
        assertEquals("Choose an engrave tool and a cut tool.", SendReadiness.blockedReason(true, true, false));
        assertTrue(SendReadiness.canSend(true, true, true));
        // An empty reason is what the ready case returns, so nothing blocks the send.
        assertEquals("", SendReadiness.blockedReason(true, true, true));
    }

    @Test
    void aMissingLanraZoIsToldAsSuch() {
        // The status 503 and code cam_unavailable together form the error that counts as the CAM
        // service not running.
        TenonException down = new TenonException(503, "cam_unavailable", "connection refused");

        assertTrue(CamErrors.isUnavailable(down));
        assertEquals("LanraZo isn't running — start it to choose tools and send.", CamErrors.messageFor(down));
    }
}
