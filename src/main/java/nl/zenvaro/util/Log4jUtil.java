package nl.zenvaro.util;

import org.apache.log4j.Logger;

/**
 * Helper for creating log4j loggers.
 */
public class Log4jUtil
{
	/**
	 * @return the Logger named after the class that calls this method
	 */
	public static Logger createLogger()
	{
		return Logger.getLogger(new Throwable().getStackTrace()[1].getClassName());
	}
}
