package rtos.openrtos.viewer.dsf;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class, controlling the plug-in life cycle.
 */
public class Activator extends AbstractUIPlugin {

	/**The plug-in ID*/
	public static final String PLUGIN_ID = "rtos.openrtos.viewer.dsf";

	/**The bundle context while the plug-in runs, null otherwise*/
	private static BundleContext xBundleContext = null;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		xBundleContext = context;
	}

	public void stop(BundleContext context) throws Exception {
		xBundleContext = null;
		super.stop(context);
	}

	public static BundleContext getBundleContext() {
		return xBundleContext;
	}

	/**
	 * Returns an image descriptor for the image file at the given path in this plug-in
	 *
	 * @param sPath	the path of the image, relative to the plug-in
	 * @return		the image descriptor, null if not found
	 */
	public static ImageDescriptor getImageDescriptor(String sPath) {
		return ResourceLocator.imageDescriptorFromBundle(PLUGIN_ID, sPath).orElse(null);
	}
}
