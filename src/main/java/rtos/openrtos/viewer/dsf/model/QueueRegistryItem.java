package rtos.openrtos.viewer.dsf.model;

import org.eclipse.cdt.dsf.debug.service.IRunControl;

/**
 * One slot of the kernel's queue registry: a queue's name and handle.
 */
public class QueueRegistryItem extends TargetStruct
{
    private DataItem xQueueName;
    private DataItem xQueueHandle;

    /**The queue registered in this slot*/
    public RTOSQueue xQueue = null;

    public QueueRegistryItem(IRunControl.IExecutionDMContext context, QueueRegistryItem xMasterItem)
    {
        xQueueName = new DataItem(context, "pcQueueName", "", null, 7);
        xQueueHandle = new DataItem(context, "xHandle", "", null, 3);
        xDataItems = new DataItem[] { xQueueName, xQueueHandle };

        // Expressions used to find the registry item layout; the first slot serves as prototype
        sStructureSizeQueryString = "sizeof(xQueueRegistryItem)";
        sStructureStartQueryString = "(&(xQueueRegistry[0]))";
        sStructureMemberQueryString = "&(xQueueRegistry[0].";

        // If a master item was provided, it contains the offsets.
        if(null != xMasterItem)
        {
            for(int i = 0; i < xDataItems.length; i++)
            {
                xDataItems[i].setOffset(xMasterItem.getOffset(i));
            }
        }
    }

    /**
     * Takes the slot's values from the raw registry memory starting at this slot.
     */
    public void setMemberValues(String sData)
    {
        for(int i = 0; i < xDataItems.length; i++)
        {
            xDataItems[i].setValue(sData);
        }
    }

    // The registered name, "" for an empty slot
    public String getQueueName()
    {
        return xQueueName.getValueToDisplay(false, false);
    }

    public String getQueueHandle()
    {
        return xQueueHandle.getValueToDisplay(false, false);
    }
}
