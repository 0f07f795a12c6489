/*
 * Checked exception whose only content is the caller-supplied message, passed to Exception.
 */
package com.cynovan.service.transaction.base;

public class TxExecException extends Exception
{
	public TxExecException( String sExceptionMsg )
	{
		super( sExceptionMsg );
	}
}
