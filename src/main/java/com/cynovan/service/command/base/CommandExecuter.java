package com.cynovan.service.command.base;

import org.w3c.dom.Node;

/**
 * Interface that all commands should implement.
 *
 * The minimum subset of commands to implement are:
 * - parseXML
 * - execute
 *
 * If the implemented command submits itself to any internal
 * Threads, processes or any other mechanism for asynchronous
 * execution, pause, resume and stop should be implemented
 * to pause, continue and end the executing processes.
 */
public interface CommandExecuter {

	/**
	 * Stops the execution of the class, closes the
	 * internal objects (database connections, threads,
	 * processes, ...) and stops the class.
	 */
	public void stop();


	/**
	 * Puts the class in a paused state until resume is called.
	 */
	public void pause();


	/**
	 * The class is once again launched.
	 */
	public void resume();


	/**
	 * Runs the functions of the command.
	 *
	 * @param  oCommandParams Parameters for the command as an Object.
	 * @return True if the command ends without errors, false otherwise.
	 */
	public boolean execute(Object oCommandParams);


	/**
	 * Parses in the XML Node and returns an object with the corresponding parameters.
	 *
	 * The object depends on the command. The corresponding implementer
	 * for this interface should specify what it returns.
	 *
	 * @param  oParam Node with all the command parameters.
	 * @return Object with all the parameters necessary for the command to run.
	 * @throws CommandException If an error in the command parameters is detected.
	 */
	public Object parseXML(Node oParam) throws CommandException;


}
