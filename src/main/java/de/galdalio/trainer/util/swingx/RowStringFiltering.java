package de.galdalio.trainer.util.swingx;

import java.util.regex.Pattern;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.PatternFilter;

/**
 * This class provides a simple filter function for SwingX tables. After
 * initializing this class with the constructor, users only need to set a filter
 * string to filter the table contents.
 */
public class RowStringFiltering extends AbstractStringFiltering {

	/**
	 * @param table
	 */
	public RowStringFiltering(JXTable table) {
		super(table);
	}

	@Override
	protected PatternFilter createSearchFilter(String searchString) {
		return new RowPatternFilter(".*" + searchString + ".*", Pattern.CASE_INSENSITIVE, table.getColumnCount());
	}
}
