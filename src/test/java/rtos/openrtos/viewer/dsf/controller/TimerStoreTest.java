/*
 * Refreshes the shared timer store for the test target's context, then checks that it holds two
 * timers whose five column texts each match an expected row.
 */
package rtos.openrtos.viewer.dsf.controller;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import rtos.openrtos.viewer.dsf.TargetTestBase;
import rtos.openrtos.viewer.dsf.model.RTOSTimer;
import rtos.openrtos.viewer.dsf.views.StoreManager;

public class TimerStoreTest extends TargetTestBase {

	@Test
	public void testActiveTimers() throws Exception {
		StoreManager.getDefault().updateTimerStore(context);
		Object[] xTimers = StoreManager.getDefault().getTimerStore(context).getTimerArray();
		assertEquals(2, xTimers.length);
		// Callback columns come from lEvaluate on the firmware's function names, written as eight
		// hex digits, so they follow wherever the firmware is linked.
		String[][] sExpected = {
			{ "LedTimer", "500", "Yes", String.format("0x%08x", lEvaluate("(long)prvLedTimerCallback")), "0x00000001" },
			{ "Watchdog", "2000", "No", String.format("0x%08x", lEvaluate("(long)prvWatchdogCallback")), "0x00000002" } };
		for (int i = 0; i < 2; i++) {
			for (int iColumn = 0; iColumn < 5; iColumn++) {
				// Rows are compared by position, so a change in store order fails the test.
				assertEquals(sExpected[i][iColumn], ((RTOSTimer) xTimers[i]).getColumnText(iColumn));
			}
		}
	}
}
