package com.cynovan.service.command.base;

/**
 * Command requested is not registered.
 */
public class CommandNotFoundException extends CommandException
{
	protected String m_command;

	public CommandNotFoundException(String command) {
		// Code 101 marks an unregistered command; the name is kept separately for callers via
		// getCommand.
		super("Command not registered: " + command, 101);
		m_command = command;
	}

	public String getCommand() {
		return m_command;
	}

}
