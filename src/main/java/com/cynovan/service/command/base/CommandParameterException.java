package com.cynovan.service.command.base;

import com.cynovan.util.WPProperties;

/**
 * Incorrect parameter for the command.
 */
public class CommandParameterException extends CommandException
{
	protected String m_command;
	protected String m_param;

	public CommandParameterException(String msg, String command, String param) {
		// The command and parameter names are appended to the description.
		super(msg + "(command=" + command + " param=" + param + ")", WPProperties.ERROR_PARAMETER_ERROR);
		m_command = command;
		m_param = param;
	}

}
