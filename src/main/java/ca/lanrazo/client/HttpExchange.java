/*
 * Runs the send-and-decode half of each HttpTransport call: exchange must run first, and its
 * response is then handed to interpret or interpretError. The three final fields are set once in
 * the constructor. Failures that never got an HTTP response are reported as LanraZoException with
 * status 0.
 */
package ca.lanrazo.client;

import ca.lanrazo.api.dto.ErrorDto;
import ca.lanrazo.client.error.Errors;
import ca.lanrazo.client.error.LanraZoException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.annotation.Nullable;

/**
 * Sends an already-built HttpRequest, applies transport-level retry, and maps the response to a typed value or a
 * RuntimeException. exchange() runs the injectable Exchange hook, retrying IOExceptions with the policy's backoff;
 * interpret() / interpretError() map non-2xx responses through Errors.fromResponse with the parsed ErrorDto body.
 * Stateless — the retry policy and ObjectMapper are injected constructor dependencies.
 */
final class HttpExchange {

  private final HttpTransport.Exchange exchange;
  private final RetryPolicy retry;
  private final ObjectMapper json;

  HttpExchange(HttpTransport.Exchange exchange, RetryPolicy retry, ObjectMapper json) {
    this.exchange = exchange;
    this.retry = retry;
    this.json = json;
  }

  HttpResponse<byte[]> exchange(HttpRequest req) {
    final int maxAttempts = retry.maxAttempts();
    IOException last = null;
    for (int attempt = 0; attempt < maxAttempts; attempt++) {
      try {
        return exchange.send(req);
      } catch (IOException e) {
        last = e;
        // No sleep after the last attempt. Example: with maxAttempts 3, attempts 0, 1 and 2 run,
        // with sleeps of backoffMillis(0) and backoffMillis(1) between them.
        if (attempt < maxAttempts - 1) {
          backoff(retry.backoffMillis().applyAsInt(attempt));
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new LanraZoException(0, new ErrorDto("internal", "request interrupted"), e);
      }
    }
    // Reached only when every attempt threw IOException; the last one is kept as the cause.
    throw new LanraZoException(0, new ErrorDto("internal", "request failed: " + last.getMessage()), last);
  }

  private void backoff(int millis) {
    // Zero or negative backoff values skip the sleep entirely.
    if (millis <= 0) {
      return;
    }
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new LanraZoException(0, new ErrorDto("internal", "retry interrupted"), e);
    }
  }

  <T> T interpret(HttpResponse<byte[]> resp, @Nullable Class<T> response) {
    final var status = resp.statusCode();
    if (status >= 200 && status < 300) {
      // A 2xx answer yields null when the caller asked for no type or for Void, or when the body
      // is empty, even if a type was given.
      if (response == null || response == Void.class || resp.body().length == 0) {
        return null;
      }
      try {
        return json.readValue(resp.body(), response);
      } catch (IOException e) {
        // An unparsable 2xx body becomes an error carrying the real HTTP status, not 0.
        throw malformed(status, e);
      }
    }
    throw interpretError(resp);
  }

  LanraZoException malformed(int status, IOException e) {
    return new LanraZoException(
        status, new ErrorDto("internal", "malformed JSON response: " + e.getMessage()), e);
  }

  RuntimeException interpretError(HttpResponse<byte[]> resp) {
    // Errors.fromResponse receives the parsed body, which is null when the body was empty.
    return Errors.fromResponse(resp.statusCode(), parseError(resp));
  }

  @Nullable ErrorDto parseError(HttpResponse<byte[]> resp) {
    if (resp.body().length == 0) {
      return null;
    }
    try {
      return json.readValue(resp.body(), ErrorDto.class);
    } catch (IOException ignored) {
      return new ErrorDto("internal", "non-JSON error body (HTTP " + resp.statusCode() + ")");
    }
  }
}
