// Stand-in for the logging library that Bridge, AsyncThread and WSTKBridgeAdapter import, which no
// package registry serves. It hands each line on to java.util.logging.
package com.businessobjects.log;

public class Logger
{
	private java.util.logging.Logger _logger;

	private Logger(String name)
	{
		_logger = java.util.logging.Logger.getLogger(name);
	}

	public static Logger getInstance(String name)
	{
		return new Logger(name);
	}

	public void info(String message)
	{
		_logger.info(message);
	}
}
