// Stands in for Eclipse CDT (only what the OpenRTOS viewer calls).
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Runs execute() (on the executor it is given to) and lets another thread
 * wait for the data with get(); an error status makes get() throw.
 */
public abstract class Query<V> extends DsfRunnable implements Future<V> {
	private final CountDownLatch xLatch = new CountDownLatch(1);
	private final DataRequestMonitor<V> xMonitor = new DataRequestMonitor<V>(Runnable::run, null) {
		@Override
		protected void handleSuccess() {
			xLatch.countDown();
		}

		@Override
		protected void handleFailure() {
			xLatch.countDown();
		}
	};

	protected abstract void execute(DataRequestMonitor<V> rm);

	@Override
	public void run() {
		try {
			execute(xMonitor);
		} catch (RuntimeException e) {
			xMonitor.setStatus(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf", e.toString(), e));
			xMonitor.done();
		}
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		xLatch.await();
		return prvResult();
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!xLatch.await(timeout, unit)) {
			throw new TimeoutException();
		}
		return prvResult();
	}

	private V prvResult() throws ExecutionException {
		IStatus xStatus = xMonitor.getStatus();
		if (!xStatus.isOK()) {
			throw new ExecutionException(xStatus.getMessage(), new CoreException(xStatus));
		}
		return xMonitor.getData();
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Cancelling does nothing in this stub: it returns false and isCancelled stays false,
		// unlike CDT's Query, which can be cancelled.
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return xLatch.getCount() == 0;
	}
}
