/*
 * Base for debug views that show per-target RTOS data from the shared StoreManager and keep it in
 * step with the debugger's selection and run state. Each debug-context change, while the view is
 * visible, goes through selectionChanged and computeInput. That path moves DSF service-event
 * registration to the selected element's session, picks the execution context, and on the
 * DebugPlugin async thread asks the subclass to update its store unless the target is marked
 * running. The result comes back through inputComputed, which sets the viewer input on the UI
 * thread. Suspend and resume events flip the running flag and mark the store stale, so the next
 * computation reloads it.
 */
package rtos.openrtos.viewer.dsf.views;

import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.debug.ui.CDebugUIPlugin;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IResumedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.ISuspendedDMEvent;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.launch.AbstractContainerVMNode;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;

import rtos.openrtos.viewer.dsf.Activator;
import rtos.openrtos.viewer.dsf.dialogs.AboutStateviewerDialog;

public abstract class AbstractTable extends AbstractDebugView 
	implements DsfSession.SessionEndedListener, ITableListener, IDebugContextListener
{
    protected String fDsfSessionId;
	/**
	 * Written on the selection path and read by the event handlers, which DSF calls on the session
	 * executor; volatile makes each write visible there. It is null before the first computed
	 * selection and after clearDebugContext, and the handlers ignore events while it is null.
	 */
	protected volatile IExecutionDMContext fTargetContext;
	
	/*
	 * This is the interface to the static data stored in
	 * other classes.
	 */	
	protected StoreManager fStoreManager = null;
	
	/**
	 * Called off the UI thread from computeInput, and only while the store manager does not report
	 * the target as running; a DebugException becomes an error status passed on to inputComputed.
	 */
	abstract void updateStore(IExecutionDMContext context) throws DebugException;
	/**
	 * Called from the resumed-event handler so that the next update reloads data instead of
	 * reusing it.
	 */
	abstract void setStoreStale (IExecutionDMContext context);
	/**
	 * Run on the session's executor when the view switches to that session;
	 * removeServiceEventListener is its mirror for the session being left.
	 */
	abstract void addServiceEventListener(DsfSession session);
	abstract void removeServiceEventListener (DsfSession session);
		
	/**
	 * Built in createActions and added to the toolbar in configureToolBar.
	 */
	private Action aboutAction;

    /*
     * Keep last selection for delayed processing.
     */
    private ISelection fDebugSelection = null;

    /* Initialise table actions */
    
    protected void createActions()
    {
        /* Initialise About action */
		aboutAction = new Action(AboutStateviewerDialog.STATEVIEWER_ABOUT, Activator.getImageDescriptor("icons/SmallLogo.png")) {
			public void run() {
				new AboutStateviewerDialog(getViewSite().getShell()).open();
			}
		};            	
    }
	
	/**
	 * Returns this view's help context ID.
     * @return help context ID.
	 */
 	protected String getHelpContextId() 
	{
		return null;
	}
	
	
	/**
	 * Fills the given context menu manager with actions appropriate to
	 * the view's current selection.
	 */
	protected void fillContextMenu(IMenuManager menu) 
	{	
	}
	
	
	/**
	 * Configures the given toolbar for this view.
	 */
	protected void configureToolBar(IToolBarManager tbm)
	{
		/*
		 * Add the following toolbar items
		 * --------------------------------------------
		 * About StateViewer
		 */
		tbm.add(aboutAction);	
	}

    /**
     * Drops the target so the event handlers return early, then posts listener removal to the
     * session executor, where DSF listener changes are made. A RejectedExecutionException means
     * that executor has already shut down. fDsfSessionId is left as it is.
     */
    private void clearDebugContext() 
    {
    	fTargetContext = null;
        DsfSession session = DsfSession.getSession(fDsfSessionId);
        if (session != null) {
            try {
                session.getExecutor().execute(new DsfRunnable() {
                    public void run() {
                        session.removeServiceEventListener(AbstractTable.this);
                    }
                });
            } catch (RejectedExecutionException e) {
                // Can be safely ignored, session was shut down.
            }
        }
    }
    
    /**
     * Refresh display (in UI thread).
     */
	private void asyncViewerRefresh()
	{
        // Event handlers run off the UI thread, so the refresh is posted to the display thread,
        // where SWT widgets must be touched.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
            	getStructuredViewer().refresh();
            }
        }); 		
	}
	
	
	/**
	 * Seeds fDebugSelection with the current debug context so the first becomesVisible has a
	 * selection to process before any context event arrives.
	 */
	public void init(IViewSite site) throws PartInitException {
        IAdaptable context = DebugUITools.getDebugContext();
        if (context != null) {          
            fDebugSelection = new StructuredSelection(context);
        }           
		DsfSession.addSessionEndedListener(this);
		DebugUITools.getDebugContextManager().addDebugContextListener(this);
		super.init(site);
	}
	
	public void dispose() 
	{
    	// Unregisters in the reverse order of init before the session listener is removed.
    	DebugUITools.getDebugContextManager().removeDebugContextListener(this);
		DsfSession.removeSessionEndedListener(this);
		clearDebugContext();
		super.dispose();
    }

    public void sessionEnded(DsfSession session) 
    {
    	// Ending sessions other than the one this view listens to are ignored.
    	if (session.getId().equals(fDsfSessionId)) {
            clearDebugContext();
        }
    }
    
    @Override
    protected void becomesHidden() 
    {
        // Clearing the input when hidden sets the viewer input to null, so on becoming visible
        // again the target differs from the current input and the viewer is fully reset rather
        // than taking the equal-input shortcut.
        setViewerInput(new StructuredSelection());
        super.becomesHidden();
    }

    @Override
    protected void becomesVisible() 
    {
        super.becomesVisible();
        // selectionChanged ignores changes while hidden, so the latest context recorded in the
        // meantime is replayed here.
        selectionChanged(fDebugSelection);
    }
    

    public void debugContextChanged(DebugContextEvent event) 
    {
        // Stored even while hidden so becomesVisible can replay it.
        fDebugSelection = event.getContext();
        selectionChanged(fDebugSelection);
    }

    public void selectionChanged(ISelection selection) 
    {
    	/*
    	 * Only react while the view is shown; an empty selection
    	 * clears the viewer input.
    	 */
    	if (isAvailable() && isVisible()) {            
    		// A non-empty selection that is not structured leaves the viewer unchanged.
    		if (selection != null && !selection.isEmpty()) {
              if (selection instanceof IStructuredSelection) {
            	  computeInput((IStructuredSelection)selection);  
              }
    		} else {
                setViewerInput(new StructuredSelection());
            }
    	}
    }
    
    /**
     * Turns a single-element selection holding an IDMVMContext into its IExecutionDMContext
     * ancestor; any other selection gives a null input, which empties the table.
     */
    private void setViewerInput(IStructuredSelection ssel) 
    {
        IExecutionDMContext target = null;
    	if (ssel != null && ssel.size() == 1) {
            Object input = ssel.getFirstElement();
            if (input instanceof IDMVMContext) {
                IDMContext dmContext = ((IDMVMContext)input).getDMContext();
                target = DMContexts.getAncestorOfType(dmContext, IExecutionDMContext.class);
    		}
        }

        if (getViewer() == null) {
            // The viewer may already be disposed.
            return;
        }

        // performance related check
        Object current = getViewer().getInput();
        // When the resolved target equals the current input, only the actions are updated, and
        // setInput, which would rebuild every row, is skipped.
        if (current != null && current.equals(target)) {
        	this.updateObjects();
        	return;
        }
            	
        // Brings the viewer back in front of any message page AbstractDebugView may be showing.
        showViewer();

        getViewer().setInput(target);           
        updateObjects();
    }
    
    /**
     * Runs on the DebugPlugin async thread so reading target memory does not block the UI. While
     * the target is marked running, the update is skipped and the existing store contents are
     * reported.
     */
    private void computeInput(IStructuredSelection input, final IExecutionDMContext context, final ITableListener listener) 
    {
    	Runnable runnable = new Runnable() {
			public void run() {
				IStatus status = Status.OK_STATUS;
				try {
					if (!fStoreManager.isTargetRunning(context)) {
						updateStore(context);
					}
				} catch (DebugException e) {
					status = new Status(
							IStatus.ERROR, 
							CDebugUIPlugin.getUniqueIdentifier(), 
							0, e.getMessage(), null);
				}
				// Reported whether or not the update failed, so the viewer input still follows the
				// selection.
				listener.inputComputed(context, status, input);
			}
    	};
    	DebugPlugin.getDefault().asyncExec(runnable);
    }
    
	/**
	 * Called from the worker thread, so the work is posted to the UI thread with
	 * AbstractDebugView's asyncExec. isAvailable guards against a viewer disposed in the meantime.
	 */
	public void inputComputed(
			final IExecutionDMContext context, 
			IStatus status, 
			final IStructuredSelection input) 
	{
		Runnable runnable = new Runnable() {
			public void run() {
				if (isAvailable()) {
					if (input != null) {
						setViewerInput(input);
						// The refresh re-reads rows from the store even when setViewerInput took
						// the equal-input shortcut.
						getViewer().refresh();
					} else {
						setViewerInput(new StructuredSelection());
					}
				}
			}
		};
		asyncExec(runnable);		
	}
    
    /**
     * Handles a single IDMVMContext element. When its session differs from the current one,
     * registration is posted to both executors: removal from the old session and addition to the
     * new. Then the new id is recorded and an execution context is computed for non-container
     * nodes. Any other element or a multi-selection clears the input.
     */
    private void computeInput(IStructuredSelection ssel)
    {
    	if (ssel == null || ssel.size() != 1) {
            setViewerInput(new StructuredSelection());
    		return;
    	}

        Object element = ssel.getFirstElement();
        if (element instanceof IDMVMContext) 
        {
            IDMContext dmContext = ((IDMVMContext)element).getDMContext();
            String dsfSessionId = dmContext.getSessionId();
            if (!dsfSessionId.equals(fDsfSessionId)) {
                if (fDsfSessionId != null) {
                    final DsfSession prevSession = DsfSession.getSession(fDsfSessionId);
                    if (prevSession != null) {
                        try {
                            prevSession.getExecutor().execute(new DsfRunnable() {
                                public void run() {
                                	removeServiceEventListener (prevSession);
                                }
                            });
                        } catch (RejectedExecutionException e) {
                            // Can be safely ignored, session was shut down.
                        }
                    }
                }
                final DsfSession newSession = DsfSession.getSession(dsfSessionId);
                if (newSession != null) {
                    try {
                        newSession.getExecutor().execute(new DsfRunnable() {
                            public void run() {
                            	addServiceEventListener (newSession);
                            }
                        });
                    } catch (RejectedExecutionException e) {
                        // Can be safely ignored, session was shut down.
                    }
                }
                // Recorded after both registrations are posted, so later selections in the same
                // session skip re-registration.
                fDsfSessionId = dsfSessionId;
            }
            
            IVMNode vmNode = ((IDMVMContext)element).getVMNode();

            // Container nodes return here with the current input and target left unchanged.
            if (!(vmNode instanceof AbstractContainerVMNode)) {
            	fTargetContext = DMContexts.getAncestorOfType(dmContext, IExecutionDMContext.class);
            	computeInput(ssel, fTargetContext, this);
            }
            return;
        }
        setViewerInput(new StructuredSelection());
    }

    
    /**
     * Reacts when the suspended context is the target itself or lies under the target's
     * command-control ancestor, so a suspend anywhere in the same debug connection counts. It
     * marks the target stopped and refreshes only if the view is shown.
     */
    @DsfServiceEventHandler
    public void handleEvent(ISuspendedDMEvent event) 
    {
    	if (fTargetContext == null) {
    		return;
    	}

    	IExecutionDMContext context = event.getDMContext();
        ICommandControlDMContext ancestor = DMContexts.getAncestorOfType(fTargetContext, ICommandControlDMContext.class);

        if (context.equals(fTargetContext) ||
        	DMContexts.isAncestorOf(context, ancestor))
        {
            fStoreManager.setTargetRunning(fTargetContext, false);
        	if (isAvailable() && isVisible()) {
        		asyncViewerRefresh();
        	}        	
        }
    }

    @DsfServiceEventHandler
    public void handleEvent(IResumedDMEvent event) 
    {
    	if (fTargetContext == null) {
    		return;
    	}

    	IExecutionDMContext context = event.getDMContext();
        ICommandControlDMContext ancestor = DMContexts.getAncestorOfType(fTargetContext, ICommandControlDMContext.class);

        // Marks the store stale before flagging the target as running, so the next computeInput
        // after a suspend reloads the data. Until then, computeInput skips reading while the
        // target runs.
        if (context.equals(fTargetContext) ||
        	DMContexts.isAncestorOf(context, ancestor))
        {
            setStoreStale(fTargetContext);
            fStoreManager.setTargetRunning(fTargetContext, true);
        }
    }
}
