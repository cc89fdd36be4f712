// Stands in for the part of Eclipse CDT's launch and Debug view that the OpenRTOS viewer relies on:
// here the launch, at workbench start, of a debug session on the ELF named by -Dopenrtos.elf.
package rtos.openrtos.cdt.standin.ui;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IStartup;

import rtos.openrtos.cdt.standin.StandInTarget;

/** Starts the session off the UI thread, then publishes its thread (see StandInLaunch). */
public class StartUp implements IStartup {
	@Override
	public void earlyStartup() {
		String sElf = System.getProperty("openrtos.elf");
		if (sElf == null) {
			return;
		}
		Job.create("Launching " + sElf, xMonitor -> {
			try {
				new StandInLaunch(StandInTarget.start(sElf)).vPublish();
				return Status.OK_STATUS;
			} catch (IOException e) {
				return new Status(IStatus.ERROR, StandInLaunch.sPLUGIN_ID, "Cannot start the debug session: " + e.getMessage(), e);
			}
		}).schedule();
	}
}
