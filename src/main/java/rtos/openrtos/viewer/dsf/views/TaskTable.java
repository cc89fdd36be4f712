/*
 * Shows the TCB list of the selected execution context in a sortable SWT table, with a
 * context-menu action that toggles stack checking. Columns are created at runtime: createViewer
 * asks a dummy TCB to populate the headings, and each heading arrives through vAddTaskTableColumn,
 * which builds the column on the display thread with its own label provider and sorter. Rows come
 * from the content provider, which reads the TCB array from the store manager's task store for the
 * viewer input. The counter iNextColumn is shared by all column runnables and fixes each column's
 * index.
 */
package rtos.openrtos.viewer.dsf.views;

import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.DebugException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import rtos.openrtos.viewer.dsf.controller.TaskStore;
import rtos.openrtos.viewer.dsf.model.TCB;

@SuppressWarnings("restriction")
public class TaskTable extends AbstractTable
{
	/**
	 * Index the next added column will get, which is also the number of columns created so far;
	 * only the column runnable changes it.
	 */
	private int iNextColumn = 0;
	private TableViewer viewer;
	private Action actionStackCheck = null;
	public TaskStore xTaskStore = null;

	public TableItem xTempRow = null;
	private Table xTable = null;
	/**
	 * Most recently constructed instance, returned by getDefault; null until a TaskTable has been
	 * built.
	 */
	private static TaskTable xTaskTable = null;

	private class TaskTableContentProvider implements IStructuredContentProvider 
	{
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {}
		public void dispose() {}
        public Object[] getElements(Object inputElement) 
        {
			// Any other input, or a store returning a null array, gives an empty table rather than
			// null.
			if (inputElement instanceof IRunControl.IExecutionDMContext) 
			{ 
		    	IRunControl.IExecutionDMContext target = (IRunControl.IExecutionDMContext) inputElement;
				Object[] elements = fStoreManager.getTaskStore(target).getTCBArray();
				if (elements != null) 
				{
					return elements;
				}
			}
			return new Object[0];        	
        }        
    }

	
	public TaskTable()
	{
		xTaskTable = this; 
	}
	
	public static TaskTable getDefault()
	{
		return xTaskTable;
	}
		
	protected Viewer createViewer(Composite parent) 
	{
		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		ColumnViewerToolTipSupport.enableFor(viewer);
		viewer.setContentProvider(new TaskTableContentProvider());
		fStoreManager = StoreManager.getDefault();
		// Built only once, so a repeated createViewer call on the same instance reuses the action.
		if (actionStackCheck == null)
		{
			actionStackCheck = new Action() {
				public void run() 
				{
					// Nothing happens until a target context is set. The task store is marked
					// stale and becomesVisible called only while the view is available and
					// visible, so a hidden view gets just the toggle.
					if (fTargetContext != null)
					{
						fStoreManager.toggleStackChecking(fTargetContext);
						if (isAvailable() && isVisible())
						{
							setStoreStale(fTargetContext);
							becomesVisible();
						}
					}
				}
			};
			actionStackCheck.setText("Toggle Stack Checking");
			actionStackCheck.setToolTipText("Turns the stack high water mark checking feature on and off.");
		} 
		hookContextMenu();
		// xTable must be set before the headings are populated, because vAddTaskTableColumn
		// ignores headings while it is null.
		if (xTable == null)
		{
			xTable = viewer.getTable();
			xTable.setHeaderVisible(true);
			xTable.setLinesVisible(true);
		}
		// Need a dummy TCB object to initialise the headings
		// Even if there's just one column it saves defining headings individually.
		TCB tcb = new TCB(null,0L,false,null);
		// The dummy TCB, built from null and zero values, is used only to reach this call and is
		// never given to the viewer as a row.
		tcb.vPopulateTaskTableHeadings();
		return viewer;
	}
	
	private void hookContextMenu() 
	{
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied each time it opens and refilled by fillContextMenu.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() 
		{
			public void menuAboutToShow(IMenuManager manager) 
			{
				TaskTable.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering with the site lets other plug-ins add items to the "additions" group placed
		// by fillContextMenu.
		getSite().registerContextMenu(menuMgr, viewer);
	}
	
	@Override
	protected void fillContextMenu(IMenuManager manager) 
	{
		manager.add(actionStackCheck);
		// Other plug-ins can contribute there actions here
		manager.add(new Separator("additions"));	
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() 
	{
		viewer.getControl().setFocus();
	}

	// ------- TASK TABLE-------------
			
	public void vAddTaskTableColumn(String sHeading, String sToolTip)
	{
		// Empty headings are dropped, though a null heading passes this check. syncExec blocks the
		// caller until the display thread has built the column, so columns appear in call order.
		if (!"".equals(sHeading))
		{
			if (xTable != null)
			{
				Display.getDefault().syncExec(new TaskDisplayCreateColumn(sHeading,sToolTip));
			}
		}
	}
		
	// Creates a runnable object for adding columns to the display
	private class TaskDisplayCreateColumn implements Runnable
	{
		String sHeading;
		String sToolTip;
		
		public TaskDisplayCreateColumn(String sHdr, String sTip)
		{
			sHeading = sHdr;
			sToolTip = sTip;
		}

		public void run()
		{
			TableColumn col = null;
			TableViewerColumn xViewerColumn = null;
    		
			// On a disposed table the runnable does nothing and iNextColumn stays unchanged.
			if (viewer.getTable().isDisposed() == false)
			{
				// The first column is left aligned, the others are centred.
				if (iNextColumn == 0)
					xViewerColumn = new TableViewerColumn(viewer, SWT.LEFT);
				else
					xViewerColumn = new TableViewerColumn(viewer, SWT.CENTER);	    					
	    		
	    		xViewerColumn.setLabelProvider(new ColumnLabelProvider()
	    				{
	    					// Captured at creation; reading iNextColumn later would give every
	    					// column the final count.
	    					final int iColumn = iNextColumn;
	    					
	    					@Override
	    					public String getText(Object element)
	    					{
	    						return ((TCB) element).getColumnText(iColumn);
	    					}
	
	    					@Override
	    					public String getToolTipText(Object element)
	    					{
	    						return ((TCB) element).getToolTipText(iColumn);
	    					}

	    					@Override
	    					public Color getBackground(Object element)
	    					{
	    						// Label providers run on the display thread, so Display.getCurrent
	    						// is non-null here; the current TCB's row is green and modified
	    						// rows are drawn red.
	    						if (((TCB) element).isCurrentTCB())
	    							return Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);
	    						return Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	    					}

	    					@Override
	    					public Color getForeground(Object element)
	    					{
	    						if (((TCB) element).isModified())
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
	    					TCB x1 = (TCB)e1;
	    					TCB x2 = (TCB)e2;
	    					int iResult;
	    	    					
	    					// The strip below drops the first character whenever the text contains
	    					// '>' anywhere, not only at the start.
	    					String x1Value = x1.getColumnText(iColumn); 
	    					String x2Value = x2.getColumnText(iColumn); 
	    					
	    					// Remove leading '>' if present
	    					if (x1Value.contains(">"))
	    						x1Value = x1Value.substring(1);
	    					if (x2Value.contains(">"))
	    						x2Value = x2Value.substring(1);
	    					
	    					// Sort percentage columns so that leading zeros are added.
	    					if (x1Value.endsWith("%") && x2Value.endsWith("%"))
	    					{
	    						final String sTwoZeros  = new String("00");
		    						
	    						// Example: "5.2%" has its point at index 1 and gets "00", becoming
	    						// "005.2%"; "12.5%" has it at 2 and gets "0", becoming "012.5%";
	    						// "100.0%" (index 3) is left alone, so all have three digits
	    						// before the point and compare correctly as strings.
	    						int x1PointIndex = x1Value.indexOf(".");
	    						int x2PointIndex = x2Value.indexOf(".");
	    						
	    						// Values with a single digit before the point get a leading zero.
	    						if (x1PointIndex >0 && x1PointIndex < 3)
	    							x1Value = sTwoZeros.substring(x1PointIndex-1) + x1Value;
	    		    			if (x2PointIndex >0 && x2PointIndex < 3)
	    							x2Value = sTwoZeros.substring(x2PointIndex-1) + x2Value;	    						
	    					}

	    					// Integer.decode reads decimal, 0x or # hex and leading-zero octal; if
	    					// it rejects either text, including every percentage, the pair falls
	    					// back to String.compareTo.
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
	    			// Only the first column starts sorted ascending, so the initial row order
	    			// follows column 0.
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
	
	@Override
	public void updateStore(IRunControl.IExecutionDMContext context) throws DebugException
	{
        // Store refresh and staleness are delegated to the store manager's task-specific methods.
        fStoreManager.updateTaskStore(context);
	}
		
	@Override
	public void setStoreStale(IRunControl.IExecutionDMContext context)
	{
        fStoreManager.setTaskStoreStale(context);
	}
	
	@Override
	public void addServiceEventListener(DsfSession session)
	{
		// Subscribes this view to the session's service events with a null filter;
		// removeServiceEventListener reverses it for the same session.
		session.addServiceEventListener(this, null);
	}

	@Override
	public void removeServiceEventListener(DsfSession session)
	{
        session.removeServiceEventListener(this);
	}
}
