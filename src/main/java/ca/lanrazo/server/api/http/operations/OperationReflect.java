package ca.lanrazo.server.api.http.operations;

import ca.lanrazo.api.dto.geometry.PathRefDto;
import ca.lanrazo.api.dto.geometry.PathSelectorDto;
import ca.lanrazo.api.dto.geometry.TabsSpecDto;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.operation.Operation;
import ca.lanrazo.cam.operation.contour.TabCapable;
import ca.lanrazo.cam.operation.contour.Tabs;
import ca.lanrazo.cam.operation.selector.PathSelector;
import ca.lanrazo.cam.operation.selector.SelectorCapable;
import ca.lanrazo.cam.project.Project;
import ca.lanrazo.server.core.events.operation.OperationSelectorChangedEvent;
import ca.lanrazo.server.core.events.operation.OperationTargetChangedEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Helpers on polymorphic operation instances — the capability probes that read and apply the
 * inner-op {@link PathSelector} and {@link Tabs}, mint the post-mutation broadcast events, resolve
 * {@link PathRefDto}s, and invoke setters by reflection.
 */
final class OperationReflect {

  private OperationReflect() {}

  // === Selector probes ===================================================

  /**
   * True iff the capabilities of {@code op} report selector support. Selector overlays are routed
   * through {@code applySelector} only when this returns {@code true}.
   */
  static boolean supportsSelector(Operation op) {
    // This capability flag is separate from the SelectorCapable instanceof check in applySelector.
    // An op that reports support but does not implement the interface makes applySelector throw.
    return op.capabilities().supportsSelector();
  }

  /**
   * Returns the live {@link PathSelector} on {@code op} or {@code null} when the op is not
   * selector-capable.
   *
   * @apiNote <b>The return may be {@code null}.</b>
   */
  @Nullable
  static PathSelector readSelector(Operation op) {
    return op instanceof SelectorCapable sc ? sc.getSelector() : null;
  }

  /**
   * Applies an inner-op {@link PathSelector} to {@code op} via its {@link SelectorCapable#setSelector}.
   * Throws {@link IllegalStateException} if the op is not selector-capable.
   */
  static void applySelector(Operation op, @Nullable PathSelector selector) {
    if (op instanceof SelectorCapable sc) {
      // The type parameter is erased; each op's setSelector enforces the concrete selector type.
      @SuppressWarnings({"unchecked", "rawtypes"})
      SelectorCapable rawSc = sc;
      rawSc.setSelector(selector);
      return;
    }
    throw new IllegalStateException(
        "setSelector on non-selector-capable " + op.getClass().getSimpleName());
  }

  /**
   * Builds a {@link OperationSelectorChangedEvent} for {@code op} from its current state.
   */
  static OperationSelectorChangedEvent selectorEvent(Operation op) {
    PathSelector current = readSelector(op);
    return new OperationSelectorChangedEvent(
        op.getId().toString(),
        current == null ? null : PathSelectorDto.from(current));
  }

  // === Tab probes ========================================================

  /**
   * Returns the {@link Tabs} set on {@code op} or {@code null} when the op is not tab-capable.
   *
   * @apiNote <b>The return may be {@code null}.</b>
   */
  @Nullable
  static Tabs readTabs(Operation op) {
    return op instanceof TabCapable tc ? tc.getTabs() : null;
  }

  /**
   * Applies a {@link Tabs} to {@code op} via its {@link TabCapable#setTabs}. Throws {@link
   * IllegalStateException} if the op is not tab-capable.
   */
  static void applyTabs(Operation op, @Nullable Tabs tabs) {
    if (op instanceof TabCapable tc) {
      tc.setTabs(tabs);
      return;
    }
    throw new IllegalStateException(
        "setTabs on non-tabbable " + op.getClass().getName());
  }

  // === Target probe ======================================================

  /**
   * Builds an {@link OperationTargetChangedEvent} from {@code op}'s current edge + island
   * selection; ids that no longer resolve to a part path are dropped.
   */
  static OperationTargetChangedEvent targetEvent(Operation op, Project project) {
    // An edge id that no longer resolves to a part path gives a null edgeRef, just as when no edge
    // is set.
    PathRefDto edgeRef = op.getEdgeId() == null ? null : refFor(project, op.getEdgeId());
    List<PathRefDto> islandRefs = new ArrayList<>();
    for (UUID id : op.getIslandIds()) {
      PathRefDto ref = refFor(project, id);
      if (ref != null) {
        islandRefs.add(ref);
      }
    }
    return new OperationTargetChangedEvent(op.getId().toString(), edgeRef, islandRefs);
  }

  /**
   * Resolves a libcam {@code Path.id} to a {@link PathRefDto} by walking the project's parts'
   * source paths; null when the id doesn't belong to any part path on this project.
   *
   * @apiNote <b>The return may be {@code null}.</b>
   */
  @Nullable
  static PathRefDto refFor(Project project, UUID pathId) {
    // This is a linear scan over every part and every source path; the first part that holds the
    // id wins.
    for (Part part : project.getParts()) {
      for (Path path : part.getSourcePaths()) {
        if (path.getId().equals(pathId)) {
          return new PathRefDto(part.getId().toString(), pathId.toString());
        }
      }
    }
    return null;
  }

  // === Tool-preset / edge applicators ====================================

  /** Sets {@code op}'s toolPresetId to {@code presetUuid}, or clears it when null. */
  static void applyToolPreset(Operation op, @Nullable UUID presetUuid) {
    // The setter is looked up by reflection, so a public setToolPresetId(UUID) on the concrete op
    // class is required. A null presetUuid is passed straight through.
    invokeSetter(op, "setToolPresetId", UUID.class, presetUuid);
  }

  /** Sets {@code op}'s edgeId to {@code edgeId}. */
  static void applyEdgeId(Operation op, @Nullable UUID edgeId) {
    invokeSetter(op, "setEdgeId", UUID.class, edgeId);
  }

  /** Sets {@code op}'s display name to {@code name}. */
  static void applyName(Operation op, String name) {
    invokeSetter(op, "setName", String.class, name);
  }

  /**
   * Invokes the named single-arg setter on the live op through JDK reflection and raises an {@link
   * IllegalStateException} if the setter is missing or throws.
   */
  private static void invokeSetter(Operation op, String setter, Class<?> paramType, @Nullable Object value) {
    try {
      Method m = op.getClass().getMethod(setter, paramType);
      m.invoke(op, value);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(setter + " failed on " + op.getClass().getName(), e);
    }
  }

  // === Tabs wire-view helpers ============================================

  /**
   * Null-safe libcam {@link Tabs} to wire-form {@link TabsSpecDto}; null on null. Forwards to {@link
   * TabsSpecDto#from(Tabs)}.
   *
   * @apiNote <b>The return may be {@code null}.</b>
   */
  @Nullable
  static TabsSpecDto tabsWire(@Nullable Tabs tabs) {
    return tabs == null ? null : TabsSpecDto.from(tabs);
  }
}
