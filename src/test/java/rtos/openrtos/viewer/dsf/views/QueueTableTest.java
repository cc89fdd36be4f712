/*
 * Creates a QueueTable viewer in a hidden shell, points it at the test target's context, refreshes
 * the queue store and builds the rows, then checks seven columns, three queues, and CmdQueue with
 * 5 in the third column of the first row.
 */
package rtos.openrtos.viewer.dsf.views;

import static org.junit.Assert.assertEquals;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

import rtos.openrtos.viewer.dsf.TargetTestBase;

public class QueueTableTest extends TargetTestBase {

	@Test
	public void testCreateRowsShowsStoredQueues() throws Exception {
		Shell xShell = new Shell(Display.getDefault());
		try {
			QueueTable xView = new QueueTable();
			Table xTable = ((TableViewer) xView.createViewer(xShell)).getTable();
			xView.fTargetContext = context;
			// Both store calls run before the rows are built, so the table shows the store as
			// updated here.
			StoreManager.getDefault().setQueueStoreStale(context);
			StoreManager.getDefault().updateQueueStore(context);

			xView.xQueueTableCreateRows();
			assertEquals(7, xTable.getColumnCount());
			assertEquals(3, xTable.getItemCount());
			assertEquals("CmdQueue", xTable.getItem(0).getText(0));
			assertEquals("5", xTable.getItem(0).getText(2));
		} finally {
			xShell.dispose();
		}
	}
}
