// Stand-in for the device platform's type of the same name, which is not available here.
package com.ge.dspmicro.device.api.frameworkcomm;

import com.ge.predixmachine.datamodel.commandcomm.CommandTask;

/**
 * Runs command tasks received from the cloud.
 */
public interface ICommandDispatcher {
	String COMMAND_CAPABILITY_KEY = "command";

	void dispatchCommand(CommandTask command);
}
