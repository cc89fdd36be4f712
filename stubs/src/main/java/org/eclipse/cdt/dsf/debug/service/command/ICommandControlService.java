// Stands in for Eclipse CDT (only what the OpenRTOS viewer calls).
package org.eclipse.cdt.dsf.debug.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/** The debugger connection; its context is the root of a session's contexts. */
public interface ICommandControlService {
	interface ICommandControlDMContext extends IDMContext {
	}
}
