// Stands in for Eclipse CDT (only what the OpenRTOS viewer calls).
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;

/** Run control: the execution context and its suspend/resume events. */
public interface IRunControl {
	interface IExecutionDMContext extends IDMContext {
	}

	interface ISuspendedDMEvent extends IDMEvent<IExecutionDMContext> {
	}

	interface IResumedDMEvent extends IDMEvent<IExecutionDMContext> {
	}
}
