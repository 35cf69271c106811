/*
 * Decides which paths an operation uses. Criteria are set through chained builder methods.
 * matches(path) checks the tag maps first and then the path-name globs; matches(part, path) adds
 * the part-name globs. A null criterion or an empty tag map imposes no condition, so a new
 * selector accepts every non-null path. encode and decode convert to and from a string through
 * PathSelectorCodec.
 */
package ca.lanrazo.cam.operation.selector;

import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.Path;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/** Tag/name/part-name filter deciding an operation's paths: include/exclude tags, globs (name + part name), regex via {@code /slashes/}. */
public final class PathSelector {
    /**
     * Maps a tag key to a glob, and every entry must match the path attribute of that key.
     * Insertion order is kept, and it fixes the order of pairs in the encoded string.
     */
    private final Map<String, String> includeTags = new LinkedHashMap<>();
    /**
     * A path is rejected if any entry matches its attribute; an attribute the path lacks never
     * excludes it.
     */
    private final Map<String, String> excludeTags = new LinkedHashMap<>();
    private @Nullable String nameInclude;
    private @Nullable String nameExclude;
    private @Nullable String partNameInclude;
    private @Nullable String partNameExclude;

    /**
     * Setting the same key again replaces the earlier pattern.
     */
    public PathSelector includeTag(String key, String value) {
        includeTags.put(key, value);
        return this;
    }

    public PathSelector excludeTag(String key, String value) {
        excludeTags.put(key, value);
        return this;
    }

    /**
     * Passing null removes the name condition.
     */
    public PathSelector nameInclude(@Nullable String glob) {
        this.nameInclude = glob;
        return this;
    }

    public PathSelector nameExclude(@Nullable String glob) {
        this.nameExclude = glob;
        return this;
    }

    /** Glob (or {@code /regex/}) a path's <i>enclosing part</i> name must match. */
    public PathSelector partNameInclude(@Nullable String glob) {
        this.partNameInclude = glob;
        return this;
    }

    /** Glob (or {@code /regex/}) a path's <i>enclosing part</i> name must not match. */
    public PathSelector partNameExclude(@Nullable String glob) {
        this.partNameExclude = glob;
        return this;
    }

    /**
     * Returns the live map, not a copy; PathSelectorCodec.decode fills the selector through these
     * getters.
     */
    public Map<String, String> getIncludeTags() { return includeTags; }
    public Map<String, String> getExcludeTags() { return excludeTags; }
    public @Nullable String getNameInclude() { return nameInclude; }
    public @Nullable String getNameExclude() { return nameExclude; }
    public @Nullable String getPartNameInclude() { return partNameInclude; }
    public @Nullable String getPartNameExclude() { return partNameExclude; }

    /** Part-aware match: the path clause plus the part-name globs against the enclosing part. */
    public boolean matches(@Nullable Part part, Path path) {
        if (!matches(path)) {
            return false;
        }
        // A null part, or a part with no name, is matched as an empty name, which only patterns
        // that accept empty text let through.
        String partName = part != null && part.getName() != null ? part.getName() : "";
        if (partNameInclude != null && !GlobMatcher.matches(partNameInclude, partName)) {
            return false;
        }
        // Checked after the include glob, so a part name that matches both is rejected.
        if (partNameExclude != null && GlobMatcher.matches(partNameExclude, partName)) {
            return false;
        }
        return true;
    }

    public boolean matches(Path path) {
        // A null path never matches, whatever the criteria.
        if (path == null) {
            return false;
        }
        Map<String, String> attrs = path.getAttributes();
        for (Map.Entry<String, String> e : includeTags.entrySet()) {
            // A missing attribute fails an include. Example: includeTag("layer", "cut*") rejects a
            // path with no layer attribute and accepts layer=CUTOUT, because GlobMatcher ignores
            // case.
            if (!valueMatches(e.getValue(), attrs.get(e.getKey()))) {
                return false;
            }
        }
        for (Map.Entry<String, String> e : excludeTags.entrySet()) {
            if (valueMatches(e.getValue(), attrs.get(e.getKey()))) {
                return false;
            }
        }
        // A path with no name is matched as an empty name, the same as a part with no name.
        String name = path.getName() != null ? path.getName() : "";
        if (nameInclude != null && !GlobMatcher.matches(nameInclude, name)) {
            return false;
        }
        if (nameExclude != null && GlobMatcher.matches(nameExclude, name)) {
            return false;
        }
        return true;
    }

    private static boolean valueMatches(String pattern, @Nullable String value) {
        return value != null && GlobMatcher.matches(pattern, value);
    }

    public String encode() {
        return PathSelectorCodec.encode(this);
    }

    /**
     * Null or blank input gives a selector with no criteria.
     */
    public static PathSelector decode(@Nullable String encoded) {
        return PathSelectorCodec.decode(encoded);
    }

    @Override
    public String toString() {
        return "PathSelector[" + encode() + "]";
    }
}
