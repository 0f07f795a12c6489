package com.cynovan.service.command.base;

public class InvalidCommandException extends CommandException
{
	protected String m_command;

	public InvalidCommandException(String command, String msg) {
		// Code 100 is shared with the invalid status type error thrown by
		// WPAgentStatusCommand.parseXML.
		super(msg, 100);
		m_command = command;
	}

	public String getCommand() {
		return m_command;
	}

}
