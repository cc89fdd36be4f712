// Stands in for Eclipse CDT (only what the OpenRTOS viewer calls).
package org.eclipse.cdt.dsf.ui.viewmodel.datamodel;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMNode;
import org.eclipse.core.runtime.IAdaptable;

/** A debug view element that wraps a data model context. */
public interface IDMVMContext extends IAdaptable {
	IDMContext getDMContext();

	IVMNode getVMNode();
}
