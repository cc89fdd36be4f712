// Stands in for Eclipse CDT (only what the OpenRTOS viewer calls).
package org.eclipse.cdt.dsf.debug.ui.viewmodel.launch;

import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;

/** The debug view node of a process (container), as opposed to a thread. */
public abstract class AbstractContainerVMNode implements IVMNode {
}
