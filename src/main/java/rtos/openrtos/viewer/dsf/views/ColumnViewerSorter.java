package rtos.openrtos.viewer.dsf.views;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Sorts a table by one column: a click on the column header makes this
 * the viewer's sorter, the next click on it switches the direction.
 */
public abstract class ColumnViewerSorter extends ViewerComparator {
	public static final int ASC = 1;
	public static final int DESC = -1;

	private int iDirection = ASC;
	private TableViewer xViewer;
	private TableViewerColumn xColumn;

	public ColumnViewerSorter(TableViewer viewer, TableViewerColumn column) {
		xViewer = viewer;
		xColumn = column;
		xColumn.getColumn().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (xViewer.getComparator() == ColumnViewerSorter.this) {
					setSorter(ColumnViewerSorter.this, -iDirection);
				} else {
					setSorter(ColumnViewerSorter.this, ASC);
				}
			}
		});
	}

	/**
	 * Makes the sorter the viewer's sorter in the given direction and shows it on its column.
	 */
	public void setSorter(ColumnViewerSorter sorter, int iDirectionIn) {
		sorter.iDirection = iDirectionIn;
		xViewer.getTable().setSortColumn(sorter.xColumn.getColumn());
		xViewer.getTable().setSortDirection(iDirectionIn == ASC ? SWT.UP : SWT.DOWN);
		if (xViewer.getComparator() == sorter) {
			xViewer.refresh();
		} else {
			xViewer.setComparator(sorter);
		}
	}

	public int compare(Viewer viewer, Object e1, Object e2) {
		return iDirection * doCompare(viewer, e1, e2);
	}

	protected abstract int doCompare(Viewer viewer, Object e1, Object e2);
}
