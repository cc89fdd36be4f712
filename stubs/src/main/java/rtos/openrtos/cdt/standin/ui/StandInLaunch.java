// Stands in for the part of Eclipse CDT's launch and Debug view that the OpenRTOS viewer relies on:
// the launch (as CDT's GdbLaunch), the Debug view's selection of the stopped thread as the window's
// debug context, and the Resume and Terminate commands on that thread.
package rtos.openrtos.cdt.standin.ui;

import java.io.IOException;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.commands.IDebugCommandRequest;
import org.eclipse.debug.core.commands.IEnabledStateRequest;
import org.eclipse.debug.core.commands.IResumeHandler;
import org.eclipse.debug.core.commands.ITerminateHandler;
import org.eclipse.debug.core.model.IDebugModelProvider;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.contexts.AbstractDebugContextProvider;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

import rtos.openrtos.cdt.standin.StandInTarget;

/** A debug launch of the stand-in target, known to the launch manager. */
public class StandInLaunch extends Launch {
	static final String sPLUGIN_ID = "rtos.openrtos.cdt.standin";
	/** CDT's GDB debug model; with no binding of its own it activates the "Debugging" key context (F8). */
	static final String sMODEL_ID = "org.eclipse.cdt.dsf.gdb";

	private final StandInTarget xTarget;
	private final ThreadContext xThread = new ThreadContext();
	private final Provider xProvider = new Provider();
	private final IResumeHandler xResume = new ResumeCommand();
	private final ITerminateHandler xTerminate = new TerminateCommand();
	private volatile boolean bBusy;
	private volatile boolean bTerminated;

	StandInLaunch(StandInTarget xStarted) {
		super(null, ILaunchManager.DEBUG_MODE, null);
		xTarget = xStarted;
	}

	/** Adds the launch and makes its thread the debug context of the first workbench window. */
	void vPublish() {
		DebugPlugin.getDefault().getLaunchManager().addLaunch(this);
		prvAsync(() -> {
			IWorkbenchWindow xWindow = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			// what the Debug view does when it shows: the Run menu gets Resume, Terminate, ...
			if (xWindow.getActivePage() != null) {
				xWindow.getActivePage().showActionSet(IDebugUIConstants.DEBUG_ACTION_SET);
			}
			// the only provider, so the active one: it sends an ACTIVATED event with its context
			DebugUITools.getDebugContextManager().getContextService(xWindow).addDebugContextProvider(xProvider);
		});
	}

	private void vFire(int iFlags) {
		prvAsync(() -> xProvider.vFire(iFlags));
	}

	private static void prvAsync(Runnable xRunnable) {
		// the launch manager terminates the launch at shutdown, after the workbench has closed
		if (PlatformUI.isWorkbenchRunning() && !PlatformUI.getWorkbench().getDisplay().isDisposed()) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(xRunnable);
		}
	}

	@Override
	public boolean canTerminate() {
		return !bTerminated;
	}

	@Override
	public boolean isTerminated() {
		return bTerminated;
	}

	/** Ends GDB, qemu and the session, tells the launch manager, then publishes an empty context. */
	@Override
	public synchronized void terminate() {
		if (!bTerminated) {
			xTarget.vTerminate();
			bTerminated = true;
			fireTerminate();
			vFire(DebugContextEvent.ACTIVATED);
		}
	}

	/** The window's debug context: the stopped thread, or nothing once terminated. */
	private class Provider extends AbstractDebugContextProvider {
		Provider() {
			super(null);
		}

		@Override
		public ISelection getActiveContext() {
			return bTerminated ? StructuredSelection.EMPTY : new StructuredSelection(xThread);
		}

		void vFire(int iFlags) {
			fire(new DebugContextEvent(this, getActiveContext(), iFlags));
		}
	}

	/** The thread as CDT's Debug view shows it: the execution context under a thread node. */
	private class ThreadContext implements IDMVMContext {
		private final IVMNode xNode = new IVMNode() { };

		@Override
		public IDMContext getDMContext() {
			return xTarget.getExecutionContext();
		}

		@Override
		public IVMNode getVMNode() {
			return xNode;
		}

		@Override
		public <T> T getAdapter(Class<T> xType) {
			Object x = null;
			if (xType == IResumeHandler.class) {
				x = xResume;
			} else if (xType == ITerminateHandler.class) {
				x = xTerminate;
			} else if (xType == ILaunch.class) {
				x = StandInLaunch.this;
			} else if (xType == IDebugModelProvider.class) {
				x = (IDebugModelProvider) () -> new String[] { sMODEL_ID };
			}
			return xType.cast(x);
		}
	}

	/** Run > Resume / Terminate: enabled while suspended, run in a job, then the stopped thread is selected again. */
	private abstract class Command {
		abstract void vRun() throws IOException;

		public void canExecute(IEnabledStateRequest xRequest) {
			xRequest.setEnabled(!bBusy && !bTerminated);
			xRequest.done();
		}

		public boolean execute(IDebugCommandRequest xRequest) {
			if (bBusy || bTerminated) {
				xRequest.done();
				return false;
			}
			bBusy = true;
			Job.create(getClass().getSimpleName(), xMonitor -> {
				try {
					vRun();
				} catch (IOException e) {
					xRequest.setStatus(new Status(IStatus.ERROR, sPLUGIN_ID, e.getMessage(), e));
				} finally {
					bBusy = false;
					xRequest.done();
					if (!bTerminated) {
						vFire(DebugContextEvent.ACTIVATED);
					}
				}
			}).schedule();
			return false;
		}
	}

	private class ResumeCommand extends Command implements IResumeHandler {
		@Override
		void vRun() throws IOException {
			xTarget.vResume();
		}
	}

	private class TerminateCommand extends Command implements ITerminateHandler {
		@Override
		void vRun() {
			terminate();
		}
	}
}
