// Stands in for Eclipse CDT (only what the OpenRTOS viewer calls).
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Completion of an asynchronous request: done() runs handleSuccess() or
 * handleFailure() on the executor; by default both pass on to the parent.
 */
public class RequestMonitor {
	private final Executor xExecutor;
	private final RequestMonitor xParent;
	private volatile IStatus xStatus = Status.OK_STATUS;

	public RequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		xExecutor = executor;
		xParent = parentRequestMonitor;
	}

	public void setStatus(IStatus status) {
		xStatus = status;
	}

	public IStatus getStatus() {
		return xStatus;
	}

	public void done() {
		Runnable xHandle = () -> {
			if (xStatus.isOK()) {
				handleSuccess();
			} else {
				handleFailure();
			}
		};
		try {
			xExecutor.execute(xHandle);
		} catch (RejectedExecutionException e) {
			// executor shut down: complete here rather than never
			xHandle.run();
		}
	}

	protected void handleSuccess() {
		if (xParent != null) {
			xParent.done();
		}
	}

	protected void handleFailure() {
		if (xParent != null) {
			xParent.setStatus(xStatus);
			xParent.done();
		}
	}
}
