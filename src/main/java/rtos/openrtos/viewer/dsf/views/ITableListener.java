package rtos.openrtos.viewer.dsf.views;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Called from the background job in AbstractTable.computeInput, not on the UI thread.
 */
public interface ITableListener {
	/**
	 * Reports to the listener that the computation of the context and
	 * input is completed.
	 *
	 */
	void inputComputed(IExecutionDMContext context, IStatus status, IStructuredSelection input);
}
