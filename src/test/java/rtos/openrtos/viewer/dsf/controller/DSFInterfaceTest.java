package rtos.openrtos.viewer.dsf.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import rtos.openrtos.viewer.dsf.TargetTestBase;

public class DSFInterfaceTest extends TargetTestBase {

	@Test
	public void testPlainAndScopedExpressions() throws Exception {
		DSFInterface xDSF = DSFInterface.getDefault();
		// The first member of the TCB sits at the TCB's address
		long lCurrentTCB = lEvaluate("pxCurrentTCB");
		assertNotEquals(0, lCurrentTCB);
		assertEquals(lCurrentTCB, lEvaluate("&(pxCurrentTCB->pxTopOfStack)"));
		// Expects uxPriority 44 bytes past the TCB start and a TCB 84 bytes long; both follow from
		// how the ELF was built.
		assertEquals(lCurrentTCB + 44, lEvaluate("&(pxCurrentTCB->uxPriority)"));
		assertEquals(84, xDSF.iEvaluateExpression(context, "sizeof(*pxCurrentTCB)"));
		// The scope prefix is removed for GDB
		assertEquals(lEvaluate("&xDelayedTaskList1"), lEvaluate("&${tasks.c}xDelayedTaskList1"));
	}

	/**
	 * A member GDB cannot find surfaces here as NumberFormatException, while an unknown symbol
	 * gives null from sEvaluateExpression.
	 */
	@Test(expected = NumberFormatException.class)
	public void testMissingMemberThrows() {
		lEvaluate("&(pxCurrentTCB->xNoSuchMember)");
	}

	@Test
	public void testUnknownSymbolGivesNull() throws Exception {
		assertNull(DSFInterface.getDefault().sEvaluateExpression(context, "xNoSuchSymbol"));
	}

	@Test
	public void testMemoryAsWords() throws Exception {
		DSFInterface xDSF = DSFInterface.getDefault();
		// A fresh stack holds the fill bytes
		assertEquals("0xa5a5a5a5,0xa5a5a5a5", xDSF.sGetMemory(context, lEvaluate("pxCurrentTCB->pxStack"), 8));
		// The target is little-endian: the word holds the pointer's bytes lowest first
		String sWord = xDSF.sGetMemory(context, lEvaluate("&pxCurrentTCB"), 4);
		long lCurrentTCB = lEvaluate("pxCurrentTCB");
		// The top byte is not masked, so the address must fit in 32 bits. For pxCurrentTCB
		// 0x20001234 the word reads 0x34120020.
		assertEquals(String.format("0x%02x%02x%02x%02x", lCurrentTCB & 0xff, (lCurrentTCB >> 8) & 0xff,
				(lCurrentTCB >> 16) & 0xff, lCurrentTCB >> 24), sWord);
	}
}
