/*
 * Starts one target per test class from the ELF file named by the openrtos.elf system property,
 * keeps it and its execution context in static fields for the subclasses, and terminates it after
 * the class.
 */
package rtos.openrtos.viewer.dsf;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import rtos.openrtos.cdt.standin.StandInTarget;
import rtos.openrtos.viewer.dsf.controller.DSFInterface;

/**
 * Runs the stand-in target (qemu-arm with gdb-multiarch) stopped at its first tick for a test class.
 */
public abstract class TargetTestBase {
	protected static StandInTarget xTarget;
	protected static IExecutionDMContext context;

	@BeforeClass
	public static void vStartTarget() throws Exception {
		xTarget = StandInTarget.start(System.getProperty("openrtos.elf"));
		context = xTarget.getExecutionContext();
	}

	@AfterClass
	public static void vStopTarget() {
		xTarget.vTerminate();
	}

	protected static long lEvaluate(String sExpression) {
		// Throws NumberFormatException when the expression can't be evaluated.
		return DSFInterface.getDefault().lEvaluateExpression(context, sExpression);
	}
}
