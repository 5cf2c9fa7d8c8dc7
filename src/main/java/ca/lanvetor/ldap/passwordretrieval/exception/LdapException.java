package ca.lanvetor.ldap.passwordretrieval.exception;

//@formatter:off
/**
 * Exception to be thrown for failed operations with the ldap server
 */
//@formatter:on
public class LdapException extends PasswordExceptionBase
//@formatter:off
{
//@formatter:on
	private static final long	serialVersionUID	= -4038772360951357311L;

	public LdapException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public LdapException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * For failures that carry no underlying exception as their cause.
	 */
	public LdapException(String message)
	{
		super(message);
	}
}
