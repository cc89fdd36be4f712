// Stands in for Eclipse CDT (only what the OpenRTOS viewer calls).
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

/** A request monitor that carries the requested data. */
public class DataRequestMonitor<V> extends RequestMonitor {
	private volatile V xData;

	public DataRequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		super(executor, parentRequestMonitor);
	}

	public void setData(V data) {
		xData = data;
	}

	public V getData() {
		return xData;
	}
}
