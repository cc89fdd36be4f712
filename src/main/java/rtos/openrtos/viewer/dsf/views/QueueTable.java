/*
 * Queue view: a table of RTOSQueue rows for the selected execution context, read from the shared
 * StoreManager's QueueStore. Columns are not fixed. createViewer asks a placeholder RTOSQueue to
 * populate the headings, and each column is added through vAddQueueTableColumn on the display
 * thread with a label provider and sorter bound to its index. getDefault returns the last
 * constructed instance so other code can drive column and row creation. Store updates, staleness
 * and DSF listener registration go to the queue-store methods of StoreManager and the session.
 */
package rtos.openrtos.viewer.dsf.views;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

import rtos.openrtos.viewer.dsf.controller.QueueStore;
import rtos.openrtos.viewer.dsf.model.RTOSQueue;

public class QueueTable extends AbstractTable {
	private TableViewer viewer;

	/**
	 * Number of columns created so far and the index the next column takes; each column's
	 * providers capture its value when they are created.
	 */
	private int iNextColumn = 0;
	
	public QueueStore xQueueStore = null;
	
	private Table xTable = null;

	private static QueueTable xQueueTable = null;
	
	/*
	 * Content provider class
	 */
	private class QueueTableContentProvider implements IStructuredContentProvider {

		public void inputChanged(Viewer v, Object oldInput, Object newInput) 
		{
	    }

	    public void dispose() 
		{
	    }

	    /**
	     * The input is an execution context set by the base class or QueueDisplayCreateRows; a
	     * null queue array or any other input gives an empty table.
	     */
	    public Object[] getElements(Object inputElement) {
        	
	    	if (inputElement instanceof IExecutionDMContext) {
	    		IExecutionDMContext target = (IExecutionDMContext)inputElement;
	    		Object[] elements = fStoreManager.getQueueStore(target).getQueueArray();
	    		if (elements != null) {
	    			return elements;
	    		}
		    }
	    	return new Object[0];
	    }
  }
	
	public QueueTable()
	{
		super();
		xQueueTable = this;
	}

	public int iGetColumnCount()
	{
		return iNextColumn;
	}
	
	public static QueueTable getDefault()
	{
		return xQueueTable;
	}
	
	@Override
	protected Viewer createViewer(Composite parent) 
	{
		viewer = new TableViewer(parent, 
				SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new QueueTableContentProvider());
		
		// Assigned here, so the content provider and the base class's store calls depend on
		// createViewer having run.
		fStoreManager = StoreManager.getDefault();
		
		if (xTable == null) {
			xTable = viewer.getTable();

			xTable.setHeaderVisible(true);
			xTable.setLinesVisible(true);
		}

		// Placeholder queue used only to populate the column headings.
		RTOSQueue queue = new RTOSQueue(null, null, "0", null);
		queue.vPopulateQueueTableHeadings();
		
		return viewer;
	}
	

	@Override
	public void setFocus() 
	{
		viewer.getControl().setFocus();
	}
	
	
	public void vAddQueueTableColumn(String sHeading, String sToolTip)
	{
		// syncExec blocks the caller until the column exists; nothing is added before createViewer
		// has set xTable.
		if (sHeading != "" && xTable != null) {		
			Display.getDefault().syncExec(new QueueDisplayCreateColumn (sHeading, sToolTip));
		}
	}

	public void xQueueTableCreateRows()
	{
		if (xTable != null) {
			// Setting the input again on the display thread makes the content provider re-read the
			// rows for the current target.
			Display.getDefault().syncExec(new QueueDisplayCreateRows ());	
		}
	}
	
	/*
	 * Runnables for UI manipulation on the display thread.
	 */
	private class QueueDisplayCreateRows implements Runnable {

		public void run() 
		{
			if (!viewer.getTable().isDisposed()) {
				viewer.setInput (fTargetContext);
			}
		}


	}
	
	private class QueueDisplayCreateColumn implements Runnable {

		String sHeading;
		String sToolTip;
		
		public QueueDisplayCreateColumn(String sHdr, String sTip)
		{
			sHeading = sHdr;
			sToolTip = sTip;
		}
		
		public void run() 
		{
			TableColumn col = null;
			TableViewerColumn xViewerColumn = null;
			
			if (!viewer.getTable().isDisposed()) {
				// The first column is left-aligned and the rest are centred.
				if (iNextColumn == 0) {
					xViewerColumn = new TableViewerColumn(viewer, (SWT.LEFT));	
				} else {
					xViewerColumn = new TableViewerColumn(viewer, (SWT.CENTER));				
				}
			
				xViewerColumn.setLabelProvider(new ColumnLabelProvider() {
					// Copies the counter's value at creation, so the later increment does not
					// shift which column this provider reads.
					final int iColumn = iNextColumn;
	  
					public String getText(Object element) {
						
	        			return ((RTOSQueue)element).getColumnText(iColumn);
					}

					public Color getForeground(Object element) {

						// Queues flagged as modified are drawn in red, all others in black.
						if ((((RTOSQueue)element).isModified())) {
                    		return Display.getCurrent().getSystemColor(SWT.COLOR_RED);
						} else {
                    		return Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
						}           
					}
				});
					
				// Compares cell text numerically where possible. If the text contains ">", its
				// first character is dropped. Then Integer.decode is tried, which accepts decimal,
				// "0x" or "#" hex and leading-zero octal. If either side fails to parse, plain
				// string comparison is used. For example, "0x10" against "9" compares 16 with 9
				// and gives 1, and ">5" is compared as "5".
				ColumnViewerSorter cSorter = new ColumnViewerSorter(viewer, xViewerColumn) {
					final int iColumn = iNextColumn;
	    
					protected int doCompare(Viewer viewer, Object e1, Object e2) {
					
						int rc;
					
	        			RTOSQueue x1 = (RTOSQueue)e1; 
	        			RTOSQueue x2 = (RTOSQueue)e2;
		
	        			String x1Value = x1.getColumnText(iColumn);
	        			String x2Value = x2.getColumnText(iColumn);

	        			if (x1Value.contains(">")) {
	        				x1Value = x1Value.substring(1);
	        			}
	        			if (x2Value.contains(">")) {
	        				x2Value = x2Value.substring(1);
	        			}

	        			try {
		        			if ((Integer.decode(x1Value)) < Integer.decode(x2Value)) {
		        				rc = -1;
		        			} else if (Integer.decode(x1Value) > Integer.decode(x2Value)) {
									rc = 1;
							} else {
								rc = 0;
							}
							} catch (NumberFormatException e) {
					              rc = (x1Value.compareTo(x2Value));
							} 
	        			return rc;
					}
				};
					
				if (iNextColumn == 0) {
					// Only the first column starts sorted, in ascending order.
					cSorter.setSorter(cSorter, ColumnViewerSorter.ASC);
				}
	        	
	        	col = xViewerColumn.getColumn();
				col.setText(sHeading);
				col.setToolTipText(sToolTip);
				col.pack();
				// Incremented only after the column is complete; on a disposed table the count
				// stays unchanged.
				iNextColumn++;	
			}
		}
	}
	
    public void updateStore(IExecutionDMContext context) throws DebugException
	{
    	fStoreManager.updateQueueStore(context);
	}

	public void setStoreStale (IExecutionDMContext context)
	{
		fStoreManager.setQueueStoreStale(context);
	}

	@Override
	public void addServiceEventListener(DsfSession session) {
		// A null filter passes every session event to this view's handlers; the base class calls
		// this on the session executor.
		session.addServiceEventListener(this, null);
	}

	@Override
	public void removeServiceEventListener(DsfSession session) {
		session.removeServiceEventListener(this);
	}
}
