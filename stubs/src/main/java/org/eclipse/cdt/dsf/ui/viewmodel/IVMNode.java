// Stands in for Eclipse CDT (only what the OpenRTOS viewer calls).
package org.eclipse.cdt.dsf.ui.viewmodel;

/** A node of a debug view's model. */
public interface IVMNode {
}
