// Stands in for Eclipse CDT (only what the OpenRTOS viewer calls).
package org.eclipse.cdt.dsf.concurrent;

/** A runnable meant for a DSF session executor. */
public abstract class DsfRunnable implements Runnable {
}
