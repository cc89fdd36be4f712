// The stand-in's own start of a debug session: qemu-arm runs the firmware, gdb-multiarch debugs it,
// a DSF session of the CDT stand-in carries the context, the expressions service and the events.
package rtos.openrtos.cdt.standin;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrievalExtension;
import org.eclipse.debug.core.model.MemoryByte;

/** A firmware ELF under qemu-arm and GDB, stopping at each tick (xTaskIncrementTick). */
public final class StandInTarget {
	private static final long lSTOP_TIMEOUT_MS = 30000;

	private final Process xQemu;
	private GdbConnection xGdb;
	private DsfSession xSession;
	private IRunControl.IExecutionDMContext xExecContext;
	private final Thread xShutdownHook;
	private boolean bTerminated;

	private StandInTarget(Process xQemuProcess) {
		xQemu = xQemuProcess;
		xShutdownHook = new Thread(this::prvDestroyProcesses);
		Runtime.getRuntime().addShutdownHook(xShutdownHook);
	}

	/** Starts qemu and GDB on the ELF; returns with the target stopped at the first tick. */
	public static StandInTarget start(String sElfPath) throws IOException {
		File xElf = new File(sElfPath);
		if (!xElf.isFile()) {
			throw new IOException("no such ELF file: " + sElfPath);
		}
		int iPort;
		try (ServerSocket xSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			iPort = xSocket.getLocalPort();
		}
		Process xQemu = new ProcessBuilder("qemu-arm", "-g", Integer.toString(iPort), xElf.getAbsolutePath())
				.redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		StandInTarget xTarget = new StandInTarget(xQemu);
		try {
			xTarget.prvConnect(xElf.getAbsolutePath(), iPort);
		} catch (IOException | RuntimeException e) {
			xTarget.vTerminate();
			throw e;
		}
		return xTarget;
	}

	private void prvConnect(String sElf, int iPort) throws IOException {
		xGdb = new GdbConnection();
		xGdb.sCommand("-file-exec-and-symbols " + GdbConnection.sQuote(sElf));
		// GDB retries a refused connection by itself until qemu listens (tcp auto-retry)
		xGdb.sCommand("-target-select remote 127.0.0.1:" + iPort);
		xGdb.sCommand("-break-insert xTaskIncrementTick");
		prvContinue();

		xSession = DsfSession.startSession("org.eclipse.cdt.dsf.gdb");
		xSession.registerService(IExpressions.class, new StandInExpressions(xGdb));
		xExecContext = new ExecutionContext(xSession.getId(), xGdb);
	}

	private void prvContinue() throws IOException {
		xGdb.sCommand("-exec-continue");
		String sStopped = xGdb.sWaitStopped(lSTOP_TIMEOUT_MS);
		if (sStopped.contains("reason=\"exited")) {
			throw new IOException("the firmware has exited: " + sStopped);
		}
	}

	public DsfSession getSession() {
		return xSession;
	}

	public IRunControl.IExecutionDMContext getExecutionContext() {
		return xExecContext;
	}

	/** Runs to the next tick between a resumed and a suspended event (not to be called on the executor). */
	public void vResume() throws IOException {
		prvDispatch((IRunControl.IResumedDMEvent) () -> xExecContext);
		prvContinue();
		prvDispatch((IRunControl.ISuspendedDMEvent) () -> xExecContext);
	}

	private void prvDispatch(Object xEvent) throws IOException {
		xSession.dispatchEvent(xEvent);
		try {
			// the executor runs one task at a time, in order
			xSession.getExecutor().submit(() -> { }).get(lSTOP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			throw new IOException("event not delivered", e);
		}
	}

	/** Ends GDB, qemu and the session; safe to call twice. */
	public synchronized void vTerminate() {
		if (bTerminated) {
			return;
		}
		bTerminated = true;
		if (xSession != null) {
			DsfSession.endSession(xSession);
		}
		if (xGdb != null) {
			xGdb.xSend("-gdb-exit");
			prvWaitFor(xGdb.getProcess());
		}
		prvDestroyProcesses();
		try {
			Runtime.getRuntime().removeShutdownHook(xShutdownHook);
		} catch (IllegalStateException e) {
			// the JVM is shutting down
		}
	}

	private void prvDestroyProcesses() {
		if (xGdb != null) {
			xGdb.getProcess().destroyForcibly();
		}
		xQemu.destroyForcibly();
		prvWaitFor(xQemu);
	}

	private static void prvWaitFor(Process xProcess) {
		try {
			xProcess.waitFor(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// destroyed anyway
		}
	}

	/** The one thread of the firmware; adapts to memory retrieval. */
	private static final class ExecutionContext implements IRunControl.IExecutionDMContext {
		private final String sSessionId;
		private final Object xRetrieval;
		// GDB's connection: the root of the session's contexts
		private final ICommandControlDMContext xParent = new ICommandControlDMContext() {
			@Override
			public String getSessionId() {
				return sSessionId;
			}

			@Override
			public IDMContext[] getParents() {
				return new IDMContext[0];
			}

			@Override
			public <T> T getAdapter(Class<T> adapter) {
				return null;
			}
		};

		ExecutionContext(String sId, GdbConnection xGdb) {
			sSessionId = sId;
			xRetrieval = prvProxy(IMemoryBlockRetrievalExtension.class, (xMethod, xArgs) -> {
				if (!xMethod.equals("getExtendedMemoryBlock")) {
					return null;
				}
				BigInteger xBase = new BigInteger((String) xArgs[0]);
				return prvProxy(IMemoryBlockExtension.class, (xBlockMethod, xBlockArgs) -> switch (xBlockMethod) {
					case "getBigBaseAddress" -> xBase;
					case "getBytesFromAddress" -> prvReadMemory(xGdb, (BigInteger) xBlockArgs[0], (Long) xBlockArgs[1]);
					default -> null;
				});
			});
		}

		@Override
		public String getSessionId() {
			return sSessionId;
		}

		@Override
		public IDMContext[] getParents() {
			return new IDMContext[] { xParent };
		}

		@Override
		public <T> T getAdapter(Class<T> adapter) {
			return adapter.isInstance(xRetrieval) ? adapter.cast(xRetrieval) : null;
		}
	}

	/** A proxy method's result by name; null: not offered. */
	private interface Answer {
		Object xAnswer(String sMethod, Object[] xArgs) throws DebugException;
	}

	private static Object prvProxy(Class<?> xType, Answer xAnswer) {
		return Proxy.newProxyInstance(StandInTarget.class.getClassLoader(), new Class<?>[] { xType }, (xProxy, xMethod, xArgs) -> {
			Object xResult = switch (xMethod.getName()) {
				case "equals" -> xProxy == xArgs[0];
				case "hashCode" -> System.identityHashCode(xProxy);
				default -> xAnswer.xAnswer(xMethod.getName(), xArgs);
			};
			if (xResult == null) {
				throw new UnsupportedOperationException(xMethod.getName());
			}
			return xResult;
		});
	}

	private static MemoryByte[] prvReadMemory(GdbConnection xGdb, BigInteger xAddress, long lUnits) throws DebugException {
		String sContents = null;
		String sError = "memory only partly readable";
		try {
			sContents = GdbConnection.sField(xGdb.sCommand("-data-read-memory-bytes " + xAddress + " " + lUnits), "contents");
		} catch (IOException e) {
			sError = e.getMessage();
		}
		if (sContents == null || sContents.length() != 2 * lUnits) {
			throw new DebugException(new Status(IStatus.ERROR, StandInExpressions.sPLUGIN_ID, sError));
		}
		MemoryByte[] xBytes = new MemoryByte[(int) lUnits];
		for (int i = 0; i < xBytes.length; i++) {
			xBytes[i] = new MemoryByte((byte) Integer.parseInt(sContents.substring(2 * i, 2 * i + 2), 16));
		}
		return xBytes;
	}
}
