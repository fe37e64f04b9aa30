package de.galdalio.trainer.util.swingx;

import java.util.regex.Pattern;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jdesktop.beans.AbstractBean;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Filter;
import org.jdesktop.swingx.decorator.FilterPipeline;
import org.jdesktop.swingx.decorator.PatternFilter;

/**
 * This class provides a simple filter function for SwingX tables. After
 * initializing this class with the constructor, users only need to set a filter
 * string to filter the table contents. This class also holds the table view
 * size, which is the number of rows after filtering.
 * 
 */
public abstract class AbstractStringFiltering extends AbstractBean {

	private PatternFilter searchFilter;

	private String filterString;

	protected JXTable table;

	/**
	 * @param table
	 */
	public AbstractStringFiltering(JXTable table) {
		this.table = table;

		table.getModel().addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(TableModelEvent e) {
				updateSearchFilter();
			}

		});

	}

	/**
	 * @return true if a filter string is currently applied, false otherwise
	 */
	public boolean isFilteringByString() {
		return !isEmpty(getFilterString());
	}

	/**
	 * @return true if object is null or empty
	 */
	private boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * @param filterString
	 */
	public void setFilterString(String filterString) {
		String oldFilterString = getFilterString();

		this.filterString = filterString;

		updateSearchFilter();

		firePropertyChange("filterString", oldFilterString, getFilterString());
	}

	/**
	 * @return
	 */
	public String getFilterString() {
		return filterString;
	}

	/**
	 * Updates the search filter with the new filter string. If the filter
	 * string doesn't exist or doesn't contain any characters, the search filter
	 * will be set to 'null'.
	 */
	private void updateSearchFilter() {
		if ((filterString != null) && (filterString.length() > 0)) {
			searchFilter = createSearchFilter(Pattern.quote(filterString) + ".*");
		} else {
			searchFilter = null;
		}

		updateFilters();
	}

	/**
	 * Updates the table filters.
	 */
	private void updateFilters() {
		if (searchFilter != null) {
			FilterPipeline pipeline = new FilterPipeline(new Filter[] { searchFilter });
			table.setFilters(pipeline);
		} else {
			table.setFilters(null);
		}
	}

	/**
	 * @return the number of rows in the view after filtering.
	 */
	public int getViewSize() {
		if ((searchFilter != null) && (isFilteringByString())) {
			return searchFilter.getSize();
		} else {
			return table.getModel().getRowCount();
		}

	}

	/**
	 * @param searchString
	 * @return
	 */
	protected abstract PatternFilter createSearchFilter(String searchString);
}
