// Stands in for Eclipse CDT (only what the OpenRTOS viewer calls).
package org.eclipse.cdt.dsf.datamodel;

import org.eclipse.core.runtime.IAdaptable;

/** A data model context of a DSF session; parents form a tree. */
public interface IDMContext extends IAdaptable {
	String getSessionId();

	IDMContext[] getParents();
}
