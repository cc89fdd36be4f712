package rtos.openrtos.viewer.dsf.model;

import java.util.ResourceBundle;

import org.eclipse.cdt.dsf.debug.service.IRunControl;

import rtos.openrtos.viewer.dsf.controller.TaskStore;
import rtos.openrtos.viewer.dsf.views.StoreManager;
import rtos.openrtos.viewer.dsf.views.TaskTable;

/**
 * One task control block read from the target. Column indexes skip items whose display name is
 * empty, so xBasePriority takes no column: column 1 is the priority and column 2 the start of
 * stack.
 */
public class TCB extends TargetStruct
{
  // The columns in the Task table are here
  private DataItem xTaskName;
  private DataItem xPriority;
  private DataItem xBasePriority; // This is a special, internal only field
  private DataItem xTopOfStack;
  private DataItem xGenericListItem;
  private DataItem xEventListItem;
  private DataItem xStartOfStack;
  private DataItem xRunTimeCounter;
  private DataItem xRunTimeDelta;

  // The tooltips for each column
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("rtos.openrtos.viewer.dsf.model.TCB");
  private static final String sTaskNameToolTip = BUNDLE.getString("TCB.TaskNameToolTip");
  private static final String sPriorityToolTip = BUNDLE.getString("TCB.PriorityToolTip");
  private static final String sTopOfStackToolTip = BUNDLE.getString("TCB.TopOfStackToolTip");
  private static final String sStateToolTip = BUNDLE.getString("TCB.StateToolTip");
  private static final String sEventObjectToolTip = BUNDLE.getString("TCB.EventObjectToolTip");
  private static final String sHighWaterMarkToolTip = BUNDLE.getString("TCB.HighWaterMarkToolTip");
  private static final String sStartOfStackToolTip = BUNDLE.getString("TCB.StartOfStackToolTip");
  private static final String sRunTimeToolTip = BUNDLE.getString("TCB.RunTimeToolTip");
  private static final String sRunTimeDeltaToolTip = BUNDLE.getString("TCB.RunTimeDeltaToolTip");

  // The minimum free stack column, only updated when stack checking is on.
  private DataItem xHighWaterMark;
  
  // If the TCB is the current one (pxCurrentTCB) or not.  Used to format the display.
  private boolean bIsCurrentTCB = false; 

  // Set when a value changed during the last update.
  private boolean bIsModified = false;

  // The blocked/not blocked status of this task
  private boolean bIsBlockedOnObject = false;

  // Tooltip of the total runtime column: the task's runtime count / the total runtime count.
  // This is a special, internal only field.
  private String sRunTimeStatsTooltip;

  // Tooltip of the delta runtime column: the task's runtime count change / the total runtime count change.
  // This is a special, internal only field.
  private String sRunTimeStatsDeltaTooltip;


  // Used to look up the task store of this context
  protected IRunControl.IExecutionDMContext context;

  public TCB(IRunControl.IExecutionDMContext context, Long lAddressIn, boolean bStackCheckingOn, TCB xMasterTCB)
  {
      // Arguments are the member name in the struct, the name to display, the tooltip and the data type.
      // Task name
      this.context = context;
      xTaskName = new DataItem(context, "pcTaskName", "Task Name         ", sTaskNameToolTip, 1);
      
      // Task Priority
      xPriority = new DataItem(context, "uxPriority", "Base/Actual Priority", sPriorityToolTip,0);
      
      // Base Priority
      xBasePriority = new DataItem(context, "uxBasePriority", "", null,0);
      
      // Top of Stack Address
      xTopOfStack = new DataItem(context, "pxTopOfStack", "Top of Stack", sTopOfStackToolTip, 3);
      
      // Container of the generic list item, shown as the task state.
      xGenericListItem = new DataItem(context, "xGenericListItem.pvContainer", "State        ", sStateToolTip, 4);
      
      // Event List Item (pointer to one)
      xEventListItem = new DataItem(context, "xEventListItem.pvContainer", "Event Object", sEventObjectToolTip, 2);
      
      // Stack Base
      xStartOfStack = new DataItem(context, "pxStack", "Start of Stack", sStartOfStackToolTip, 3);

      // Start of Runtime Statistics (if supported)
      xRunTimeCounter = new DataItem(context, "ulRunTimeCounter", "Total Runtime", sRunTimeToolTip, 3);
      
      // No member name; the value is derived from the runtime counter.
      xRunTimeDelta = new DataItem(context, "", "Delta Runtime", sRunTimeDeltaToolTip, 3);
      
      // End of Runtime Statistics (if supported)

      // Highwater Mark of stack
      xHighWaterMark = new DataItem(context, "pxStack", "Min Free Stack", sHighWaterMarkToolTip, 5);

      // The TCB items
      xDataItems = new DataItem[] { xTaskName, xPriority, xBasePriority, xStartOfStack, xTopOfStack, xGenericListItem, xEventListItem, xHighWaterMark, xRunTimeCounter, xRunTimeDelta };
      lAddress = lAddressIn;
      bValid = true;

      sStructureSizeQueryString = "sizeof(*pxCurrentTCB)";
      sStructureStartQueryString = "pxCurrentTCB";
      sStructureMemberQueryString = "&(pxCurrentTCB->";

      // If a master TCB was provided, it contains the offsets used to populate this table.
      if((null != xMasterTCB) && (null != context))
      {
         // Look for the indexes in the master table.
         for(int i = 0; i < xDataItems.length; i++)
         {
            // Offsets are copied by position, so the master's items must be in the same order as
            // this array. The same positions are used in the invalid index list.
            xDataItems[i].setOffset(xMasterTCB.getOffset(i));
         }
      }

      // Stack checking of the highwater mark is optional.
      if(bStackCheckingOn)
      {
          // This is a toggle, not a set. A later call to vToggleStackChecking flips it back.
          xHighWaterMark.vToggleStackChecking();
      }

  } // TCB

  // Tooltip for the runtime columns; other columns have none
  public String getToolTipText(int iColumn)
  {
    int iColumnMapping;

    iColumnMapping = -1;

    for(int i = 0; i < xDataItems.length; i++)
    {
      // Same column mapping as getColumnText. The tooltips returned are the text getColumnText
      // last built, so they stay empty or stale until that method has run for the column.
      if(xDataItems[i].getNameToDisplay() == "")
        continue;
                 
      iColumnMapping++;

      if(iColumnMapping == iColumn)
      {
          if(xDataItems[i] == xRunTimeCounter) 
          { 
            return sRunTimeStatsTooltip;
          } 
          else if(xDataItems[i] == xRunTimeDelta) 
          { 
            return sRunTimeStatsDeltaTooltip;
          }
       } 
     }

    return null;
  }
  
  // Only display up to the column asked for and format as needed
  public String getColumnText(int iColumn)
  {
      int iColumnMapping;
      String sReturn;
  
      sReturn = "Unknown";
      iColumnMapping = -1;

      for(int i = 0; i < xDataItems.length; i++)
      {
        if(xDataItems[i].getNameToDisplay() == "")
          continue;
                   
        iColumnMapping++;
        
        if(iColumnMapping == iColumn)
        {
          sReturn = xDataItems[i].getValueToDisplay(bIsCurrentTCB,bIsBlockedOnObject);
          
          // Special job on the two priority fields
          if((xDataItems[i] == xPriority))
          {
            // Base priority is prefixed only when its member was found in the struct, giving
            // base/actual. Otherwise only the priority shows.
            if(xBasePriority.getOffsetIntoStruct() >= 0)
            {
              sReturn = xBasePriority.getValueToDisplay(bIsCurrentTCB,bIsBlockedOnObject) + "/" + sReturn;
            }
          } 
          else if(xDataItems[i] == xRunTimeCounter)
          {
            // The column shows the percentage of total runtime for this task.
            // No divide by zero issues as the total is only used if it is > 0, otherwise "Unknown" is the default.
            boolean statsAvailable = sReturn.length() > 2;
            // The counter display is taken to be a two-character prefix followed by hex digits.
            // Anything no longer than the prefix means no statistics.
            sReturn = "Unknown";

            if(statsAvailable)
            {
                String sCounter = xRunTimeCounter.getValueToDisplay(bIsCurrentTCB, bIsBlockedOnObject).substring(2);
    
                // An unparsable counter leaves "Unknown".
                try
                {
                  long lCount = Long.parseLong(sCounter,16);
                  TaskStore xTaskStore = StoreManager.getDefault().getTaskStore(context);
                  long lTotalCount = xTaskStore.getTotalRuntimeCount();
  
                  // With a task count of 250 and a total of 1000 this shows 25.000000%. A total of
                  // zero or less keeps "Unknown" and leaves the tooltip from the last successful
                  // update.
                  if(lTotalCount > 0)
                  {
                      sRunTimeStatsTooltip = String.format( "%d/%d", lCount, lTotalCount); 
                      sReturn = String.format( "%f%%", lCount * 100.0 / lTotalCount);
                  }
                } 
                catch(NumberFormatException e) {}
            }
          }
          else if(xDataItems[i] == xRunTimeDelta)
          {
              boolean statsAvailable;
              statsAvailable  = (xRunTimeCounter.getValueToDisplay(bIsCurrentTCB, bIsBlockedOnObject).length() > 2);
              sReturn = "--";
              // Cleared on every call, so a delta tooltip never outlives an update that produced
              // no delta.
              sRunTimeStatsDeltaTooltip = null;

              if(statsAvailable)
              {
                  try
                  {
                      String sCounter = xRunTimeCounter.getValueToDisplay(bIsCurrentTCB, bIsBlockedOnObject).substring(2);

                      long lCount = Long.parseLong(sCounter,16);
                      TaskStore xTaskStore = StoreManager.getDefault().getTaskStore(context);
                      // The original value is the one kept by saveValue at the start of the last
                      // setMemberValues call.
                      String sOriginalCounter = xRunTimeCounter.getOriginalValue();
                      if(sOriginalCounter.length() > 2)
                      {
                          long lOriginalCount = Long.parseLong(sOriginalCounter.substring(2),16);
                          
                          // Example of the wrap: previous 0x0FFFFFF0 and current 0x10 give
                          // -268435424, plus 268435456 gives 32.
                          long lDeltaCount = lCount-lOriginalCount;
                          if(lDeltaCount < 0) lDeltaCount += (1 << (4*7)); // The counter is taken to wrap at 28 bits.
                          
                          // No change in this task's count leaves "--".
                          if(lDeltaCount > 0)
                          {
                              // To be useful we need to know the total change in the runtime value to give a % change
                              long lTotalCount = xTaskStore.getTotalRuntimeCount();
                              // The percentage uses the change in the total over the same
                              // interval. For example, 32 of 128 shows 25.000000%. A non-positive
                              // total change leaves "--".
                              long lDeltaTotalCount = lTotalCount - xTaskStore.getOriginalTotalRuntimeCount();
                              if(lDeltaTotalCount > 0)
                              {
                                  sRunTimeStatsDeltaTooltip = String.format( "%d/%d", lDeltaCount, lDeltaTotalCount); 
                                  sReturn = String.format( "%f%%", lDeltaCount * 100.0 / lDeltaTotalCount);
                              }
                          }
                          
                      }
                  } 
                  catch(NumberFormatException e) {}
              }          
          }

          break;
        }
      }

    // THIS FORMATTING SHOULD BE IN ITS OWN METHOD.  eg ...getFormattedValue()?

    return sReturn;
  }

  public void setMemberValues(String sData, long lCurrentTCB)
  {
    // Keep the previous values before taking the new ones
    for(int i = 0; i < xDataItems.length; i++)
    {
        // Runs before the early return, so the saved values are refreshed on every call, even when
        // the data is unchanged.
        xDataItems[i].saveValue();
    }

    bIsModified = false;
    bIsCurrentTCB = false;
    
    // Nothing to update unless the data changed, this is the running task or the stack check needs a refresh.
    if(sData.equals(this.sRawBytes) && (lCurrentTCB != lAddress ) && (!xHighWaterMark.updateRequired()))
    {
      return;
    }

    sRawBytes = sData;

    for(int i = 0; i < xDataItems.length; i++)
    {
      if(xDataItems[i].getOffsetIntoStruct() >= 0)
      {
          // setValue goes first so every item is updated. Items without a found offset are never
          // parsed.
          bIsModified = (xDataItems[i].setValue(sData) || bIsModified);
      }
    }
    
    // The running task gets a trailing "," on its raw data.
    if(lCurrentTCB == lAddress)
    {
        bIsCurrentTCB = true;
        // The trailing comma makes the next call's data differ from sRawBytes, so a task that was
        // running is parsed again after it stops, even with unchanged bytes.
        sRawBytes += ",";
    }
    else
    {
      bIsCurrentTCB = false;
    }

    // An event list container reading exactly "0x00000000" means not blocked. Any other text
    // counts as blocked on an object.
    if(xEventListItem.getValueToDisplay(false,false).equals("0x00000000"))
    {
      bIsBlockedOnObject = false;
    }
    else
    {
      bIsBlockedOnObject = true;
    }

  }

  public void vPopulateTaskTableHeadings()
  {
    if(null != TaskTable.getDefault())
    {
      for (int i = 0; i < xDataItems.length; i++)
      {
          // THIS COULD BE AN IF.... THEN RATHER THAN A CALL EVERY TIME
          TaskTable.getDefault().vAddTaskTableColumn(xDataItems[i].getNameToDisplay(),xDataItems[i].getToolTip());
      }
    }
  }

  public Boolean isCurrentTCB()
  {
    return bIsCurrentTCB;
  }

  // Whether or not the TCB has been modified.
  public Boolean isModified()
  {
      return bIsModified;
  }

  public void vToggleStackChecking()
  {
      xHighWaterMark.vToggleStackChecking();
  }
}
