package rtos.openrtos.viewer.dsf.controller;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;

import rtos.openrtos.viewer.dsf.model.QueueRegistryItem;
import rtos.openrtos.viewer.dsf.model.RTOSQueue;

/**
 * Store for all queues delivered by the queue registry as a list of registered queues.
 *
 * This class grabs the whole queue registry from the target memory and keeps
 * prototype objects holding the structure definitions.
 */
public class QueueStore {
	/**
	 * null address used for the master queue
	 */
	private static final String sZeroString = "0x00000000";
	/**A list of all queues currently registered in the queue registry*/
	private List<QueueRegistryItem> xRegisteredQueues = new LinkedList<QueueRegistryItem>();

	/**Flag whether registry is present*/
	private boolean bQueueRegistryPresent = true;
	/**Size of the registry array in Items (Number of Handles)*/
	private int iRegistrySizeInItems = 0;
	/**Size of the registry array in Bytes*/
	private int iQueueRegistrySizeBytes = 0;
	/**Start address of the registry array*/
	private long lRegistryStartAddress = 0;
	/**Holds the binary data "as is" from the queue registry*/
	private String sRawData = "";
	/**Pointer to a prototype object*/
	private QueueRegistryItem xQueueRegisterMaster = null;
	/**Holds the indexes of invalid/corrupted data*/
	List<Integer> InvalidQueueRegistryItemIndexes = new LinkedList<Integer>();
	/**Pointer to a queue prototype object */
	private RTOSQueue xMasterQueue = null;
	/**Holds the indexes of invalid/corrupted data*/
	List<Integer> InvalidRTOSQueueIndexes = new LinkedList<Integer>();
	
	/**The debug execution context*/
	private IExecutionDMContext context;

	/**Flag whether columns are created or not*/
	private boolean bColumnsCreated = false;


	public QueueStore(IExecutionDMContext context){
		this.context = context;
	}

	/**
	 * Determines the queue name attached to an queue pointer
	 * 
	 * @param sAddressIn	One Rx or one Tx pointer
	 * @return				the queue name if found,
	 * 						otherwise the address name/pointer again.
	 */
	public String sGetNameFromQueueAddress(String sAddressIn){

		// The first registered queue whose Tx or Rx address matches wins. A decode error on any
		// entry ends the search and returns the input unchanged.
		String sReturn = sAddressIn; // if nothing is found, simply "return" the pointer

		try{
			// convert string into comparable long
			long lAddressIn = Long.decode(sAddressIn);
			// Repeat for all queues
			for(int i = 0; i < xRegisteredQueues.size(); i++ ){
				// Get next
				QueueRegistryItem xQRegisteredItem = xRegisteredQueues.get(i);
				String sTxAddress = xQRegisteredItem.xQueue.getTxQueueAddress();
				String sRxAddress = xQRegisteredItem.xQueue.getRxQueueAddress();

				// Convert both strings into longs and compare
				if(		( Long.decode(sTxAddress) == lAddressIn)		// matching tx
				||
					// matching rx
					( Long.decode(sRxAddress) == lAddressIn ))
				{
					// obtain name
					sReturn  = xQRegisteredItem.getQueueName();
					break;
				}
			}
		}
		catch(NumberFormatException e){
			System.err.println("sGetNameFromQueueAddress decode error: " + e.getMessage());
		}
		return sReturn;
	}
	

	/*returns array item number if found or -1 if not found*/
	private int prvAlreadyStored(String sAddressIn) {
		int iReturn = -1;
		for(int i = 0; i < xRegisteredQueues.size(); i++ ){
			QueueRegistryItem xItem = xRegisteredQueues.get(i);
			// This is a plain string comparison, so handles must be formatted identically to
			// match.
			if(xItem.getQueueHandle().equals(sAddressIn)){
				iReturn = i;
				break;
			}
		}
		return iReturn;
	}

	
	/**
	 * Cyclically update the single queue data from master data.
	 * Called by vHandleSuspendEvent().
	 */
	public void vUpdateQueueMembers(){
		// get list of single queue data
		// repeat for all queues
		if(	getDefaultQueueRegistryItem() != null	&&
				getMasterQueue() != null						){

			for(int i=0; i < xRegisteredQueues.size() ; i++ ){
				// Get next
				QueueRegistryItem xQueueEntry = xRegisteredQueues.get(i);
				try{
					// get binary data from target
					String sResult = DSFInterface.getDefault().sGetMemory(context, xQueueEntry.xQueue.getAddress(), (int)getMasterQueue().getSize());			
					// update the queue from the binary data
					xQueueEntry.xQueue.setMemberValues(sResult, 0);
				}
				catch(ExecutionException e){
					System.err.println("vUpdateQueueMembers ExecutionException: " + e.getMessage());				
				}
			}
		}
	}


	/**
	 * Determines size and address of the queue registry.
	 * 
	 */	
	public void prvObtainQueueRegistrySize(){

		// This runs only until a size is known. Once bQueueRegistryPresent is false, it is never
		// set back in this class, so later suspends skip the registry.
		if(DSFInterface.getDefault() != null && bQueueRegistryPresent && iRegistrySizeInItems == 0){

			try {
				lRegistryStartAddress = DSFInterface.getDefault().lEvaluateExpression(context, "(&(xQueueRegistry[0]))");

				if(lRegistryStartAddress != 0){
					iQueueRegistrySizeBytes = DSFInterface.getDefault().iEvaluateExpression(context, "sizeof(xQueueRegistry)");

					int iRegistryItemSize = DSFInterface.getDefault().iEvaluateExpression(context, "sizeof(xQueueRegistryItem)");
					// Example: a 64 byte registry with 8 byte items gives 8 slots.
					iRegistrySizeInItems = iQueueRegistrySizeBytes / iRegistryItemSize;	
				}
				else{
					bQueueRegistryPresent = false;
				}
			}
			catch (NumberFormatException e) {
				bQueueRegistryPresent = false;
				System.err.println("prvObtainQueueRegistrySize: failed to decode registry start address: " + e.getMessage());
			}
			catch(ExecutionException e){
				bQueueRegistryPresent = false;
				System.err.println("prvObtainQueueRegistrySize: " + e.getMessage());
			}
		}
	}


	/**
	 * First step of updating the list of registered queues.
	 * Marks all stored queues as invalid.
	 */
	private void prvInvalidateAllQueues() {
		// Set all queues invalid
		for(int iQueue = 0; iQueue < xRegisteredQueues.size(); iQueue++){
			// Get next queue entry
			QueueRegistryItem xQueueEntry = xRegisteredQueues.get(iQueue);
			xQueueEntry.xQueue.vSetValid(false);
		}
	}

	/**
	 * Second step of updating the list of registered queues.
	 * Adds all queues in the registry.
	 * 
	 * @param sArrayData
	 */
	private void prvLookForNewlyRegisteredQueues(String sArrayData) {

		// grab master data from model xQueueRegisterMaster
		for(int iQueue=0; iQueue < iRegistrySizeInItems; iQueue++){

			// Create a queue registry entry
			QueueRegistryItem xQueueEntry = new QueueRegistryItem(context, xQueueRegisterMaster);

			// Set the current entry in the sub-string of registry array;
			// each 4 byte word takes 11 characters ("0x????????,")
			xQueueEntry.setMemberValues(sArrayData.substring(iQueue*(iQueueRegistrySizeBytes/iRegistrySizeInItems/4)*11));

			// skip empty registry slots
			if(xQueueEntry.getQueueName().isEmpty()){
				// A slot with an empty name is unused and is not stored.
				continue;
			}

			// look if the queue was already read; avoid to grab a queue twice
			String sQueuePointer = xQueueEntry.getQueueHandle();
			int iIndex = prvAlreadyStored(sQueuePointer);

			// if new, store in registered list
			if(iIndex < 0){

				// create the queue representation
				xQueueEntry.xQueue = new RTOSQueue(context, xQueueEntry.getQueueName(), sQueuePointer, xMasterQueue );
				xRegisteredQueues.add(xQueueEntry);
			}
			else{
				// get queue
				xQueueEntry = xRegisteredQueues.get(iIndex);
				xQueueEntry.xQueue.vSetValid(true);
			}
		}
	}

	/**
	 * Third step of updating the list of registered queues.
	 * Delete all queues in the store, which are not 
	 * valid any more, i.e. not contained in the registry anymore.  
	 */
	private void prvDeleteOrphanedQueues(){
		// delete all not valid queues
		for(int iQueue = 0; iQueue < xRegisteredQueues.size(); iQueue++){
			// Get next queue entry
			QueueRegistryItem xQueueEntry = xRegisteredQueues.get(iQueue);
			if(xQueueEntry.xQueue.getIsValid() == false){
				xRegisteredQueues.remove(iQueue);
				// Removing shifts the later entries down, so the index is stepped back to avoid
				// skipping the next one.
				iQueue--;
			}
		}
	}
	
	
	/**
	 * Main step of updating the list of registered queues.
	 * Add and delete queue representations.
	 * 
	 * @param sArrayData
	 */
	private void prvUpdateListOfRegisteredQueues(String sArrayData){

		// check if a queue was newly created/registered and delete orphaned queues from store
		prvInvalidateAllQueues();
		// The order matters: queues not found again in the registry stay invalid and are removed
		// in the next step.
		prvLookForNewlyRegisteredQueues(sArrayData);
		prvDeleteOrphanedQueues();
	}

	/**
	 * Computes queue table at suspend of debug session.
	 */
	public void vHandleSuspendEvent(){

		if(DSFInterface.getDefault() != null){

			// get entries from queue registry and run cyclic task
			prvObtainQueueRegistrySize();

			if(bQueueRegistryPresent){

				// Obtain master queue and master queue registry item (i.e. the structure prototypes)
				if(	getDefaultQueueRegistryItem() != null	&&
						getMasterQueue() != null						&&
						bColumnsCreated == false							){

					// Mark the columns as created
					bColumnsCreated = true;
				}

				// Routine to grab and check the actual model from target
				try{

					// The registry is parsed again only when its raw memory changed, but member
					// values are refreshed on every suspend.
					String sArrayData = DSFInterface.getDefault().sGetMemory(context, lRegistryStartAddress, this.iQueueRegistrySizeBytes);
					// update string if data changed
					if(!sArrayData.equals(sRawData)){

						sRawData = sArrayData;
						prvUpdateListOfRegisteredQueues(sArrayData);
					}
					// get values from model
					vUpdateQueueMembers();
				}
				catch(ExecutionException e){
					System.err.println("vHandleSuspendEvent ExecutionException: " + e.getMessage());
				}
			}
		}
	}



	public Object[] getQueueArray() {

		// Collect the queues of all registered entries
		List<RTOSQueue> xQueues = new LinkedList<RTOSQueue>();
		for(int i=0; i<xRegisteredQueues.size(); i++){
			// This returns a snapshot array of the queues; later store updates do not change it.
			xQueues.add(xRegisteredQueues.get(i).xQueue);
		}
		return xQueues.toArray();
	}

	public QueueRegistryItem getDefaultQueueRegistryItem(){
		// The prototype is built on first use and reused. Indexes of members that could not be
		// read are collected in InvalidQueueRegistryItemIndexes.
		if(xQueueRegisterMaster == null){
			// First try to set it again from debugger client
			xQueueRegisterMaster = new QueueRegistryItem(context, null);		
			xQueueRegisterMaster.prvObtainStructure(context, InvalidQueueRegistryItemIndexes);
		}
		return xQueueRegisterMaster;
	}

	public RTOSQueue getMasterQueue(){

		if(xMasterQueue == null){
			// First try to set it again from debugger client
			xMasterQueue = new RTOSQueue(context, "Master Queue", sZeroString, null);
			xMasterQueue.prvObtainStructure(context, InvalidRTOSQueueIndexes);
		}
		return xMasterQueue;
	}
	
	
}
