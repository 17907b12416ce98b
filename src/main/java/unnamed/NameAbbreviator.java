/*
 * Keeps the last precision dot-separated segments of a name; e.g. a.b.c.D gives D for 1, c.D for
 * 2, and itself for precision below 1 or above its dot count.
 */
package unnamed;

public final class NameAbbreviator {
	public static String abbreviate(String fullName, int precision) {
		String name = fullName;
		int remainingDots = 0;
		
		int i = name.lastIndexOf('.');
		if(i != -1) {
			remainingDots++;
		}
		while(remainingDots < precision && i > -1) {
			i = name.lastIndexOf('.', i - 1);
			if(i != -1) {
				remainingDots++;
			}
		}
		if(i > -1 && remainingDots <= precision) {
			name = name.substring(i + 1);
		}
		return name;
	}
}
