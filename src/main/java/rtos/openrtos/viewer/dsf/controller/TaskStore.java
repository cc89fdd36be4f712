package rtos.openrtos.viewer.dsf.controller;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;

import rtos.openrtos.viewer.dsf.model.TCB;
import rtos.openrtos.viewer.dsf.views.StoreManager;

/**
 * Store for all tasks of the target, found in the kernel's task lists.
 *
 * On each stop it walks the lists, reads each task's TCB from the target
 * memory and keeps one TCB object per task across stops.
 */
public class TaskStore {
	/**The kernel's task lists besides the ready lists, with the state of the tasks they hold*/
	private static final String[][] sTaskLists = {
		{ "${tasks.c}xDelayedTaskList1", "Blocked" },
		{ "${tasks.c}xDelayedTaskList2", "Blocked" },
		{ "${tasks.c}xPendingReadyList", "Ready" },
		{ "${tasks.c}xSuspendedTaskList", "Suspended" },
		{ "${tasks.c}xTasksWaitingTermination", "Deleted" } };

	/**The tasks by TCB address, in list order*/
	private volatile Map<Long, TCB> xTasks = new LinkedHashMap<Long, TCB>();
	/**The state of the tasks in each list, by list address*/
	private volatile Map<Long, String> xListStates = new Hashtable<Long, String>();
	/**Pointer to a prototype object*/
	private TCB xMasterTCB = null;
	/**Holds the indexes of invalid/corrupted data*/
	List<Integer> InvalidTCBIndexes = new LinkedList<Integer>();

	private boolean bStackCheckingOn = false;
	private boolean bByteOrderFound = false;
	private long lTotalRuntimeCount = 0;
	private long lOriginalTotalRuntimeCount = 0;

	/**The debug execution context*/
	private IExecutionDMContext context;

	public TaskStore(IExecutionDMContext context){
		this.context = context;
	}

	/**
	 * Every store asks for it before its first read of the target,
	 * so the byte order is found here once the kernel runs.
	 *
	 * @return	the address of the running task's TCB, 0 until the kernel runs
	 */
	public long getCurrentTCB(){
		long lCurrentTCB = 0;
		try {
			lCurrentTCB = DSFInterface.getDefault().lEvaluateExpression(context, "pxCurrentTCB");
		}
		catch(NumberFormatException e){
			return 0;
		}
		if(!bByteOrderFound && lCurrentTCB != 0){
			prvFindByteOrder(lCurrentTCB);
		}
		return lCurrentTCB;
	}

	/**
	 * Computes the task table at suspend of debug session.
	 */
	public void vHandleSuspendEvent(){
		// The event objects are shown by queue name: have the queues read once
		QueueStore xQueueStore = StoreManager.getDefault().getQueueStore(context);
		if(xQueueStore.getQueueArray().length == 0){
			xQueueStore.vHandleSuspendEvent();
		}

		if(xMasterTCB == null){
			xMasterTCB = new TCB(context, 0L, false, null);
			xMasterTCB.prvObtainStructure(context, InvalidTCBIndexes);
		}

		lOriginalTotalRuntimeCount = lTotalRuntimeCount;
		try {
			lTotalRuntimeCount = DSFInterface.getDefault().lEvaluateExpression(context, "${tasks.c}ulTotalRunTime");
		}
		catch(NumberFormatException e){
			lTotalRuntimeCount = 0;
		}

		// Find every task in the ready list of each priority and in the other lists
		Map<Long, String> xStates = new Hashtable<Long, String>();
		List<Long> xFound = new LinkedList<Long>();
		try {
			int iPriorities = DSFInterface.getDefault().iEvaluateExpression(context,
					"sizeof(${tasks.c}pxReadyTasksLists)/sizeof(${tasks.c}pxReadyTasksLists[0])");
			for(int i = 0; i < iPriorities; i++){
				prvReadList("${tasks.c}pxReadyTasksLists[" + i + "]", "Ready", xStates, xFound);
			}
		}
		catch(NumberFormatException | ExecutionException e){
			System.err.println("vHandleSuspendEvent: no ready lists: " + e.getMessage());
		}
		for(String[] sList : sTaskLists){
			prvReadList(sList[0], sList[1], xStates, xFound);
		}

		// Keep the known tasks, add the new ones; the vanished ones are dropped
		Map<Long, TCB> xNewTasks = new LinkedHashMap<Long, TCB>();
		long lCurrentTCB = getCurrentTCB();
		for(Long lTask : xFound){
			TCB xTask = xTasks.get(lTask);
			if(xTask == null){
				xTask = new TCB(context, lTask, bStackCheckingOn, xMasterTCB);
			}
			try {
				xTask.setMemberValues(DSFInterface.getDefault().sGetMemory(context, lTask, (int)xMasterTCB.getSize()), lCurrentTCB);
				xNewTasks.put(lTask, xTask);
			}
			catch(ExecutionException e){
				System.err.println("vHandleSuspendEvent ExecutionException: " + e.getMessage());
			}
		}
		xListStates = xStates;
		xTasks = xNewTasks;
	}

	/*Records the list's state and the tasks it holds; a list the target lacks is skipped*/
	private void prvReadList(String sList, String sState, Map<Long, String> xStates, List<Long> xFound){
		try {
			xStates.put(DSFInterface.getDefault().lEvaluateExpression(context, "&(" + sList + ")"), sState);
			xFound.addAll(DSFInterface.getDefault().xGetListOwners(context, sList));
		}
		catch(NumberFormatException e){
			System.err.println("prvReadList: can't read " + sList);
		}
	}

	/*Compares pxCurrentTCB's value with the bytes at its address and records the byte order*/
	private void prvFindByteOrder(long lCurrentTCB){
		try {
			long lAddress = DSFInterface.getDefault().lEvaluateExpression(context, "&pxCurrentTCB");
			String sWord = DSFInterface.getDefault().sGetMemory(context, lAddress, 4);
			StoreManager.getDefault().setBigEndian(context, Long.decode(sWord) == lCurrentTCB);
			bByteOrderFound = true;
		}
		catch(NumberFormatException | ExecutionException e){
			System.err.println("prvFindByteOrder: " + e.getMessage());
		}
	}

	/**
	 * @return	the state of the tasks kept in the list at the given address,
	 * 			the address itself for an unknown list.
	 */
	public String sGetStateFromListAddress(long lListAddress){
		return xListStates.getOrDefault(lListAddress, String.format("0x%08x", lListAddress));
	}

	public Object[] getTCBArray(){
		return xTasks.values().toArray();
	}

	public long getTotalRuntimeCount(){
		return lTotalRuntimeCount;
	}

	public long getOriginalTotalRuntimeCount(){
		return lOriginalTotalRuntimeCount;
	}

	public void vToggleStackChecking(){
		bStackCheckingOn = !bStackCheckingOn;
		for(TCB xTask : xTasks.values()){
			xTask.vToggleStackChecking();
		}
	}
}
