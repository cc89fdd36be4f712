/*
 * Keeps one TargetInfo per execution context, created on first use, holding task, queue and timer
 * stores with their stale flags plus the run state, a kernel-started latch and the byte order.
 * Views mark a store stale on resume and ask for an update when computing input after a suspend.
 * An update clears the stale flag and reloads only once the kernel has started, detected by a
 * non-zero current TCB in the task store. After that the latch stays set. One shared instance is
 * reached through getDefault.
 */
package rtos.openrtos.viewer.dsf.views;

import java.util.Hashtable;
import java.util.Map;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.debug.core.DebugException;

import rtos.openrtos.viewer.dsf.controller.QueueStore;
import rtos.openrtos.viewer.dsf.controller.TaskStore;
import rtos.openrtos.viewer.dsf.controller.TimerStore;

public class StoreManager {
	private class TargetInfo {
		private TaskStore taskStore;
		private QueueStore queueStore;
		private TimerStore timerStore;
		/**
		 * Stores start stale so the first update loads them.
		 */
		private boolean taskStoreStale = true;
		private boolean queueStoreStale = true;
		private boolean timerStoreStale = true;
		private boolean targetRunning = false;
		/**
		 * Set once the current TCB is first seen as non-zero, and never cleared.
		 */
		private boolean kernelInitialised = false;
		private boolean bigEndian = true;

		public TargetInfo(IExecutionDMContext target) {
			taskStore = new TaskStore(target);
			queueStore = new QueueStore(target);
			timerStore = new TimerStore(target);
		}
		
		void setTaskStoreStale(boolean stale) {
			taskStoreStale = stale;
		}
		boolean isTaskStoreStale() {
			return taskStoreStale;
		}
		TaskStore getTaskStore() {
			return taskStore;
		}
		void setQueueStoreStale(boolean stale){
			queueStoreStale = stale;
		}
		boolean isQueueStoreStale() {
			return queueStoreStale;
		}
		QueueStore getQueueStore() {
			return queueStore;
		}
		void setTimerStoreStale(boolean stale){
			timerStoreStale = stale;
		}
		boolean isTimerStoreStale() {
			return timerStoreStale;
		}		
		TimerStore getTimerStore() {
			return timerStore;
		}
		boolean isTargetRunning() {
			return targetRunning;
		}
		void setTargetRunning(boolean running) {
			targetRunning = running;
		}	
		boolean isKernelInitialised() {
			return kernelInitialised;
		}
		void setKernelInitialised() {
			kernelInitialised = true;
		}	
		boolean isBigEndian() {
			return bigEndian;
		}
		void setBigEndian(boolean bigEndian) {
			this.bigEndian = bigEndian;
		}
	}
	
	/*
	 * Interface to the data stores, one entry per target.
	 */
	Map<IExecutionDMContext,TargetInfo> TargetInfoMap = 
		new Hashtable<IExecutionDMContext,TargetInfo>();
	
	/**
	 * Created on the first getDefault call; the private constructor means no other instance is
	 * made here.
	 */
	static StoreManager manager = null;
	
	public static StoreManager getDefault() {
		if (manager == null) {
			manager = new StoreManager();
		}
		return manager;
	}
	
	private StoreManager () 
	{
		/* Do nothing */
	}
	
	/*
	 * set said datastore stale, ie it is stale reflecting a state on the target that
	 * is no longer true.
	 */
	public void setTaskStoreStale(IExecutionDMContext target) {
		getTargetInfo(target).setTaskStoreStale(true);
	}

	public void setQueueStoreStale(IExecutionDMContext target){
		getTargetInfo(target).setQueueStoreStale(true);
	}

	public void setTimerStoreStale(IExecutionDMContext target){
		getTargetInfo(target).setTimerStoreStale(true);
	}

	/**
	 * Creates the entry on first lookup, so every public method accepts any context without prior
	 * registration; synchronized so that two first lookups of one context cannot create two
	 * entries.
	 */
	synchronized TargetInfo getTargetInfo(IExecutionDMContext target) {
		TargetInfo info = TargetInfoMap.get(target);
		if (info == null) {
			info = new TargetInfo(target);
			TargetInfoMap.put(target, info);
		}
		return info;
	}
	
	/*
	 * Task store related service methods
	 */
	public TaskStore getTaskStore(IExecutionDMContext context)
	{
		return getTargetInfo(context).getTaskStore();
	}

	/*
	 * Refresh a stale task store once the kernel has a current task.
	 */
	public void updateTaskStore(IExecutionDMContext context) throws DebugException {
		// Example: a first suspend before the scheduler starts sees a current TCB of 0, clears the
		// stale flag and reads nothing. The next resume marks it stale again, and a later suspend
		// with a non-zero TCB loads the store and sets the latch.
		TargetInfo info = getTargetInfo(context); 
		
		if (!info.isTaskStoreStale()) {
			return;
		}
		// Cleared before reading, so if the reload throws, the flag stays false and the store
		// waits for the next resume to be marked stale.
		info.setTaskStoreStale(false);
		
		if (info.isKernelInitialised() || info.getTaskStore().getCurrentTCB() != 0) {
			info.setKernelInitialised();
			info.getTaskStore().vHandleSuspendEvent();
		}
	}

	/*
	 * Queue store related service methods
	 */
	public QueueStore getQueueStore(IExecutionDMContext context)
	{
		return getTargetInfo(context).getQueueStore();
	}

	public void updateQueueStore(IExecutionDMContext context) throws DebugException 
	{
		TargetInfo info = getTargetInfo(context); 

		if (!info.isQueueStoreStale()) {
			return;
		}
		info.setQueueStoreStale(false);

		// Readiness is judged from the task store's current TCB, even for queues.
		if (info.isKernelInitialised() || info.getTaskStore().getCurrentTCB() != 0) {
			info.setKernelInitialised();
			info.getQueueStore().vHandleSuspendEvent();			
		}
	}

	/*
	 * Timer store related service methods
	 */
	public TimerStore getTimerStore(IExecutionDMContext context)
	{
		return getTargetInfo(context).getTimerStore();
	}

	public void updateTimerStore(IExecutionDMContext context) throws DebugException 
	{
		TargetInfo info = getTargetInfo(context); 

		if (!info.isTimerStoreStale()) {
			return;
		}
		info.setTimerStoreStale(false);

		// Same rule as the task and queue stores: no reload until the kernel has started.
		if (info.isKernelInitialised() || info.getTaskStore().getCurrentTCB() != 0) {
			info.setKernelInitialised();
			info.getTimerStore().vHandleSuspendEvent();			
		}
	}

	public void toggleStackChecking(IExecutionDMContext context) {
		getTargetInfo(context).getTaskStore().vToggleStackChecking();
	}
	
	public boolean isTargetRunning(IExecutionDMContext context) {
		// Set by the views' suspend and resume handlers; false until the first resume.
		return getTargetInfo(context).isTargetRunning();
	}

	public void setTargetRunning(IExecutionDMContext context, boolean running) {
		getTargetInfo(context).setTargetRunning(running);
	}

	public boolean isBigEndian(IExecutionDMContext context) {
		// Defaults to big-endian until setBigEndian is called for the context.
		return getTargetInfo(context).isBigEndian();
	}

	public void setBigEndian(IExecutionDMContext context, boolean bigEndian) {
		getTargetInfo(context).setBigEndian(bigEndian);
	}
}
