package rtos.openrtos.viewer.dsf.model;

import java.util.ResourceBundle;

import org.eclipse.cdt.dsf.debug.service.IRunControl;

import rtos.openrtos.viewer.dsf.views.QueueTable;

public class RTOSQueue extends TargetStruct
{
    // The columns in the Queue table are here; the name and address come first
    private String sQueueName;
    private DataItem xLength;
    private DataItem xItemSize;
    private DataItem xMessagesWaiting;
    private DataItem xTxWaiting;
    private DataItem xRxWaiting;
    // The lists of waiting tasks; internal only, their offsets give the list addresses
    private DataItem xTxList;
    private DataItem xRxList;

    // The tooltips for each column
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("rtos.openrtos.viewer.dsf.model.RTOSQueue");
    private static final String sNameToolTip = BUNDLE.getString("RTOSQueue.NameToolTip");
    private static final String sAddressToolTip = BUNDLE.getString("RTOSQueue.AddressToolTip");
    private static final String sLengthToolTip = BUNDLE.getString("RTOSQueue.LengthToolTip");
    private static final String sItemSizeToolTip = BUNDLE.getString("RTOSQueue.ItemSizeToolTip");
    private static final String sMessagesWaitingToolTip = BUNDLE.getString("RTOSQueue.MessagesWaitingToolTip");
    private static final String sTxWaitingToolTip = BUNDLE.getString("RTOSQueue.TxWaitingToolTip");
    private static final String sRxWaitingToolTip = BUNDLE.getString("RTOSQueue.RxWaitingToolTip");

    // Set when a value changed during the last update.
    private boolean bIsModified = false;

    public RTOSQueue(IRunControl.IExecutionDMContext context, String sQueueName, String sAddress, RTOSQueue xMasterQueue)
    {
        // Arguments are the member name in the struct, the name to display, the tooltip and the data type.
        this.sQueueName = sQueueName;
        xLength = new DataItem(context, "uxLength", "Length", sLengthToolTip, 0);
        xItemSize = new DataItem(context, "uxItemSize", "Item Size", sItemSizeToolTip, 0);
        xMessagesWaiting = new DataItem(context, "uxMessagesWaiting", "Messages Waiting", sMessagesWaitingToolTip, 0);
        xTxWaiting = new DataItem(context, "xTasksWaitingToSend.uxNumberOfItems", "Tasks Waiting to Send", sTxWaitingToolTip, 0);
        xRxWaiting = new DataItem(context, "xTasksWaitingToReceive.uxNumberOfItems", "Tasks Waiting to Receive", sRxWaitingToolTip, 0);
        xTxList = new DataItem(context, "xTasksWaitingToSend", "", null, 3);
        xRxList = new DataItem(context, "xTasksWaitingToReceive", "", null, 3);

        // The queue items
        xDataItems = new DataItem[] { xLength, xItemSize, xMessagesWaiting, xTxWaiting, xRxWaiting, xTxList, xRxList };

        lAddress = Long.decode(sAddress);
        bValid = true;

        // Expressions used to find the queue structure layout
        sStructureSizeQueryString = "sizeof(xQUEUE)";
        sStructureStartQueryString = "((xQUEUE*)pxCurrentTCB)";
        sStructureMemberQueryString = "&(((xQUEUE*)pxCurrentTCB)->";

        // If a master queue was provided, it contains the offsets used to populate this table.
        if((null != xMasterQueue) && (null != context))
        {
            for(int i = 0; i < xDataItems.length; i++)
            {
                xDataItems[i].setOffset(xMasterQueue.getOffset(i));
            }
        }
    }

    /**
     * Takes the queue's values from its raw memory.
     *
     * @param sData         the raw memory as "0x????????," words
     * @param iWordOffset   the word at which the queue starts in the raw memory
     */
    public void setMemberValues(String sData, int iWordOffset)
    {
        bIsModified = false;
        sData = sData.substring(iWordOffset * 11);

        // We will not show a changed column if the structure raw data is not changed.
        if(sData.equals(sRawBytes)) { return; }

        sRawBytes = sData;
        for(int i = 0; i < xDataItems.length; i++)
        {
            bIsModified = (xDataItems[i].setValue(sData) || bIsModified);
        }
    }

    public void vPopulateQueueTableHeadings()
    {
        if(null != QueueTable.getDefault())
        {
            QueueTable.getDefault().vAddQueueTableColumn("Name                ", sNameToolTip);
            QueueTable.getDefault().vAddQueueTableColumn("Address     ", sAddressToolTip);
            for(int i = 0; i < xDataItems.length; i++)
            {
                QueueTable.getDefault().vAddQueueTableColumn(xDataItems[i].getNameToDisplay(), xDataItems[i].getToolTip());
            }
        }
    }

    public String getColumnText(int iColumn)
    {
        if(iColumn == 0)
        {
            return sQueueName;
        }
        if(iColumn == 1)
        {
            return String.format("0x%08x", lAddress);
        }
        // The data items follow; those without a name are not shown
        int iColumnMapping = 1;
        for(int i = 0; i < xDataItems.length; i++)
        {
            if(!xDataItems[i].getNameToDisplay().isEmpty() && ++iColumnMapping == iColumn)
            {
                return xDataItems[i].getValueToDisplay(false, false);
            }
        }
        return "Not Known";
    }

    // The address of the list of tasks waiting to send, as a blocked task's event item points at it
    public String getTxQueueAddress()
    {
        return String.format("0x%08x", lAddress + xTxList.getOffsetIntoStruct());
    }

    // The address of the list of tasks waiting to receive
    public String getRxQueueAddress()
    {
        return String.format("0x%08x", lAddress + xRxList.getOffsetIntoStruct());
    }

    // Whether or not the queue has been modified.
    public boolean isModified()
    {
        return bIsModified;
    }
}
