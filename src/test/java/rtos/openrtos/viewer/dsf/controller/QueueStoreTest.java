/*
 * Loads the target's queues through StoreManager as after a stop and checks, in registry order,
 * their columns, the mapping from a waiting-list address to a queue's name, and the modified flag
 * across stops.
 */
package rtos.openrtos.viewer.dsf.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rtos.openrtos.viewer.dsf.TargetTestBase;
import rtos.openrtos.viewer.dsf.model.RTOSQueue;
import rtos.openrtos.viewer.dsf.views.StoreManager;

public class QueueStoreTest extends TargetTestBase {

	private static Object[] xLoadQueues() throws Exception {
		StoreManager.getDefault().setQueueStoreStale(context);
		StoreManager.getDefault().updateQueueStore(context);
		return StoreManager.getDefault().getQueueStore(context).getQueueArray();
	}

	/**
	 * Columns 0 to 6 are name, address, length, item size, messages waiting, tasks waiting to send
	 * and tasks waiting to receive; the unnamed list items take no column.
	 */
	private static String sColumns(Object xQueue) {
		String sColumns = "";
		for (int i = 0; i < 7; i++) {
			sColumns += ((RTOSQueue) xQueue).getColumnText(i) + "|";
		}
		return sColumns;
	}

	@Test
	public void testRegisteredQueuesAndNames() throws Exception {
		// The five empty registry slots are skipped
		Object[] xQueues = xLoadQueues();
		assertEquals(3, xQueues.length);
		assertEquals(String.format("RxQueue|0x%08x|8|1|0|0|1|", lEvaluate("&xRxQueue")), sColumns(xQueues[0]));
		// TxQueue is full, 4 of 4 items of 16 bytes, with one task waiting to send.
		assertEquals(String.format("TxQueue|0x%08x|4|16|4|1|0|", lEvaluate("&xTxQueue")), sColumns(xQueues[1]));
		assertEquals("CmdQueue", ((RTOSQueue) xQueues[2]).getColumnText(0));

		// A blocked task's event list address gives the queue's name
		QueueStore xStore = StoreManager.getDefault().getQueueStore(context);
		RTOSQueue xRxQueue = (RTOSQueue) xQueues[0];
		assertEquals(String.format("0x%08x", lEvaluate("&xRxQueue.xTasksWaitingToReceive")), xRxQueue.getRxQueueAddress());
		assertEquals("RxQueue", xStore.sGetNameFromQueueAddress(xRxQueue.getRxQueueAddress()));
		assertEquals("TxQueue", xStore.sGetNameFromQueueAddress(((RTOSQueue) xQueues[1]).getTxQueueAddress()));
		// An address matching no queue list comes back unchanged.
		assertEquals("0x00001234", xStore.sGetNameFromQueueAddress("0x00001234"));
	}

	@Test
	public void testFillChangeMarksQueueModified() throws Exception {
		xLoadQueues();
		// CmdQueue fills while IDLE runs, from the fourth tick on
		for (int i = 0; i < 4; i++) {
			xTarget.vResume();
		}
		Object[] xQueues = xLoadQueues();
		// RxQueue's raw memory is unchanged, so setMemberValues returns early with isModified
		// false.
		assertFalse(((RTOSQueue) xQueues[0]).isModified());
		assertTrue(((RTOSQueue) xQueues[2]).isModified());
	}
}
