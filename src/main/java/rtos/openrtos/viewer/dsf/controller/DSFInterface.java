package rtos.openrtos.viewer.dsf.controller;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.dsf.debug.service.IFormattedValues.FormattedValueDMData;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IMemoryBlockExtension;
import org.eclipse.debug.core.model.IMemoryBlockRetrieval;
import org.eclipse.debug.core.model.IMemoryBlockRetrievalExtension;
import org.eclipse.debug.core.model.MemoryByte;

import rtos.openrtos.viewer.dsf.Activator;

/**
 * Simple class to make DSF debug better usable in GUI code
 */
public class DSFInterface {

	private static DSFInterface xDSFInterface = null;
	/**
	 * Create a new Instance of the DSFInterface if none exists already (Singleton)
	 * @return the single instance
	 */
	static public DSFInterface getDefault(){
		if(xDSFInterface == null){
			xDSFInterface = new DSFInterface();
		}
		
		return xDSFInterface;
	}
	
	
	/**
	 * Evaluates a string argument as integer
	 * 
	 * @param context
	 * @param expression
	 * 		This string might be prefixed, e.g. with "(int)"
	 * @return
	 * 		the evaluation result as integer in case of success.
	 * @throws NumberFormatException
	 * 		in case of failure.
	 * @throws ExecutionException 
	 */
	public int iEvaluateExpression(IExecutionDMContext context, String expression) throws ExecutionException {
		// An ExecutionException from the evaluation leaves sResult as initialised here, so
		// Integer.decode below fails with NumberFormatException instead of passing the
		// ExecutionException on.
		String sResult = new String();
		int iValue = 0;
		
		try {
			sResult = sEvaluateExpression(context, expression);
			if (sResult != null) {
				// Only the first token of the result holds the value
				sResult = sResult.split(" ")[0];
			}
		} catch (ExecutionException e) {
			System.err.println("iEvaluateExpression: " + e.getMessage());
		}		
		if(sResult == null){
			throw new NumberFormatException();
		}else{
			// Integer.decode accepts "0x" hex and decimal. A value above Integer.MAX_VALUE, such
			// as "0x80000000", throws NumberFormatException, so target addresses go through
			// lEvaluateExpression instead.
			iValue = Integer.decode(sResult);
		}
		return iValue;
	}
	
	
	/**
	 * Evaluates a string argument as long
	 * 
	 * @param context
	 * @param expression
	 * 		This string might be prefixed, e.g. with "(int)"
	 * @return
	 * 		the evaluation result as long in case of success.
	 * @throws NumberFormatException
	 * 		in case of failure.
	 */
	public long lEvaluateExpression(IExecutionDMContext context, String expression) throws NumberFormatException {
		// An ExecutionException leaves sResult as initialised here, so Long.decode fails and every
		// evaluation error reaches the caller as NumberFormatException.
		String sResult = new String();
		long lValue = 0;
		
		try {
			sResult = sEvaluateExpression(context, expression);
			if (sResult != null) {
				// Only the first token of the result holds the value
				sResult = sResult.split(" ")[0];
			}
		} catch (ExecutionException e) {
			System.err.println("lEvaluateExpression: " + e.getMessage());
		}		
		if(sResult == null){
			throw new NumberFormatException();
		}else{
			lValue = Long.decode(sResult);
		}
		return lValue;
	}
	
	/**
	 * Evaluates a string argument
	 * 
	 * @param context
	 * @param expression
	 * 		This string might be prefixed, e.g. with "(int)"
	 * @return
	 * 		the evaluation result as string in case of success,
	 * 		null in case of failure.
	 * @throws ExecutionException 
	 */
	public String sEvaluateExpression(IExecutionDMContext context, String expression) throws ExecutionException {
		if(context == null){
			// No debug context available
			return null;
		}
		String formattedValue;
        String sessionId = context.getSessionId();
        // The tracker belongs to this call; the finally block disposes of it on every path,
        // including the early returns.
        DsfServicesTracker dsfServicesTracker = new DsfServicesTracker(Activator.getBundleContext(), sessionId);
        try {

            DsfSession session = DsfSession.getSession(sessionId);
            if (session == null) {
            	// The session has ended
            	return null;
            }

            // TI debugger: "${scope}" becomes "'scope'::"
            // other debuggers: "${...}" is removed
            String queryString;
            
            // Example: "${tasks.c}xDelayedTaskList1" becomes "'tasks.c'::xDelayedTaskList1" for
            // the TI debugger and "xDelayedTaskList1" for any other debugger.
            if (session.getOwnerId().startsWith("com.ti.ccstudio.debug")) {
            	queryString =  expression.replaceAll("(\\$\\{)(.*?)(\\})", "'$2'::");
            }
            else {
            	queryString = expression.replaceAll("\\$\\{.*?\\}", "");
            }

            // evaluate the expression on the session executor
            GetExpressionValueQuery query = new GetExpressionValueQuery(
            		context,
            		queryString,
            		dsfServicesTracker );
            // The query runs on the session executor, and query.get() below blocks the calling
            // thread until it completes. So this method must not be called on that executor
            // thread.
            session.getExecutor().execute(query);

            try {
                FormattedValueDMData data = query.get();
                if (data != null) {
                    formattedValue = data.getFormattedValue();
                } else
                    return null;
            } catch (Exception e) {
                // Cancellation, interruption and a failed query all map to null, which callers
                // treat as "no value".
                return null;
            }
        } finally {
            dsfServicesTracker.dispose();
        }
        
        return formattedValue;
	}

	
	/**
	 * Gets a hexadecimal string of memory value in byte wise hex format
	 * @param context			the dsf context
	 * @param lAddress			memory address retrieve from
	 * @param iLength			length of retrieve value in bytes
	 * @return					block of memory in hex format as a string
	 * @throws ExecutionException
	 */
	public String sGetMemory(IExecutionDMContext context, long lAddress, int iLength) throws ExecutionException {
		// The adapter is cast to IMemoryBlockRetrievalExtension without a check, so the context
		// must supply the extended retrieval.
		IMemoryBlockRetrieval retrieval = context.getAdapter(IMemoryBlockRetrieval.class);
		MemoryByte[] bytes = null;
		try {
			IMemoryBlockExtension block =
					((IMemoryBlockRetrievalExtension) retrieval).getExtendedMemoryBlock(
					Long.toString(lAddress), context);
			bytes = block.getBytesFromAddress(block.getBigBaseAddress(), iLength);
		} catch (DebugException e1) {
			e1.printStackTrace();
			throw new ExecutionException(e1.getMessage(), e1);
		}
		String sResult = new String();  

		if (bytes == null){
			return sResult;
		}
		
		// four bytes per comma separated hex word
		for (int n=0; n<bytes.length ; n+=4) {
			sResult += String.format("0x%02x%02x%02x%02x,", bytes[n].getValue(), bytes[n+1].getValue(), bytes[n+2].getValue(), bytes[n+3].getValue());
		}

		// remove last comma
		if(bytes.length > 0){
			sResult = sResult.substring(0, sResult.length()-1);
		}

		return sResult;
	}

	/**
	 * Gets the owners of the items of a kernel list (xList), in list order
	 * @param context			the dsf context
	 * @param sList				expression of the list, e.g. "${tasks.c}xDelayedTaskList1"
	 * @return					the addresses the items' pvOwner point at
	 * @throws NumberFormatException
	 * 		in case the list can't be read.
	 */
	public List<Long> xGetListOwners(IExecutionDMContext context, String sList) throws NumberFormatException {
		List<Long> xOwners = new LinkedList<Long>();
		// Every step is a separate debugger evaluation, and any failure aborts the whole walk with
		// NumberFormatException.
		long lItems = lEvaluateExpression(context, "(" + sList + ").uxNumberOfItems");
		long lItem = lEvaluateExpression(context, "(" + sList + ").xListEnd.pxNext");

		// The walk starts at xListEnd.pxNext and follows pxNext exactly uxNumberOfItems times, so
		// the list end marker itself is never reported.
		for (int i = 0; i < lItems; i++) {
			xOwners.add(lEvaluateExpression(context, "((xListItem*)" + lItem + ")->pvOwner"));
			lItem = lEvaluateExpression(context, "((xListItem*)" + lItem + ")->pxNext");
		}
		return xOwners;
	}

}
