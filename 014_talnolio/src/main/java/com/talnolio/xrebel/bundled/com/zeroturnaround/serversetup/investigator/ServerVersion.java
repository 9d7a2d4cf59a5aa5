/*
 * Models a server version as an optional text prefix, a list of integer components and an optional
 * text suffix. It is parsed either from a dash-separated string such as "tomcat-8.5.1-beta" or,
 * through parse, from a dotted string such as "9.0.1.Final". Versions are ordered by prefix text
 * first, then component by component, then by suffix text. The number array is copied on the way
 * in and on the way out, so callers never share it.
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ServerVersion implements Comparable {

	/**
	 * Decides whether a dash-separated part is the numeric one, e.g. "8.5.1" matches while
	 * "tomcat" does not.
	 */
	private static final Pattern pattern = Pattern.compile("[[0-9]+\\.]+");

	private final String prefix;
	private final int[] numbers;
	private final String suffix;

	private final boolean unknown;

	public ServerVersion() {
		prefix = "UNKNOWN";
		numbers = new int[0];
		suffix = "";
		unknown = true;
	}

	public ServerVersion(String version) {
		// "unknown" in any letter case, or an empty string, yields the same value as the
		// no-argument constructor.
		if ("unknown".equalsIgnoreCase(version) || "".equals(version)) {
			prefix = "UNKNOWN";
			numbers = new int[0];
			suffix = "";
			unknown = true;
			return;
		}
		// A string made only of dashes splits into no parts at all.
		String[] parts = version.split("\\-");
		switch (parts.length) {
			case 0:
				prefix = "";
				numbers = new int[0];
				suffix = "";
				break;

			case 1:
				if (pattern.matcher(parts[0].trim()).matches()) {
					prefix = "";
					numbers = parseNumbers(parts[0].trim());
					suffix = "";
				} else {
					prefix = parts[0].trim();
					numbers = new int[0];
					suffix = "";
				}
				break;

			// With two parts, the numeric one decides the layout: "8.5-SNAPSHOT" gives numbers
			// [8,5] and suffix SNAPSHOT, while "tomcat-8.5" gives prefix tomcat and numbers [8,5].
			case 2:
				if (pattern.matcher(parts[0].trim()).matches()) {
					prefix = "";
					numbers = parseNumbers(parts[0].trim());
					suffix = parts[1].trim();
				} else if (pattern.matcher(parts[1].trim()).matches()) {
					prefix = parts[0].trim();
					numbers = parseNumbers(parts[1].trim());
					suffix = "";
				} else {
					prefix = parts[0].trim();
					numbers = new int[0];
					suffix = parts[1].trim();
				}
				break;

			// Three parts are taken as prefix, numbers and suffix by position; a non-numeric
			// middle part makes parseNumbers throw.
			case 3:
				prefix = parts[0].trim();
				numbers = parseNumbers(parts[1].trim());
				suffix = parts[2].trim();
				break;

			default:
				throw new IllegalArgumentException("Must have only three parts - <prefix>-<n.u.m.b.e.r>-<postfix> [" + version + ']');
		}
		unknown = false;
	}

	private static int[] parseNumbers(String str) {

		if (str == null || str.trim().length() == 0)
			return new int[0];

		// Every dot-separated piece must be an integer, so "8..1" fails on its empty middle piece.
		String[] parts = str.split("\\.");
		int[] numbers = new int[parts.length];
		int i = 0;

		for (String part : parts) {
			try {
				numbers[i++] = Integer.parseInt(part.trim());
			} catch (NumberFormatException e) {
				throw new RuntimeException("Can't decode version number [" + str + ']');
			}
		}

		return numbers;
	}

	public ServerVersion(String prefix, int[] numbers, String suffix) {
		this.prefix = (prefix == null ? "" : prefix);
		this.numbers = (numbers == null ? new int[0] : numbers.clone());
		this.suffix = (suffix == null ? "" : suffix);
		this.unknown = false;
	}

	public static ServerVersion parse(String numbers) {
		if (numbers == null) {
			throw new IllegalArgumentException("server version may not be null");
		}
		// Reads integer components until the first piece that is not one, which becomes the suffix
		// and ends the loop: "1.x.2" yields [1] with suffix x and drops the trailing 2.
		String[] parts = numbers.split("\\.");
		List<Integer> nums = new ArrayList<Integer>();
		String suffix = null;
		outer:
		for (String part : parts) {
			try {
				nums.add(Integer.parseInt(part.trim()));
			} catch (NumberFormatException e) {
				suffix = part;
				break outer;
			}
		}
		int[] m = new int[nums.size()];
		int cnt = 0;
		for (int i : nums)
			m[cnt++] = i;

		return new ServerVersion(null, m, suffix);
	}

	public int[] getNumbers() {
		return numbers.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(32);

		// Empty parts are skipped along with their dash, so numbers [8,5] alone print as "8.5",
		// and the unknown value prints as "UNKNOWN".
		if (prefix != null && prefix.trim().length() > 0)
			sb.append(prefix);

		if (numbers.length > 0) {
			if (sb.length() > 0)
				sb.append('-');

			sb.append(formatNumbers());
		}

		if (suffix != null && suffix.trim().length() > 0)
			sb.append('-').append(suffix);

		return sb.toString();
	}

	public String formatNumbers() {
		if (numbers == null || numbers.length == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (int i : numbers) {
			if (!first) {
				sb.append('.');
			} else {
				first = false;
			}
			sb.append(i);
		}
		return sb.toString();
	}

	public int compareVersions(ServerVersion otherVersion) {
		if (prefix.equals(otherVersion.prefix)) {
			int[] one = this.numbers;
			int[] two = otherVersion.numbers;
			int max = Math.max(one.length, two.length);
			int ret = 0;
			for (int i = 0; i < max; i++) {
				// Missing components count as zero, so 8.5 and 8.5.0 compare equal on numbers and
				// fall through to the suffix comparison.
				int a = i < one.length ? one[i] : 0;
				int b = i < two.length ? two[i] : 0;
				if (a > b) {
					ret = 1;
					break;
				} else if (a < b) {
					ret = -1;
					break;
				}
			}
			if (ret != 0) {
				return ret;
			}
			return suffix.compareTo(otherVersion.suffix);
		} else {
			return prefix.compareTo(otherVersion.prefix);
		}
	}

	public boolean isNewerThan(int... ints) {
		if (ints == null) {
			return false;
		}
		// Reuses this version's prefix and suffix so only the numbers decide: 9.0.1 with
		// isNewerThan(9) first differs at the third component, 1 versus 0, and returns true.
		int cmp = compareVersions(
				new ServerVersion(prefix, ints, suffix)
		);
		return cmp > 0;
	}

	@Override
	public int compareTo(Object o) {
		// A non-ServerVersion argument raises ClassCastException from the cast.
		return compareVersions((ServerVersion) o);
	}
}
