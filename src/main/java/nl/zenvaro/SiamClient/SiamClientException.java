/*
 * Unchecked exception that SiamClient throws on a non-0000 result_code, and to wrap its encoding,
 * I/O and URI errors.
 */
package nl.zenvaro.SiamClient;

public class SiamClientException extends RuntimeException
{
	public SiamClientException(String message)
	{
		super(message);
	}
	public SiamClientException()
	{
		super();
	}
	public SiamClientException(String message, Throwable cause)
	{
		super(message, cause);
	}
	public SiamClientException(Throwable cause)
	{
		super(cause);
	}
}
