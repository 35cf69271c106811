package ca.lanrazo.tenon.ui;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The most-recently-used file list, newest first. It is an immutable value:
 * every change ({@link #promote}, {@link #remove}, {@link #filter}) returns a
 * new list.
 *
 * <p>It has no opinion about where it is stored — the text round-trip
 * ({@link #parse}/{@link #toText}, one path per line) is pure and
 * unit-testable. Paths are normalised to absolute form so the same file is
 * never listed twice.
 */
public final class RecentFiles {

  /** At most this many files are kept; older entries drop off the end. */
  public static final int MAX = 8;

  private final List<Path> paths;

  private RecentFiles(List<Path> paths) {
    // Defensive immutable copy, so callers cannot mutate the list after construction.
    this.paths = List.copyOf(paths);
  }

  /** An empty list. */
  public static RecentFiles empty() {
    return new RecentFiles(List.of());
  }

  /** The files newest-first, each an absolute normalised path. */
  public List<Path> paths() {
    return paths;
  }

  public boolean isEmpty() {
    return paths.isEmpty();
  }

  /**
   * Move {@code file} to the top (inserting it if new), deduplicating against an
   * existing entry for the same file and trimming to {@link #MAX}.
   */
  public RecentFiles promote(Path file) {
    // Normalising first means "a/../b.txt" and "b.txt" in the same working directory dedupe to one
    // entry.
    Path head = normalise(file);
    List<Path> next = new ArrayList<>(Math.min(paths.size() + 1, MAX));
    next.add(head);
    for (Path path : paths) {
      // Stops at MAX, so with a full list of 8 plus a new file the oldest entry drops off.
      if (next.size() >= MAX) {
        break;
      }
      if (!path.equals(head)) {
        next.add(path);
      }
    }
    return new RecentFiles(next);
  }

  /** Drop {@code file} from the list (no-op if absent). */
  public RecentFiles remove(Path file) {
    Path target = normalise(file);
    List<Path> next = new ArrayList<>(paths.size());
    for (Path path : paths) {
      if (!path.equals(target)) {
        next.add(path);
      }
    }
    return new RecentFiles(next);
  }

  /**
   * Keep only the entries {@code keep} accepts — e.g. to prune recents whose
   * file has been moved or deleted.
   */
  public RecentFiles filter(Predicate<Path> keep) {
    List<Path> next = new ArrayList<>(paths.size());
    for (Path path : paths) {
      if (keep.test(path)) {
        next.add(path);
      }
    }
    return new RecentFiles(next);
  }

  /** Parse the stored text (one path per line); blanks and duplicates are skipped. */
  public static RecentFiles parse(String text) {
    List<Path> paths = new ArrayList<>();
    // \R matches any line break, so text saved with Windows or Unix line endings parses the same.
    for (String line : text.split("\\R")) {
      String trimmed = line.strip();
      if (trimmed.isEmpty()) {
        continue;
      }
      Path path = normalise(Path.of(trimmed));
      // Keeps the first occurrence of each path, preserving newest-first order, and ignores lines
      // past MAX.
      if (!paths.contains(path) && paths.size() < MAX) {
        paths.add(path);
      }
    }
    return new RecentFiles(paths);
  }

  /** Serialise to the stored text form (one absolute path per line). */
  public String toText() {
    StringBuilder text = new StringBuilder(paths.size() * 40);
    for (Path path : paths) {
      text.append(path).append('\n');
    }
    return text.toString();
  }

  private static Path normalise(Path path) {
    // Relative paths resolve against the current working directory at call time.
    return path.toAbsolutePath().normalize();
  }
}
