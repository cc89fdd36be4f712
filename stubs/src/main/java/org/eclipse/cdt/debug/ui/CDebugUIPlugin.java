// Stands in for Eclipse CDT (only what the OpenRTOS viewer calls).
package org.eclipse.cdt.debug.ui;

public class CDebugUIPlugin {
	public static String getUniqueIdentifier() {
		return "org.eclipse.cdt.debug.ui";
	}
}
