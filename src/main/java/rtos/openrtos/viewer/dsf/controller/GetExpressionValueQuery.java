package rtos.openrtos.viewer.dsf.controller;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IExpressions.IExpressionDMContext;
import org.eclipse.cdt.dsf.debug.service.IFormattedValues;
import org.eclipse.cdt.dsf.debug.service.IFormattedValues.FormattedValueDMContext;
import org.eclipse.cdt.dsf.debug.service.IFormattedValues.FormattedValueDMData;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.internal.ui.DsfUIPlugin;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * Query class to evaluate an expression (a global variable)
 * given as string. 
 */
public class GetExpressionValueQuery extends Query<FormattedValueDMData> {
    /**
     * The execution context in which the expression is evaluated.
     */
    private final IExecutionDMContext context;

    /**
     * The expression to evaluate
     */
    private final String expression;
    
    private DsfServicesTracker dsfServicesTracker;

    /**
     * Constructor.
     * 
     * @param context The execution context in which to evaluate the expression.
     * @param expression The expression to evaluate.
     * @param dsfServicesTracker service tracker.
     */
    public GetExpressionValueQuery(IExecutionDMContext context, String expression,
    							   DsfServicesTracker dsfServicesTracker) {
        this.context = context;
        this.expression = expression;
        this.dsfServicesTracker = dsfServicesTracker;
    }

    /**
     * This runs on the session executor, which is the thread where service lookup through the
     * tracker takes place.
     */
    @Override
    protected void execute(final DataRequestMonitor<FormattedValueDMData> rm) {
    	
        final DsfSession session = DsfSession.getSession(context.getSessionId());
        IExpressions expressions = dsfServicesTracker.getService(IExpressions.class);
        
        if (expressions != null) {
            // Let the debugger create it's DMC implementation
            IExpressionDMContext expressionDMC = expressions.createExpression(context, expression);
            FormattedValueDMContext formattedValueContext = expressions.getFormattedValueContext(expressionDMC, IFormattedValues.NATURAL_FORMAT);

            expressions.getFormattedExpressionValue(formattedValueContext,
            		
                new DataRequestMonitor<FormattedValueDMData>(session.getExecutor(), rm) {

                    @SuppressWarnings("synthetic-access")
                    @Override
                    protected void handleSuccess() {
                        // Save the value in the query
                        rm.setData(getData());
                        rm.done();
                    }

                    // The failure status is not copied to rm, so the query completes with no data
                    // and the caller gets null rather than an exception.
                    @SuppressWarnings("synthetic-access")
                    @Override
                    protected void handleFailure() {
                    	// leave the data unset
                        rm.done();
                    }
                });    
    	
            // rm.done() is called by the request monitor above
        } else {
        	// This error status makes query.get() throw, which sEvaluateExpression turns into
        	// null.
        	rm.setStatus(DsfUIPlugin.newErrorStatus(10004, "No expression service", null));
        	rm.done();
        }
    }

}
