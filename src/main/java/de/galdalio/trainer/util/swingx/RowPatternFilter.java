package de.galdalio.trainer.util.swingx;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdesktop.swingx.decorator.PatternFilter;

/**
 * This class extends the PatternFilter by the ability to match a pattern within any column. If any
 * of the columns within a row contain the search string, this row will be included in the search
 * results.<br>
 * 
 * 
 */
public class RowPatternFilter extends PatternFilter {

	/** The number of columns of the table */
	private int numberOfColumns = -1;

	/**
	 * 
	 * @param pattern
	 *          the pattern to search for
	 * @param matchFlags
	 *          Pattern matching flag see {@link Pattern#compile(String, int) }
	 * @param numberOfColumns
	 *          the number of columns to search for the pattern
	 */
	public RowPatternFilter(String pattern, int matchFlags, int numberOfColumns) {
		super(pattern, matchFlags, 0);

		if (numberOfColumns < 0) {
			throw new IllegalArgumentException("Number of columns cannot be negative.");
		}

		this.numberOfColumns = numberOfColumns;
	}

	public boolean test(int row) {
		Pattern currentPattern = getPattern();
		if (currentPattern == null) {
			return false;
		}
		for (int i = 0; i < numberOfColumns; i++) {

			String inputString = getInputString(row, i);

			if (inputString == null || inputString.length() == 0) {
				continue;
			}

			Matcher m = currentPattern.matcher(inputString);

			if (m.find()) {
				return true;
			}
		}
		return false;
	}
}
