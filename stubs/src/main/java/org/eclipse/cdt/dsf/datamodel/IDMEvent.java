// Stands in for Eclipse CDT (only what the OpenRTOS viewer calls).
package org.eclipse.cdt.dsf.datamodel;

/** An event about a data model context. */
public interface IDMEvent<V extends IDMContext> {
	V getDMContext();
}
