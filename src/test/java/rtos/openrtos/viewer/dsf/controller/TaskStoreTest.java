/*
 * Checks the task store over several stops of the running target, reading each value as TCB column
 * text. The tasks are reloaded through StoreManager after every change and kept by name with the
 * running task's leading '>' removed. The single test resumes the target by one tick to check
 * run-time shares and the modified flag, then toggles stack checking on and off, so its steps
 * depend on their order.
 */
package rtos.openrtos.viewer.dsf.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import rtos.openrtos.viewer.dsf.TargetTestBase;
import rtos.openrtos.viewer.dsf.model.TCB;
import rtos.openrtos.viewer.dsf.views.StoreManager;

public class TaskStoreTest extends TargetTestBase {
	// The Task Table's columns
	private static final int NAME = 0, PRIORITY = 1, STATE = 4, EVENT = 5, FREE_STACK = 6, RUNTIME = 7, DELTA = 8;

	// Reloads the task store as the Task Table does after a stop
	private static Map<String, TCB> xLoadTasks() throws Exception {
		StoreManager.getDefault().setTaskStoreStale(context);
		StoreManager.getDefault().updateTaskStore(context);
		Map<String, TCB> xTasks = new HashMap<String, TCB>();
		for (Object xTask : StoreManager.getDefault().getTaskStore(context).getTCBArray()) {
			xTasks.put(((TCB) xTask).getColumnText(NAME).replace(">", ""), (TCB) xTask);
		}
		return xTasks;
	}

	@Test
	public void testTasksAfterStopsAndStackChecking() throws Exception {
		Map<String, TCB> xTasks = xLoadTasks();
		// Seven tasks, from the ready lists of every priority and the delayed, pending-ready,
		// suspended and termination lists.
		assertEquals(7, xTasks.size());
		// The first store read finds the byte order by comparing pxCurrentTCB with the word at its
		// address.
		assertFalse(StoreManager.getDefault().isBigEndian(context));

		TCB xControl = xTasks.get("Control");
		assertEquals(">Control", xControl.getColumnText(NAME));
		assertEquals("1/2", xControl.getColumnText(PRIORITY));
		assertEquals("Running", xControl.getColumnText(STATE));
		assertEquals("Ready", xTasks.get("IDLE").getColumnText(STATE));
		assertEquals("0/0", xTasks.get("IDLE").getColumnText(PRIORITY));
		// Delayed with a time-out on a queue, without one, and no event at all
		assertEquals("Blocked", xTasks.get("UartRx").getColumnText(STATE));
		assertEquals("RxQueue", xTasks.get("UartRx").getColumnText(EVENT));
		// Logger sits in the suspended list but is blocked on a queue, so its state shows Blocked.
		assertEquals("Blocked", xTasks.get("Logger").getColumnText(STATE));
		assertEquals("TxQueue", xTasks.get("Logger").getColumnText(EVENT));
		assertEquals("Blocked", xTasks.get("Sensor").getColumnText(STATE));
		// A zero event value is shown as plain hex instead of a queue name.
		assertEquals("0x00000000", xTasks.get("Sensor").getColumnText(EVENT));
		assertEquals("Suspended", xTasks.get("Comms").getColumnText(STATE));
		assertEquals("Deleted", xTasks.get("Cleanup").getColumnText(STATE));
		// No run time yet, no previous stop
		assertEquals("Unknown", xControl.getColumnText(RUNTIME));
		assertEquals("--", xControl.getColumnText(DELTA));
		assertEquals("Off", xControl.getColumnText(FREE_STACK));

		// One tick later the running task has had all the run time
		xTarget.vResume();
		xTasks = xLoadTasks();
		xControl = xTasks.get("Control");
		// Control's TCB memory changed over the tick; the suspended Comms task's did not.
		assertTrue(xControl.isModified());
		assertFalse(xTasks.get("Comms").isModified());
		assertEquals(String.format("%f%%", 100.0), xControl.getColumnText(RUNTIME));
		assertEquals(String.format("%f%%", 100.0), xControl.getColumnText(DELTA));
		assertEquals("--", xTasks.get("IDLE").getColumnText(DELTA));

		// Stack checking counts the untouched fill bytes of the 512 byte stack
		StoreManager.getDefault().toggleStackChecking(context);
		xTasks = xLoadTasks();
		// Counts the 0xa5 fill bytes from the stack start up to the first other byte.
		int iFree = Integer.parseInt(xTasks.get("Control").getColumnText(FREE_STACK));
		assertTrue(iFree > 0 && iFree < 512);
		StoreManager.getDefault().toggleStackChecking(context);
		assertEquals("Off", xLoadTasks().get("Control").getColumnText(FREE_STACK));
	}
}
