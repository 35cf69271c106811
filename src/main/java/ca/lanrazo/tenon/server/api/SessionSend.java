package ca.lanrazo.tenon.server.api;

import ca.lanrazo.tenon.api.cam.SendRequest;
import ca.lanrazo.tenon.server.cam.SendOrchestrator;
import ca.lanrazo.tenon.server.cam.SendPlan;
import ca.lanrazo.tenon.server.design.DesignSession;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SequencedMap;

/**
 * Builds a {@link SendPlan} from a {@link DesignSession}'s live design -- its export
 * bundle and sheet thickness, then planning via {@link SendOrchestrator#plan}.
 */
public final class SessionSend {

    private SessionSend() {}

    /**
     * Build the send plan for the session's current design -- its export bundle, sheet
     * thickness and the design-level notes.
     *
     * @param session the design to plan a send for
     * @param request the send request
     * @return the plan
     */
    public static SendPlan plan(DesignSession session, SendRequest request) {
        // LinkedHashMap keeps bundle order. A duplicate file name keeps the later content in the
        // first file's position.
        SequencedMap<String, String> files = new LinkedHashMap<>();
        for (var file : session.exportBundle()) {
            files.put(file.name(), file.content());
        }
        // Only a numeric T counts. A missing T, or a T stored as text like "12", gives thickness
        // 0.
        double thickness = session.stock().get("T") instanceof Number t ? t.doubleValue() : 0;
        return SendOrchestrator.plan(files, session.cam(), thickness, notes(session), request);
    }

    /**
     * The design-level notes: the stock Order No. and each item's Serial No., one per line;
     * a blank field drops out of the notes.
     */
    private static String notes(DesignSession session) {
        List<String> lines = new ArrayList<>();
        // The value is trimmed, so an order number of only spaces adds no line.
        String order = text(session.stock().get("ORDER_NO"));
        if (!order.isEmpty()) {
            lines.add("Order No. " + order);
        }
        for (DesignSession.ItemSnapshot item : session.items()) {
            // One line per item that has a serial, in item order.
            String serial = text(item.params().get("SERIAL_NO"));
            if (!serial.isEmpty()) {
                lines.add("Serial No. " + serial);
            }
        }
        // Example: order "A1" and one item serial "7" give "Order No. A1\nSerial No. 7". With no
        // fields the result is "".
        return String.join("\n", lines);
    }

    private static String text(Object value) {
        // Null becomes "". Numbers use their toString, so a Double 3 reads "3.0".
        return value == null ? "" : value.toString().trim();
    }
}
