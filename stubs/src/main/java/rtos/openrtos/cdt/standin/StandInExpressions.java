// The stand-in's own start of a debug session (it stands in for CDT's DSF-GDB expressions service).
package rtos.openrtos.cdt.standin;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Evaluates expressions with -data-evaluate-expression. The answer completes
 * the request monitor from GDB's reader thread, which never waits on the
 * session executor.
 */
final class StandInExpressions implements IExpressions {
	static final String sPLUGIN_ID = "rtos.openrtos.cdt.standin";

	private final GdbConnection xGdb;

	StandInExpressions(GdbConnection xConnection) {
		xGdb = xConnection;
	}

	@Override
	public IExpressionDMContext createExpression(IDMContext ctx, String expression) {
		return new IExpressionDMContext() {
			@Override
			public String getExpression() {
				return expression;
			}

			@Override
			public String getSessionId() {
				return ctx.getSessionId();
			}

			@Override
			public IDMContext[] getParents() {
				return new IDMContext[] { ctx };
			}

			@Override
			public <T> T getAdapter(Class<T> adapter) {
				// Gives null for every adapter in this stub, unlike CDT's expression contexts,
				// which look up adapters registered with the session.
				return null;
			}
		};
	}

	@Override
	public FormattedValueDMContext getFormattedValueContext(IExpressionDMContext dmc, String formatId) {
		return new FormattedValueDMContext(dmc, formatId);
	}

	@Override
	public void getFormattedExpressionValue(FormattedValueDMContext dmc, DataRequestMonitor<FormattedValueDMData> rm) {
		// The format id in dmc is ignored here, so GDB's natural format always comes back, unlike
		// CDT's MIExpressions, which evaluates in the requested format.
		String sExpression = ((IExpressionDMContext) dmc.getParents()[0]).getExpression();
		xGdb.xSend("-data-evaluate-expression " + GdbConnection.sQuote(sExpression)).whenComplete((sAnswer, xError) -> {
			if (xError != null || sAnswer.startsWith("^error")) {
				String sMessage = xError != null ? xError.getMessage() : GdbConnection.sField(sAnswer, "msg");
				rm.setStatus(new Status(IStatus.ERROR, sPLUGIN_ID, sMessage));
			} else {
				rm.setData(new FormattedValueDMData(GdbConnection.sField(sAnswer, "value")));
			}
			rm.done();
		});
	}
}
