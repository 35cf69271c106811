/*
 * Accumulates G-code lines in a list that is always accessed under one private lock. Content comes
 * from a copied list, a newline-split string, or later appends. asString joins with "\n", and
 * asLines returns an immutable snapshot. The append methods ignore null lines and null lists.
 */
package ca.lanrazo.cam.gcode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Base class for generated G-code output.
 */
@ThreadSafe
public class BaseGCode implements GCode {
	private final Object lock = new Object();
	@GuardedBy("lock")
	private final List<String> lines;

	public BaseGCode(List<String> lines) {
		// Copying means later changes to the caller's list never reach this object.
		this.lines = lines != null ? new ArrayList<>(lines) : new ArrayList<>();
	}

	public BaseGCode(String content) {
		this.lines = new ArrayList<>();
		if (content != null && !content.isEmpty()) {
			// split drops trailing empty strings, so "G0\nG1\n\n" stores ["G0", "G1"] and asString
			// returns it without the trailing newlines.
			Collections.addAll(lines, content.split("\n"));
		}
	}

	public BaseGCode() {
		this.lines = new ArrayList<>();
	}

	@Override
	public String asString() {
        synchronized (lock) {
            return String.join("\n", lines);
        }
	}

	@Override
	public List<String> asLines() {
        synchronized (lock) {
            // The snapshot is unmodifiable, and lines added later do not appear in it.
            return List.copyOf(lines);
        }
	}

	public void addLine(String line) {
		if (line != null) {
            synchronized (lock) {
                lines.add(line);
            }
		}
	}

	public void addLines(List<String> newLines) {
		if (newLines != null) {
            synchronized (lock) {
                lines.addAll(newLines);
            }
		}
	}

	public void addComment(String comment) {
        synchronized (lock) {
            // The "; " prefix is fixed and does not depend on the dialect; a null comment becomes
            // "; null".
            lines.add("; " + comment);
        }
	}

	public void addBlankLine() {
        synchronized (lock) {
            lines.add("");
        }
	}

	@Override
	public String toString() {
        synchronized (lock) {
            return "BaseGCode[lines=" + lines.size() + "]";
        }
	}
}
