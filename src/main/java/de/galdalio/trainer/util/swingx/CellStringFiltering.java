/*
 * Filters a JXTable to rows whose one chosen column contains the filter string, ignoring case.
 */
package de.galdalio.trainer.util.swingx;

import java.util.regex.Pattern;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.PatternFilter;

public class CellStringFiltering extends AbstractStringFiltering {

	private int column;

	/**
	 * @param table
	 * @param column
	 */
	public CellStringFiltering(JXTable table, int column) {
		super(table);
		this.column = column;
	}

	protected PatternFilter createSearchFilter(String searchString) {
		// The base class already quotes the string, so regex characters match literally.
		return new PatternFilter(".*" + searchString + ".*", Pattern.CASE_INSENSITIVE, column);
	}
}
