// Stands in for Eclipse CDT (only what the OpenRTOS viewer calls).
package org.eclipse.cdt.dsf.internal.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DsfUIPlugin {
	public static final String PLUGIN_ID = "org.eclipse.cdt.dsf.ui";

	public static IStatus newErrorStatus(int code, String message, Throwable exception) {
		return new Status(IStatus.ERROR, PLUGIN_ID, code, message, exception);
	}
}
