package rtos.openrtos.viewer.dsf.model;

import java.util.ResourceBundle;

import org.eclipse.cdt.dsf.debug.service.IRunControl;

import rtos.openrtos.viewer.dsf.views.TimerTable;

/**
 * One timer read from the target. Its data items double as the columns of the timer table, in
 * array order.
 */
public class RTOSTimer extends TargetStruct
{
	// The columns in the Timer table are here
	// E.g. TimerName
	private DataItem xTimerName;
	private DataItem xPeriod;
	private DataItem xAutoReload;
	private DataItem xCallbackFunction;
	private DataItem xTimerId;
	

	  // The tooltips for each column
	  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("rtos.openrtos.viewer.dsf.model.RTOSTimer");
    private static final String sTimerNameToolTip = BUNDLE.getString("RTOSTimer.TimerNameToolTip");
    private static final String sPeriodToolTip = BUNDLE.getString("RTOSTimer.PeriodToolTip");
    private static final String sReloadToolTip = BUNDLE.getString("RTOSTimer.ReloadToolTip");
    private static final String sCallbackFunctionToolTip = BUNDLE.getString("RTOSTimer.CallbackFunctionToolTip");
    private static final String sTimerIdToolTip = BUNDLE.getString("RTOSTimer.TimerIdToolTip");

	// Set when a value changed during the last update.
	private boolean bIsModified = false; 

	  public RTOSTimer(IRunControl.IExecutionDMContext context, Long lAddressIn, RTOSTimer xMasterTimer)
	  	{
		    // Arguments are the member name in the struct, the name to display, the tooltip and the data type.
		    // Timer name
		    xTimerName = new DataItem(context, "pcTimerName", "Name                    ", sTimerNameToolTip, 7);
		    
		    // Timer period in ticks
	    	xPeriod = new DataItem(context, "xTimerPeriodInTicks", "Period", sPeriodToolTip, 0);
		    
		    // Auto Reload
        xAutoReload = new DataItem(context, "uxAutoReload", "Reload", sReloadToolTip, 9);
        
        // The Task Callback Function for this timer  
        xCallbackFunction = new DataItem(context, "pxCallbackFunction", "Callback Fn  ", sCallbackFunctionToolTip, 3);
        
        // The Timer ID
        xTimerId = new DataItem(context, "pvTimerID", "ID                 ", sTimerIdToolTip, 3);
        
        // The timer items
        xDataItems = new DataItem[] { xTimerName, xPeriod, xAutoReload,xCallbackFunction,xTimerId };
        
        lAddress = lAddressIn;
        bValid = true;
             
        // Expressions used to find the timer structure layout
        sStructureSizeQueryString = "sizeof(xTIMER)";
     	  // Only the member address minus the start address is used, so casting pxCurrentTCB to
     	  // xTIMER* yields xTIMER offsets whatever that pointer holds.
     	  sStructureStartQueryString = "((xTIMER*)pxCurrentTCB)";
	     	sStructureMemberQueryString = "&(((xTIMER*)pxCurrentTCB)->";
	     	
        // If a master timer was provided, it contains the offsets used to populate this table.
        if((null != xMasterTimer) && (null != context)) 
        { 
	         // Look for the indexes in the master table.
	         for(int i =0;i < xDataItems.length;i++)
	         {
		          // Offsets are copied by position, so the master must list its items in the same
		          // order. Without a master or a context nothing is copied.
		          xDataItems[i].setOffset(xMasterTimer.getOffset(i));
	         }
 	      } 
	      
	  } 
	  
    public void setMemberValues(String sData)
    {
        // Cleared before the early return, so identical raw data reports as not modified.
        bIsModified = false;
        
        // We will not show a changed column if the structure raw data is not changed.
	      if(sData.equals(sRawBytes)) { return;} 
	
	      sRawBytes = sData;
	      for(int i = 0; i < xDataItems.length; i++) 
	      { 
	     	  	// setValue is called first so every item is updated. The other order would stop
	     	  	// calling it once one item had changed.
	     	  	bIsModified = (xDataItems[i].setValue(sData) || bIsModified); 
	      } 
 
    }
    

    public void vPopulateTimerTableHeadings()
    {
        if(null != TimerTable.getDefault())
        {
       	  for (int i = 0; i < xDataItems.length; i++)
       	  {
	            // THIS COULD BE AN IF.... THEN RATHER THAN A CALL EVERY TIME
	            TimerTable.getDefault().vAddTimerTableColumn(xDataItems[i].getNameToDisplay(),xDataItems[i].getToolTip());
       	  }
        }
    }
  
    /**
     * Column indexes match xDataItems positions. An index at or past the item count gives "Not
     * Known".
     */
    public String getColumnText(int iColumn)
    {
        String sReturn = "Not Known";

        if(iColumn < xDataItems.length)
        {
            sReturn = xDataItems[iColumn].getValueToDisplay(false,false);
        }

        return sReturn;
    }

      // Whether or not the RTOSTimer has been modified.
      public boolean isModified()
      {
          return bIsModified;
      }

}
