package ca.lanrazo.client;

import ca.lanrazo.api.dto.library.MachineDto;
import ca.lanrazo.api.dto.library.MachineWriteDto;
import ca.lanrazo.api.dto.library.MaterialDto;
import ca.lanrazo.api.dto.library.MaterialWriteDto;
import ca.lanrazo.api.dto.library.ToolDto;
import ca.lanrazo.api.dto.library.ToolPresetDto;
import ca.lanrazo.api.dto.library.ToolPresetWriteDto;
import ca.lanrazo.api.dto.library.ToolWriteDto;

/**
 * The library — machines, tools, materials, and tool presets — attached over the client's library event subscription
 * and mirrored locally in a replica.
 *
 * <p>Reads come from state(). Writes are synchronous: each call performs the HTTP write and then waits until the
 * replica sees the matching event before returning.
 *
 * <p>Close the library once done with it.
 */
public final class Library implements AutoCloseable {

  private final LanraZoClient client;
  private final LibraryReplica replica;
  private volatile boolean closed;

  /** Subscribes before reading the seed state; closes the subscription if the read fails. */
  static Library attach(LanraZoClient client) {
    final var subscription = client.subscribeLibrary();
    final LibraryState seed;
    try {
      seed = LibraryReplica.readAll(client);
    } catch (RuntimeException e) {
      // The subscription is closed before the exception is rethrown, so a failed attach holds no
      // open subscription.
      subscription.close();
      throw e;
    }
    return new Library(client, seed, subscription);
  }

  Library(LanraZoClient client, LibraryState seed, EventSubscription subscription) {
    this.client = client;
    this.replica = new LibraryReplica(client, seed, subscription);
  }

  public void addListener(LibraryListener listener) { replica.addListener(listener); }

  public void removeListener(LibraryListener listener) { replica.removeListener(listener); }

  /** The replica's current library state. */
  public LibraryState state() { return replica.state(); }

  public MachineDto createMachine(MachineWriteDto w) {
    // The sequence is taken before the write, so the matching event cannot be missed even if it
    // arrives before the HTTP call returns.
    final var before = replica.currentSeq();
    final var id = client.libraryClient().createMachine(w);
    // The wait matches the id the server named for the new machine, so another client's create in
    // the meantime is not taken for this one; the event payload is cast to the created type.
    return (MachineDto) replica.awaitEvent(before, "machine", "created", id);
  }

  public void updateMachine(String id, MachineWriteDto w) {
    final var before = replica.currentSeq();
    client.libraryClient().updateMachine(id, w);
    replica.awaitEvent(before, "machine", "updated", id);
  }

  public void deleteMachine(String id, boolean force) {
    final var before = replica.currentSeq();
    client.libraryClient().deleteMachine(id, force);
    // If the HTTP write throws, no wait happens and the exception goes straight to the caller.
    replica.awaitEvent(before, "machine", "deleted", id);
  }

  public void resetMachine(String id) {
    final var before = replica.currentSeq();
    client.libraryClient().resetMachine(id);
    // A reset is observed as an updated event for the same id.
    replica.awaitEvent(before, "machine", "updated", id);
  }

  public ToolDto createTool(ToolWriteDto w) {
    final var before = replica.currentSeq();
    final var id = client.libraryClient().createTool(w);
    return (ToolDto) replica.awaitEvent(before, "tool", "created", id);
  }

  public void updateTool(String id, ToolWriteDto w) {
    final var before = replica.currentSeq();
    client.libraryClient().updateTool(id, w);
    replica.awaitEvent(before, "tool", "updated", id);
  }

  public void deleteTool(String id, boolean force) {
    final var before = replica.currentSeq();
    client.libraryClient().deleteTool(id, force);
    replica.awaitEvent(before, "tool", "deleted", id);
  }

  public void resetTool(String id) {
    final var before = replica.currentSeq();
    client.libraryClient().resetTool(id);
    replica.awaitEvent(before, "tool", "updated", id);
  }

  public MaterialDto createMaterial(MaterialWriteDto w) {
    final var before = replica.currentSeq();
    final var id = client.libraryClient().createMaterial(w);
    return (MaterialDto) replica.awaitEvent(before, "material", "created", id);
  }

  public void updateMaterial(String id, MaterialWriteDto w) {
    final var before = replica.currentSeq();
    client.libraryClient().updateMaterial(id, w);
    replica.awaitEvent(before, "material", "updated", id);
  }

  public void deleteMaterial(String id, boolean force) {
    final var before = replica.currentSeq();
    client.libraryClient().deleteMaterial(id, force);
    replica.awaitEvent(before, "material", "deleted", id);
  }

  public void resetMaterial(String id) {
    final var before = replica.currentSeq();
    client.libraryClient().resetMaterial(id);
    replica.awaitEvent(before, "material", "updated", id);
  }

  public ToolPresetDto createToolPreset(ToolPresetWriteDto w) {
    final var before = replica.currentSeq();
    final var id = client.libraryClient().createToolPreset(w);
    return (ToolPresetDto) replica.awaitEvent(before, "tool_preset", "created", id);
  }

  public void updateToolPreset(String id, ToolPresetWriteDto w) {
    final var before = replica.currentSeq();
    client.libraryClient().updateToolPreset(id, w);
    replica.awaitEvent(before, "tool_preset", "updated", id);
  }

  public void deleteToolPreset(String id, boolean force) {
    final var before = replica.currentSeq();
    client.libraryClient().deleteToolPreset(id, force);
    replica.awaitEvent(before, "tool_preset", "deleted", id);
  }

  public void resetToolPreset(String id) {
    final var before = replica.currentSeq();
    client.libraryClient().resetToolPreset(id);
    replica.awaitEvent(before, "tool_preset", "updated", id);
  }

  @Override
  public void close() {
    // Closing is idempotent; only the first call closes the replica. The volatile flag lets other
    // threads see it, but two calls at the same moment can both get past the check.
    if (closed) {
      return;
    }
    closed = true;
    replica.close();
  }
}
