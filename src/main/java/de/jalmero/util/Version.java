package de.jalmero.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Version implements Comparable<Version> {

	private int first;
	private int second;
	private int third;
	private int fourth;

	private String supplement = "";

	public Version(String versionString) {

		if (versionString == null) {
			throw new IllegalArgumentException("Version string has wrong Format");
		}

		// Simple Pattern to do String.split
		String[] splits = versionString.split("\\.");
		if (splits.length != 4) {
			throw new IllegalArgumentException("Version string has wrong Format");
		}

		first = Integer.parseInt(splits[0]);
		second = Integer.parseInt(splits[1]);
		third = Integer.parseInt(splits[2]);

		String buildDate = "";

		try {

			final String regex = "(\\d+)(.*)";

			// Using Pattern because of multi-group capturing
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(splits[3]);

			if (matcher.find()) {
				buildDate = matcher.group(1);
				supplement = matcher.group(2);
			}

		} catch (IllegalStateException ise) {
			// keep empty build date
		}

		fourth = Integer.parseInt(buildDate);
	}

	@Override
	public int compareTo(Version version) {
		// By Definition everything is bigger than null
		if (version == null) {
			return 1;
		}

		if (first < version.first)
			return -1;
		if (first > version.first)
			return 1;

		if (second < version.second)
			return -1;
		if (second > version.second)
			return 1;

		if (third < version.third)
			return -1;
		if (third > version.third)
			return 1;

		if (fourth < version.fourth)
			return -1;
		if (fourth > version.fourth)
			return 1;

		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if ((obj == null) || (obj.getClass() != this.getClass())) {
			return false;
		}
		Version version = (Version) obj;
		if (first != version.first || // Version Numbers
				second != version.second || third != version.third || fourth != version.fourth) {
			return false;
		}
		return true;

	}

	@Override
	public int hashCode() {
		return (this.getClass() + " " + toNumericalString()).hashCode();
	}

	/**
	 * Returns a Version string with a supplement.
	 */
	public String toString() {
		return toNumericalString() + (supplement.length() > 0 ? supplement : "");
	}

	/**
	 * Returns a Version string like <code>x.x.x.x</code>, where x = number
	 */
	public String toNumericalString() {
		return first + "." + second + "." + third + "." + fourth;
	}

	/**
	 * Returns a Version string like <code>x.x.x</code>, shorter and more user-friendly.
	 */
	public String toPresentableString() {
		return first + "." + second + "." + third;
	}
}
