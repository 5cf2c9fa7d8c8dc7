package ca.lanvetor.ldap.passwordretrieval.exception;

//@formatter:off
/**
 * Generic exception class within the Password retrieval utility 
 */
//@formatter:on
public class PasswordRetrievalException extends Exception
//@formatter:off
{
//@formatter:on
	private static final long	serialVersionUID	= -6558005696564233211L;

	/**
	 * Not a subclass of PasswordExceptionBase, so a catch of that base type will not catch this
	 * exception.
	 */
	public PasswordRetrievalException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public PasswordRetrievalException(Throwable cause)
	{
		super(cause);
	}

	public PasswordRetrievalException(String message)
	{
		super(message);
	}

	/**
	 * Message and cause stay null; prefer a constructor that records what failed.
	 */
	public PasswordRetrievalException()
	{
	}
}
