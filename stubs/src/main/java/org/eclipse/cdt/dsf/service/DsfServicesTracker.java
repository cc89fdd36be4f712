// Stands in for Eclipse CDT (only what the OpenRTOS viewer calls).
package org.eclipse.cdt.dsf.service;

import org.osgi.framework.BundleContext;

/** Finds the services of a session; needs no OSGi (the context may be null). */
public class DsfServicesTracker {
	private final String sSessionId;

	public DsfServicesTracker(BundleContext bundleContext, String sessionId) {
		sSessionId = sessionId;
	}

	public <V> V getService(Class<V> serviceClass) {
		DsfSession xSession = DsfSession.getSession(sSessionId);
		return xSession == null ? null : xSession.getRegisteredService(serviceClass);
	}

	public void dispose() {
	}
}
