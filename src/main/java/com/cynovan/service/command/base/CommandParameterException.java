package com.cynovan.service.command.base;

/**
 * Incorrect parameter for the command.
 */
public class CommandParameterException extends CommandException
{
	protected String m_command;
	protected String m_param;

	public CommandParameterException(String msg, String command, String param) {
		// Code 102 marks a bad parameter; the command and parameter names are appended to the
		// description.
		super(msg + "(command=" + command + " param=" + param + ")", 102);
		m_command = command;
		m_param = param;
	}

}
