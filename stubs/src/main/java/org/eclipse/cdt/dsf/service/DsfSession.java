// Stands in for Eclipse CDT (only what the OpenRTOS viewer calls).
package org.eclipse.cdt.dsf.service;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.Filter;

/** A debug session: id, single-thread executor, services, event listeners. */
public class DsfSession {
	public interface SessionEndedListener {
		void sessionEnded(DsfSession session);
	}

	private static final Map<String, DsfSession> xSessions = new ConcurrentHashMap<>();
	private static final List<SessionEndedListener> xEndedListeners = new CopyOnWriteArrayList<>();
	private static final AtomicInteger xNextId = new AtomicInteger();

	private final String sId;
	private final String sOwnerId;
	private final ExecutorService xExecutor;
	private final List<Object> xListeners = new CopyOnWriteArrayList<>();
	private final Map<Class<?>, Object> xServices = new ConcurrentHashMap<>();

	private DsfSession(String sOwner) {
		sId = Integer.toString(xNextId.getAndIncrement());
		sOwnerId = sOwner;
		xExecutor = Executors.newSingleThreadExecutor(xRunnable -> {
			Thread xThread = new Thread(xRunnable, "DSF session " + sId);
			xThread.setDaemon(true);
			return xThread;
		});
	}

	public static DsfSession getSession(String sessionId) {
		return sessionId == null ? null : xSessions.get(sessionId);
	}

	/**
	 * The session builds its own single-thread executor here, while CDT's startSession takes an
	 * executor from the caller.
	 */
	public static DsfSession startSession(String ownerId) {
		DsfSession xSession = new DsfSession(ownerId);
		xSessions.put(xSession.sId, xSession);
		return xSession;
	}

	/** Tells the ended-listeners, then unregisters the session and shuts its executor down. */
	public static void endSession(DsfSession session) {
		if (xSessions.get(session.sId) != session) {
			return;
		}
		for (SessionEndedListener xListener : xEndedListeners) {
			try {
				xListener.sessionEnded(session);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		xSessions.remove(session.sId);
		session.xExecutor.shutdown();
	}

	public static void addSessionEndedListener(SessionEndedListener listener) {
		xEndedListeners.add(listener);
	}

	public static void removeSessionEndedListener(SessionEndedListener listener) {
		xEndedListeners.remove(listener);
	}

	public String getId() {
		return sId;
	}

	public String getOwnerId() {
		return sOwnerId;
	}

	public ExecutorService getExecutor() {
		return xExecutor;
	}

	/** The filter is ignored (callers pass null). */
	public void addServiceEventListener(Object listener, Filter filter) {
		xListeners.add(listener);
	}

	public void removeServiceEventListener(Object listener) {
		xListeners.remove(listener);
	}

	/** Registers a service for DsfServicesTracker.getService(type). */
	public <V> void registerService(Class<V> type, V service) {
		// Services are kept one per exact class, a later registration replacing the earlier one;
		// CDT finds a session's services in the OSGi registry instead.
		xServices.put(type, service);
	}

	<V> V getRegisteredService(Class<V> type) {
		return type.cast(xServices.get(type));
	}

	/** On the executor, calls each listener's public @DsfServiceEventHandler methods that the event fits. */
	public void dispatchEvent(Object event) {
		xExecutor.execute(() -> {
			for (Object xListener : xListeners) {
				for (Method xMethod : xListener.getClass().getMethods()) {
					if (xMethod.isAnnotationPresent(DsfServiceEventHandler.class)
							&& xMethod.getParameterCount() == 1
							&& xMethod.getParameterTypes()[0].isInstance(event)) {
						try {
							xMethod.setAccessible(true);
							xMethod.invoke(xListener, event);
						} catch (ReflectiveOperationException | RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}
}
