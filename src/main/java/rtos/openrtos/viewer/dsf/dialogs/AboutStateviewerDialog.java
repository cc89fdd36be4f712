/*
 * Builds a JFace dialog that shows one label with the plug-in ID and the bundle version, taken
 * through Activator's static bundle context. Only an OK button replaces the default OK/Cancel
 * pair.
 */
package rtos.openrtos.viewer.dsf.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import rtos.openrtos.viewer.dsf.Activator;

/**
 * The About dialog of the views: names the plug-in and shows its version.
 */
public class AboutStateviewerDialog extends Dialog {

	public static final String STATEVIEWER_ABOUT = "About OpenRTOS Viewer";

	public AboutStateviewerDialog(Shell parentShell) {
		super(parentShell);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(STATEVIEWER_ABOUT);
	}

	protected Control createDialogArea(Composite parent) {
		Composite xArea = (Composite) super.createDialogArea(parent);
		Label xLabel = new Label(xArea, SWT.NONE);
		// Activator.getBundleContext() is null unless the plug-in is started, so the dialog needs
		// a running plug-in to build its area.
		xLabel.setText("OpenRTOS Viewer (" + Activator.PLUGIN_ID + ")\n\nVersion "
				+ Activator.getBundleContext().getBundle().getVersion());
		return xArea;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
}
