/*
 * Holds an unmodifiable copy of entities keyed by instance id and answers lookups, type queries
 * and a whole-graph check that every reference names a stored entity. byType and referencesResolve
 * both walk the same map; entity throws instead of returning null.
 */
package ca.lanrazo.step.iso10303;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/** An entity graph: instances by #id. References resolve by lookup; nothing more. */
public final class StepFile {
    private final Map<Integer, StepEntity> entities;

    public StepFile(Map<Integer, StepEntity> entities) {
        // Map.copyOf rejects null keys or values and gives a map with no fixed iteration order,
        // which is why byType sorts the ids.
        this.entities = Map.copyOf(entities);
    }

    public Map<Integer, StepEntity> entities() {
        return entities;
    }

    public boolean contains(int id) {
        return entities.containsKey(id);
    }

    public StepEntity entity(int id) {
        var e = entities.get(id);
        if (e == null) {
            throw new NoSuchElementException("no entity #" + id);
        }
        return e;
    }

    /** Instances whose type matches the keyword, in instance-id order. */
    public List<StepEntity> byType(String keyword) {
        var out = new ArrayList<StepEntity>();
        // Sorting the ids makes the result order stable, for example #3 before #12 whatever the
        // map order.
        for (var id : entities.keySet().stream().sorted().toList()) {
            var e = entities.get(id);
            if (e.hasType(keyword)) {
                out.add(e);
            }
        }
        return out;
    }

    /** True when every #ref in every argument list resolves to an instance. */
    public boolean referencesResolve() {
        for (var e : entities.values()) {
            for (var r : e.records()) {
                if (!argsResolve(r.arguments())) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean argsResolve(List<StepValue> values) {
        for (var v : values) {
            if (!valueResolves(v)) {
                return false;
            }
        }
        return true;
    }

    private boolean valueResolves(StepValue v) {
        return switch (v) {
            case StepValue.Ref ref -> contains(ref.id());
            case StepValue.ValueList list -> argsResolve(list.items());
            // Nested lists and instance arguments are searched recursively; any other value holds
            // no reference and counts as resolved.
            case StepValue.Instance inst -> argsResolve(inst.call().arguments());
            default -> true;
        };
    }
}
