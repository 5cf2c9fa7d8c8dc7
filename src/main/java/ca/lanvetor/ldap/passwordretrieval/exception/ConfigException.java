package ca.lanvetor.ldap.passwordretrieval.exception;

//@formatter:off
/**
 * Exception to be thrown for a configuration or key file that cannot be read
 */
//@formatter:on
public class ConfigException extends PasswordExceptionBase
//@formatter:off
{
//@formatter:on
	private static final long	serialVersionUID	= 7201549468835516093L;

	/**
	 * Thrown by ConfigHolder and by CryptoFileStream when a file cannot be read.
	 */
	public ConfigException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ConfigException(Throwable cause)
	{
		super(cause);
	}
}
