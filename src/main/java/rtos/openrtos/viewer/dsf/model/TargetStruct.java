package rtos.openrtos.viewer.dsf.model;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.dsf.debug.service.IRunControl;

import rtos.openrtos.viewer.dsf.controller.DSFInterface;

/**
 * Base for structures read from target memory. Subclasses fill xDataItems and the three query
 * strings before prvObtainStructure runs.
 */
public abstract class TargetStruct
{
	/**
	 * Any offset below zero means the member was not found. Callers test for >= 0.
	 */
	protected static final int INVALID_OFFSET = -1;

	// Something to hold the last colour the TCB was set so that colour changes can be discovered.
	protected int iLastColour = -1;
	protected long lAddress = 0;
	protected boolean bValid = false;
	protected String sRawBytes = "";
	protected DataItem[] xDataItems;
	protected String sStructureSizeQueryString;
	protected String sStructureStartQueryString;
	protected String sStructureMemberQueryString;
	/**
	 * Stays -1 until prvObtainStructure has evaluated the size, and getSize returns it as is.
	 */
	protected int iStructSizeBytes = -1;

	/**
	 * InvalidIndexes is owned by the caller and grows here. Indexes already in it are skipped
	 * without querying the target. If the size or start query fails, no offset is touched.
	 */
	public void prvObtainStructure(IRunControl.IExecutionDMContext context, List<Integer> InvalidIndexes)
	{
	    Boolean bStructureObtained = true;
	    long lCurrentStructAddress = 0;
	    
      // This goes off and digs for the offsets of the members we are interested in (named by each data item).
      try
      {
	      iStructSizeBytes = DSFInterface.getDefault().iEvaluateExpression(context, sStructureSizeQueryString);

	      // Pointer to the first bit of raw data
	      lCurrentStructAddress = DSFInterface.getDefault().lEvaluateExpression(context, sStructureStartQueryString); 
      }
      catch(NumberFormatException  e) 
      {
          bStructureObtained = false;
          System.err.println("Unable to establish TargetStruct size.");
      }
      catch(ExecutionException e) 
      { 
          bStructureObtained = false;
          System.err.println("Unable establish TargetStruct structure.");
      }
		    
      if(bStructureObtained)
      {
  	     long lReturned;
  	     
  	     // Look at each item in the data item and populate its internal offset.
  	     for(int i = 0; i < xDataItems.length; i++)
  	     {
           // If we've found out the structure item does not exist don't keep trying to look for it.
           if(InvalidIndexes.contains(i))
           {
               xDataItems[i].setOffset(INVALID_OFFSET);
               continue;
           }
           
  	       try
  	       {
  	           String sNameInStruct = xDataItems[i].getDataItemName();
  	           
  	           // An empty name has no member to look up
  	           if(sNameInStruct.length() == 0)
  	           {
  	             xDataItems[i].setOffset(INVALID_OFFSET);
  	             InvalidIndexes.add(i);
  	           }
  	           else
  	           {
  	            lReturned = DSFInterface.getDefault().lEvaluateExpression(context,sStructureMemberQueryString+sNameInStruct+")");
  	            // The offset is the member address minus the start address: 0x20001034 minus
  	            // 0x20001000 gives 52.
  	            xDataItems[i].setOffset((int)(lReturned - lCurrentStructAddress)); 
  	           }
  	        }
  	        catch(NumberFormatException  e) 
  	        { 
  	          xDataItems[i].setOffset(INVALID_OFFSET);
               InvalidIndexes.add(i);
  	        }
   	      }
        }
    }
	

	public int getOffset(int i)
	{
	  return xDataItems[i].getOffsetIntoStruct();
	}

	public long getAddress()
	{
	  return lAddress;
	}

	public long getSize()
	{
	  return iStructSizeBytes;
	}

  public void vSetValid(boolean bValue)
  {
    bValid = bValue;
  }

  public boolean getIsValid()
  {
      return bValid;
  }
}
