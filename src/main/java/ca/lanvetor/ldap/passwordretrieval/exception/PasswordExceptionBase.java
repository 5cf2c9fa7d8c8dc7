/*
 * Checked base exception for the password utility; EncryptedFileException extends it, and each
 * constructor passes its message and cause unchanged to Exception.
 */
package ca.lanvetor.ldap.passwordretrieval.exception;

public class PasswordExceptionBase extends Exception
//@formatter:off
{
//@formatter:on
	private static final long	serialVersionUID	= -2564419800515832793L;

	public PasswordExceptionBase(String message, Throwable cause)
	{
		super(message, cause);
	}

	public PasswordExceptionBase(Throwable cause)
	{
		super(cause);
	}

	public PasswordExceptionBase(String message)
	{
		super(message);
	}

	/**
	 * Message and cause both stay null here.
	 */
	public PasswordExceptionBase()
	{
	}
}
