/*
 * Checked exception carrying only a message, handed straight to Exception.
 */
package com.cynovan.util.exception;

public class CynoVanException extends Exception
{
    public CynoVanException(String sExceptionText)
    {
        super(sExceptionText);
    }
}
