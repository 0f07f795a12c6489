/*
 * Checked exception holding only a message text, passed straight to Exception.
 */
package com.cynovan.util.exception;

public class WPCustomerException extends Exception
{
    public WPCustomerException(String sExceptionText)
    {
        super(sExceptionText);
    }
}
