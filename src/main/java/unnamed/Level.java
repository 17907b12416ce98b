/*
 * Severity levels as fixed instances, each pairing a number with a label; only DEBUG is reachable
 * from outside. Equality and hash code use severity alone, the hash being 217 plus severity, e.g.
 * 225 for ERROR.
 */
package unnamed;

public final class Level {
	private static Level FATAL = new Level(16, "FATAL");
	private static Level ERROR = new Level(8, "ERROR");
	private static Level WARN = new Level(4, "WARN");
	private static Level INFO = new Level(2, "INFO");
	public static final Level DEBUG = new Level(1, "DEBUG");
	private static Level TRACE = new Level(0, "TRACE");
	private int severity;
	private String label = "";

	private Level(int severity, String label) {
		this.severity = severity;
		this.label = label;
	}

	public final String toString() {
		return label;
	}

	public final boolean equals(Object obj) {
		boolean flag = false;
		if (obj instanceof Level) {
			Level otherLevel = (Level) obj;
			flag = severity == otherLevel.severity;
		}
		return flag;
	}

	public final int hashCode() {
		int seed = 7;
		int h = 31 * seed + severity;
		return h;
	}
}
