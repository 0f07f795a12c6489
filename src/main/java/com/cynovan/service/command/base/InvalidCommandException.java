package com.cynovan.service.command.base;

import com.cynovan.util.WPProperties;

public class InvalidCommandException extends CommandException
{
	protected String m_command;

	public InvalidCommandException(String command, String msg) {
		// The code is shared with the invalid status type error thrown by
		// WPAgentStatusCommand.parseXML.
		super(msg, WPProperties.ERROR_INVALID_COMMAND);
		m_command = command;
	}

	public String getCommand() {
		return m_command;
	}

}
