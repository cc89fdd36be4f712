package rtos.openrtos.viewer.dsf.controller;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;

import rtos.openrtos.viewer.dsf.model.RTOSTimer;

/**
 * Store for all software timers in the kernel's active timer lists.
 */
public class TimerStore {
	/**The kernel's active timer lists*/
	private static final String[] sTimerLists = { "${timers.c}xActiveTimerList1", "${timers.c}xActiveTimerList2" };

	/**The timers by address, in list order*/
	private volatile Map<Long, RTOSTimer> xTimers = new LinkedHashMap<Long, RTOSTimer>();
	/**Pointer to a prototype object*/
	private RTOSTimer xMasterTimer = null;
	/**Holds the indexes of invalid/corrupted data*/
	List<Integer> InvalidTimerIndexes = new LinkedList<Integer>();

	/**The debug execution context*/
	private IExecutionDMContext context;

	public TimerStore(IExecutionDMContext context){
		this.context = context;
	}

	/**
	 * Computes the timer table at suspend of debug session.
	 */
	public void vHandleSuspendEvent(){
		if(xMasterTimer == null){
			xMasterTimer = new RTOSTimer(context, 0L, null);
			xMasterTimer.prvObtainStructure(context, InvalidTimerIndexes);
		}

		// Keep the known timers, add the new ones; the vanished ones are dropped
		Map<Long, RTOSTimer> xNewTimers = new LinkedHashMap<Long, RTOSTimer>();
		for(String sList : sTimerLists){
			try {
				for(Long lTimer : DSFInterface.getDefault().xGetListOwners(context, sList)){
					RTOSTimer xTimer = xTimers.get(lTimer);
					if(xTimer == null){
						xTimer = new RTOSTimer(context, lTimer, xMasterTimer);
					}
					xTimer.setMemberValues(DSFInterface.getDefault().sGetMemory(context, lTimer, (int)xMasterTimer.getSize()));
					xNewTimers.put(lTimer, xTimer);
				}
			}
			catch(NumberFormatException e){
				System.err.println("vHandleSuspendEvent: can't read " + sList);
			}
			catch(ExecutionException e){
				System.err.println("vHandleSuspendEvent ExecutionException: " + e.getMessage());
			}
		}
		xTimers = xNewTimers;
	}

	public Object[] getTimerArray(){
		return xTimers.values().toArray();
	}
}
