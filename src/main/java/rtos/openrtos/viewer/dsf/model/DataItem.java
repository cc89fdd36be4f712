package rtos.openrtos.viewer.dsf.model;

import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.dsf.debug.service.IRunControl;

import rtos.openrtos.viewer.dsf.controller.DSFInterface;
import rtos.openrtos.viewer.dsf.views.StoreManager;

/**
 * One member of a target structure: where it sits in the structure,
 * how it is shown, and its value read from the raw target memory.
 *
 * Display types: 0 decimal, 1 inline string, 2 event object, 3 hex,
 * 4 task state, 5 minimum free stack, 7 string at a target pointer, 9 Yes/No.
 */
public class DataItem
{
  // Shown for a member the target lacks or that was not read yet
  private static final String sNoValue = "-";
  // The byte the kernel fills a new stack with
  private static final int iStackFillByte = 0xa5;

  private IRunControl.IExecutionDMContext context;
  private String sDataItemName;
  private String sNameToDisplay;
  private String sToolTip;
  private int iDisplayType;
  private int iOffsetIntoStruct = TargetStruct.INVALID_OFFSET;
  private long lValue = 0;
  private String sValue = sNoValue;
  private String sOriginalValue = sNoValue;
  private boolean bStackChecking = false;

  public DataItem(IRunControl.IExecutionDMContext context, String sDataItemName, String sNameToDisplay, String sToolTip, int iDisplayType)
  {
    this.context = context;
    this.sDataItemName = sDataItemName;
    this.sNameToDisplay = sNameToDisplay;
    this.sToolTip = sToolTip;
    this.iDisplayType = iDisplayType;
  }

  public void setOffset(int iOffset)
  {
    iOffsetIntoStruct = iOffset;
  }

  public int getOffsetIntoStruct()
  {
    return iOffsetIntoStruct;
  }

  public String getDataItemName()
  {
    return sDataItemName;
  }

  public String getNameToDisplay()
  {
    return sNameToDisplay;
  }

  public String getToolTip()
  {
    return sToolTip;
  }

  /**
   * Takes the member's value from the raw data of its structure.
   *
   * @param sRawData	the structure's memory as "0x????????," words, 4 bytes each in address order
   * @return			true when the value changed
   */
  public boolean setValue(String sRawData)
  {
    String sOldValue = sValue;
    byte[] xBytes = prvGetBytes(sRawData);

    if(iOffsetIntoStruct >= 0 && iDisplayType == 1)
    {
      sValue = prvGetString(xBytes, iOffsetIntoStruct);
    }
    else if(iOffsetIntoStruct >= 0 && iOffsetIntoStruct + 4 <= xBytes.length)
    {
      boolean bBigEndian = StoreManager.getDefault().isBigEndian(context);
      lValue = 0;
      for(int i = 0; i < 4; i++)
      {
        int iByte = bBigEndian ? i : 3 - i;
        lValue = (lValue << 8) | (xBytes[iOffsetIntoStruct + iByte] & 0xff);
      }
      sValue = prvFormatValue();
    }
    return !sValue.equals(sOldValue);
  }

  private String prvFormatValue()
  {
    switch(iDisplayType)
    {
      case 0:
        return Long.toString(lValue);
      case 5:
        return bStackChecking ? Integer.toString(prvCountFreeStack()) : "Off";
      case 7:
        return prvReadString();
      case 9:
        return (lValue != 0) ? "Yes" : "No";
      default:
        return String.format("0x%08x", lValue);
    }
  }

  public String getValueToDisplay(boolean bIsCurrentTCB, boolean bIsBlockedOnObject)
  {
    if(sValue.equals(sNoValue))
    {
      return sValue;
    }
    switch(iDisplayType)
    {
      case 1:
        return bIsCurrentTCB ? ">" + sValue : sValue;
      case 2:
        // The event list belongs to a queue: show the queue's name
        if(lValue == 0)
        {
          return sValue;
        }
        return StoreManager.getDefault().getQueueStore(context).sGetNameFromQueueAddress(sValue);
      case 4:
        if(bIsCurrentTCB)
        {
          return "Running";
        }
        String sState = StoreManager.getDefault().getTaskStore(context).sGetStateFromListAddress(lValue);
        // A task waiting on an object without time-out is kept in the suspended list
        if(bIsBlockedOnObject && sState.equals("Suspended"))
        {
          return "Blocked";
        }
        return sState;
      case 5:
        return bStackChecking ? sValue : "Off";
      default:
        return sValue;
    }
  }

  public void saveValue()
  {
    sOriginalValue = sValue;
  }

  public String getOriginalValue()
  {
    return sOriginalValue;
  }

  public void vToggleStackChecking()
  {
    bStackChecking = !bStackChecking;
  }

  public boolean updateRequired()
  {
    return bStackChecking;
  }

  // The bytes of "0x????????," words, in address order
  private static byte[] prvGetBytes(String sRawData)
  {
    String[] sWords = sRawData.isEmpty() ? new String[0] : sRawData.split(",");
    byte[] xBytes = new byte[sWords.length * 4];
    for(int i = 0; i < sWords.length; i++)
    {
      for(int j = 0; j < 4; j++)
      {
        xBytes[i * 4 + j] = (byte) Integer.parseInt(sWords[i].substring(2 + j * 2, 4 + j * 2), 16);
      }
    }
    return xBytes;
  }

  // The zero terminated string from the given offset
  private static String prvGetString(byte[] xBytes, int iOffset)
  {
    StringBuilder sString = new StringBuilder();
    for(int i = iOffset; i < xBytes.length && xBytes[i] != 0; i++)
    {
      sString.append((char) (xBytes[i] & 0xff));
    }
    return sString.toString();
  }

  // The string the value points at in target memory
  private String prvReadString()
  {
    if(lValue == 0)
    {
      return "";
    }
    try
    {
      return prvGetString(prvGetBytes(DSFInterface.getDefault().sGetMemory(context, lValue, 32)), 0);
    }
    catch(ExecutionException e)
    {
      return sNoValue;
    }
  }

  // Counts the untouched fill bytes from the stack start (the value) upward
  private int prvCountFreeStack()
  {
    int iFree = 0;
    try
    {
      while(iFree < 0x10000)
      {
        byte[] xBytes = prvGetBytes(DSFInterface.getDefault().sGetMemory(context, lValue + iFree, 64));
        if(xBytes.length == 0)
        {
          break;
        }
        for(int i = 0; i < xBytes.length; i++)
        {
          if((xBytes[i] & 0xff) != iStackFillByte)
          {
            return iFree + i;
          }
        }
        iFree += xBytes.length;
      }
    }
    catch(ExecutionException e)
    {
      System.err.println("prvCountFreeStack: " + e.getMessage());
    }
    return iFree;
  }
}
