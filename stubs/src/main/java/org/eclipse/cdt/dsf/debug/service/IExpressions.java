// Stands in for Eclipse CDT (only what the OpenRTOS viewer calls).
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;

/** Evaluates expressions of the debugged program. */
public interface IExpressions extends IFormattedValues {
	interface IExpressionDMContext extends IDMContext {
		String getExpression();
	}

	IExpressionDMContext createExpression(IDMContext ctx, String expression);

	FormattedValueDMContext getFormattedValueContext(IExpressionDMContext dmc, String formatId);

	void getFormattedExpressionValue(FormattedValueDMContext dmc, DataRequestMonitor<FormattedValueDMData> rm);
}
