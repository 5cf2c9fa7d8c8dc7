package ca.lanvetor.ldap.passwordretrieval.exception;

//@formatter:off
/**
 * Exception to be thrown for errors with an encrypted file
 */
//@formatter:on
public class EncryptedFileException extends PasswordExceptionBase
//@formatter:off
{
//@formatter:on
	private static final long	serialVersionUID	= -2965153114538932746L;

	/**
	 * Keeps the underlying cause so the original stack trace survives when file errors are
	 * rewrapped.
	 */
	public EncryptedFileException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public EncryptedFileException(Throwable cause)
	{
		super(cause);
	}

	public EncryptedFileException(String message)
	{
		super(message);
	}

	/**
	 * No-argument form leaves both message and cause null.
	 */
	public EncryptedFileException()
	{
	}
}
