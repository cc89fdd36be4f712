/*
 * Shows the timers of the selected execution context in a sortable SWT table whose columns are
 * created at runtime. createViewer configures the table once and asks a dummy RTOSTimer to
 * populate the headings, each heading is added through vAddTimerTableColumn, and
 * xTimerTableCreateRows later sets the target context as input so the content provider pulls the
 * timer array from the store manager. Column creation and row filling both run synchronously on
 * the display thread. iNextColumn, shared by the column runnables, fixes each column's index and
 * is what iGetColumnCount reports.
 */
package rtos.openrtos.viewer.dsf.views;

import org.eclipse.cdt.dsf.debug.service.IRunControl;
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

import rtos.openrtos.viewer.dsf.controller.TimerStore;
import rtos.openrtos.viewer.dsf.model.RTOSTimer;

@SuppressWarnings("restriction")
public class TimerTable extends AbstractTable
{
	/**
	 * Index of the next column and the count of columns created so far; changed only by
	 * TimerDisplayCreateColumn.
	 */
	private int iNextColumn = 0;
	private TableViewer viewer;
	public TimerStore xTimerStore = null;
	
	private Table xTable = null;
	/**
	 * Most recently constructed instance, returned by getDefault; null before the first
	 * construction.
	 */
	private static TimerTable xTimerTable = null;

	/**
	 * Provides the elements for the table claimed from the select context
	 *
	 */
	private class TimerTableContentProvider implements IStructuredContentProvider 
	{
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {}
		public void dispose() {}
		
        public Object[] getElements(Object inputElement) 
        {	
			// Inputs that are not execution contexts, or a store returning a null array, produce
			// an empty table.
			if (inputElement instanceof IRunControl.IExecutionDMContext) 
			{ 
		    	IRunControl.IExecutionDMContext target = (IRunControl.IExecutionDMContext) inputElement;
				Object[] elements = fStoreManager.getTimerStore(target).getTimerArray();
				if (elements != null) 
				{
					return elements;
				}
			}
			return new Object[0];	
		}
	}
	
	public TimerTable()
	{
		xTimerTable = this; 
	}

	public int iGetColumnCount()
	{
		return iNextColumn;	
	}
	
	public static TimerTable getDefault()
	{
		return xTimerTable;
	}
		
	@Override
	protected Viewer createViewer(Composite parent) 
	{
		// Unlike TaskTable, no FULL_SELECTION style is used and no ColumnViewerToolTipSupport is
		// enabled.
		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new TimerTableContentProvider());
		
		fStoreManager = StoreManager.getDefault();

		// xTable must be set before the headings are populated, because vAddTimerTableColumn does
		// nothing while it is null.
		if (xTable == null)
		{
			xTable = viewer.getTable();
			xTable.setHeaderVisible(true);
			xTable.setLinesVisible(true);
		}

		// Need a dummy timer object to initialise the headings
		// Even if there's just one column it saves defining headings individually.
		
		RTOSTimer timer = new RTOSTimer(null,0L,null);
		// The dummy timer, built from null and zero values, is used only to reach this call and is
		// not added as a row.
		timer.vPopulateTimerTableHeadings();
		return viewer;
	}
	
	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() 
	{
		viewer.getControl().setFocus();
	}

	// ------- TIMER TABLE-------------
			
	public void vAddTimerTableColumn(String sHeading, String sToolTip)
	{
		// Empty headings are skipped, though null is not; syncExec blocks the caller until the
		// column exists, keeping column order equal to call order.
		if (!"".equals(sHeading))
		{
			if (xTable != null)
			{
				Display.getDefault().syncExec(new TimerDisplayCreateColumn(sHeading,sToolTip));
			}
		}
	}
	
	// Fills the view with data on the display thread.
	public void xTimerTableCreateRows()
	{
	   	// Does nothing before createViewer has set xTable; otherwise the caller waits while the
	   	// input is set on the display thread.
	   	if (xTable != null)
		{
			Display.getDefault().syncExec(new TimerDisplayCreateRows());
		}
	}
		
	// Creates a runnable object for adding columns to the display
	private class TimerDisplayCreateColumn implements Runnable
	{
		String sHeading;
		String sToolTip;
		
		public TimerDisplayCreateColumn(String sHdr, String sTip)
		{
			sHeading = sHdr;
			sToolTip = sTip;
		}

		public void run()
		{
			TableColumn col = null;
			TableViewerColumn xViewerColumn = null;
    		
			// A disposed table leaves iNextColumn untouched.
			if (viewer.getTable().isDisposed() == false)
			{
				// The first column is left aligned, the others are centred.
				if (iNextColumn == 0)
					xViewerColumn = new TableViewerColumn(viewer, SWT.LEFT);
				else
					xViewerColumn = new TableViewerColumn(viewer, SWT.CENTER);	    					
	    		
	    		xViewerColumn.setLabelProvider(new ColumnLabelProvider()
	    				{
	    					// Fixed at creation, so each provider keeps its own column index after
	    					// iNextColumn moves on.
	    					final int iColumn = iNextColumn;
	    					@Override
	    					public String getText(Object element)
	    					{
	    						return ((RTOSTimer) element).getColumnText(iColumn);
	    					}

	    					@Override
	    					public Color getForeground(Object element)
	    					{
	    						// Label providers run on the display thread, so Display.getCurrent
	    						// is valid; modified timers are drawn red, the rest black.
	    						if (((RTOSTimer) element).isModified())
	    							return Display.getCurrent().getSystemColor(SWT.COLOR_RED);
	    						return Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
	    					}		    					
	    				});
	    		
	    		// Sorter for the column
	    		ColumnViewerSorter cSorter = 
    				new ColumnViewerSorter(viewer, xViewerColumn) 
	    			{
	    				final int iColumn = iNextColumn;
	    				protected int doCompare(Viewer viewer, Object e1, Object e2) 
		   				{
	    					RTOSTimer x1 = (RTOSTimer)e1;
	    					RTOSTimer x2 = (RTOSTimer)e2;
	    					int iResult;
	    	    					
	    					// The strip below removes the first character whenever '>' occurs
	    					// anywhere in the text. There is no percentage padding here, so "9"
	    					// sorts before "10" numerically, but "9%" sorts after "10%" as
	    					// strings.
	    					String x1Value = x1.getColumnText(iColumn); 
	    					String x2Value = x2.getColumnText(iColumn); 
	    					
	    					// Remove leading '>' if present
	    					if (x1Value.contains(">"))
	    						x1Value = x1Value.substring(1);
	    					if (x2Value.contains(">"))
	    						x2Value = x2Value.substring(1);
	    					
	    					// Integer.decode reads decimal, 0x or # hex and leading-zero octal; if
	    					// either text fails to decode, the pair is compared with
	    					// String.compareTo.
	    					try
	    					{
	    						if(Integer.decode(x1Value) <  Integer.decode(x2Value))
	    							iResult = -1;
	    						else if (Integer.decode(x1Value) > Integer.decode(x2Value))
	    							iResult  = 1;
	    						else
	    							iResult = 0;
	    					}
	    					catch (NumberFormatException e) 
	    					{
	    						iResult = x1Value.compareTo(x2Value);
	    					}
							
							return iResult;     							    					
		   				}    					    					
	    			};
	    			// Only the first column starts sorted ascending.
	    			if (iNextColumn == 0)
	    				cSorter.setSorter(cSorter, ColumnViewerSorter.ASC);
	    				
	    			col = xViewerColumn.getColumn();
	    			col.setText(sHeading);
	    			col.setToolTipText(sToolTip);
	    			col.pack();
	    			++iNextColumn;
	    		} 
			}
	}

	// Creates a runnable object to set data into each column in the table.
	private class TimerDisplayCreateRows implements Runnable
	{
		public void run()
		{
			// Setting the input makes the content provider fetch the timer array for
			// fTargetContext; a disposed table is skipped.
			if (viewer.getTable().isDisposed() == false)
				viewer.setInput(fTargetContext);
		}
	}
	
	@Override
	public void updateStore(IRunControl.IExecutionDMContext context) throws DebugException
	{
        // Store refresh and staleness are delegated to the store manager's timer-specific methods.
        fStoreManager.updateTimerStore(context);
	}
		
	@Override
	public void setStoreStale(IRunControl.IExecutionDMContext context)
	{
        fStoreManager.setTimerStoreStale(context);
	}
	
	@Override
	public void addServiceEventListener(DsfSession session)
	{
		// Subscribes this view to the session's service events with a null filter;
		// removeServiceEventListener reverses it.
		session.addServiceEventListener(this, null);
	}

	@Override
	public void removeServiceEventListener(DsfSession session)
	{
        session.removeServiceEventListener(this);
	}
	
}
