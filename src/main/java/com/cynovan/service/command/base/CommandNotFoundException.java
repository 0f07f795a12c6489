package com.cynovan.service.command.base;

import com.cynovan.util.WPProperties;

/**
 * Command requested is not registered.
 */
public class CommandNotFoundException extends CommandException
{
	protected String m_command;

	public CommandNotFoundException(String command) {
		// The name is kept separately for callers via getCommand.
		super("Command not registered: " + command, WPProperties.ERROR_UNKNOWN_COMMAND);
		m_command = command;
	}

	public String getCommand() {
		return m_command;
	}

}
