/*
 * Builds request paths under /debug/exceptions and hands them to the shared HttpTransport, which
 * issues the calls and maps the responses onto captured-exception DTOs. Listing adds a limit and
 * optional filters, while fetching one entry and clearing all use fixed paths.
 */
package ca.lanrazo.client;

import ca.lanrazo.api.dto.CapturedExceptionDto;
import ca.lanrazo.api.dto.ClearedExceptionsDto;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Grouped debug-exception sub-client (list/get/clear). See {@link LanraZoClient}.
 */
final class DebugClient {

    private final HttpTransport transport;

    DebugClient(HttpTransport transport) {
        this.transport = transport;
    }

    @Operation("listCapturedExceptions")
    List<CapturedExceptionDto> list(int limit, @Nullable String projectId,
                                    @Nullable String since) {
        // The limit is always sent, and each filter is URL-encoded and added only when non-null,
        // so limit 5 with project "a b" yields /debug/exceptions?limit=5&project_id=a+b.
        StringBuilder q = new StringBuilder(96)
                .append("/debug/exceptions?limit=").append(limit);
        if (projectId != null) {
            q.append("&project_id=").append(URLEncoder.encode(projectId, StandardCharsets.UTF_8));
        }
        if (since != null) {
            q.append("&since=").append(URLEncoder.encode(since, StandardCharsets.UTF_8));
        }
        CapturedExceptionDto[] arr = transport.get(q.toString(), CapturedExceptionDto[].class);
        // A null array becomes an empty list.
        return arr == null ? List.of() : Arrays.asList(arr);
    }

    @Operation("getCapturedException")
    CapturedExceptionDto get(String id) {
        return transport.get("/debug/exceptions/" + id, CapturedExceptionDto.class);
    }

    @Operation("clearCapturedExceptions")
    ClearedExceptionsDto clear() {
        return transport.delete("/debug/exceptions", ClearedExceptionsDto.class, null);
    }
}
