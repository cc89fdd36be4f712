/*
 * Builds a two-column JFace table over string-array rows, gives each column a ColumnViewerSorter
 * comparing that column's text, and fires header selections to check sorting. The first selection
 * on the second column sorts it ascending with an UP arrow, and a second selection on the same
 * column reverses it to DOWN.
 */
package rtos.openrtos.viewer.dsf.views;

import static org.junit.Assert.assertEquals;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

public class ColumnViewerSorterTest {

	/**
	 * Joins the second-column text of each item in display order, separated by spaces; trim drops
	 * the trailing space.
	 */
	private static String sRows(Table xTable) {
		String sRows = "";
		for (int i = 0; i < xTable.getItemCount(); i++) {
			sRows += xTable.getItem(i).getText(1) + " ";
		}
		return sRows.trim();
	}

	@Test
	public void testHeaderClickSortsAndReverses() {
		Display xDisplay = Display.getDefault();
		Shell xShell = new Shell(xDisplay);
		try {
			TableViewer xViewer = new TableViewer(xShell);
			xViewer.setContentProvider(ArrayContentProvider.getInstance());
			ColumnViewerSorter[] xSorters = new ColumnViewerSorter[2];
			for (int i = 0; i < 2; i++) {
				final int iColumn = i;
				TableViewerColumn xColumn = new TableViewerColumn(xViewer, SWT.LEFT);
				xColumn.setLabelProvider(new ColumnLabelProvider() {
					public String getText(Object element) {
						return ((String[]) element)[iColumn];
					}
				});
				xSorters[i] = new ColumnViewerSorter(xViewer, xColumn) {
					protected int doCompare(Viewer viewer, Object e1, Object e2) {
						return ((String[]) e1)[iColumn].compareTo(((String[]) e2)[iColumn]);
					}
				};
			}
			// Sorted by the first column as the tables start
			xSorters[0].setSorter(xSorters[0], ColumnViewerSorter.ASC);
			// Rows are sorted by first column as a, b, c, so the second column reads 3 1 2 before
			// any header selection.
			xViewer.setInput(new String[][] { { "a", "3" }, { "b", "1" }, { "c", "2" } });
			Table xTable = xViewer.getTable();
			assertEquals("3 1 2", sRows(xTable));

			// Notifying Selection on the header column is how the test clicks it, with no visible
			// shell needed.
			xTable.getColumn(1).notifyListeners(SWT.Selection, new Event());
			assertEquals("1 2 3", sRows(xTable));
			assertEquals(SWT.UP, xTable.getSortDirection());
			xTable.getColumn(1).notifyListeners(SWT.Selection, new Event());
			assertEquals("3 2 1", sRows(xTable));
			assertEquals(SWT.DOWN, xTable.getSortDirection());
		} finally {
			// Disposing the shell also disposes the table created in it.
			xShell.dispose();
		}
	}
}
