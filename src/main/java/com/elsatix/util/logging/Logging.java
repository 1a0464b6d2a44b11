package com.elsatix.util.logging;

import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * This class provides various logging functionality based on the JDK logging
 * facility. Use the {@code logMessage} method to simply 
 * produce a log message. Use {@code configureLogging} to read a standard logging
 * configuration file and produce an info message listing the levels that are logged
 * (the latter is just to inform the user that logging actually works). Use
 * {@code redirectStdoutStderr} to redirect {@code System.out} and {@code System.err} to 
 * the logging system.
 */
public class Logging {
	
	/**
	 * Custom levels used to indicate that the log message actually represents
	 * an output or error stream.
	 */
	static class MyLevel extends Level { 
		/**
		 * Values fall between INFO and WARNING (800 + 53 = 853, 854), so a logger set to INFO logs
		 * redirected output and one set to WARNING drops it.
		 */
		private MyLevel(String name, int value) { super(name, value); }
		
		/**
		 * Level to indicate that the message contains {@code System.out}.
		 */
		public static Level STDOUT = new MyLevel("STDOUT", Level.INFO.intValue() + 53);

		/**
		 * Level to indicate that the message contains {@code System.err}.
		 */
		public static Level STDERR = new MyLevel("STDERR", Level.INFO.intValue() + 54);
	}

	/**
	 * The logger of this class.
	 */
	private static final Logger logger = Logger.getLogger(Logging.class.getName());

	/**
	 * The original print streams saved when {@code System.out} and {@code System.err} have been
	 * redirected to the logging system. Unless in faceless mode, logging 
	 * messages will additionally be sent to these streams. 
	 */
	public static PrintStream out = null, err = null;
	
	/**
	 * Redirect {@code System.out} and {@code System.err} to the loggers
	 * {@code stdout} and {@code stderr}. Unless in faceless mode, the output is
	 * additionally written to the original streams. Console handlers are made to
	 * ignore the redirected messages. 
	 */
	public static synchronized void redirectStdoutStderr(boolean faceless) { 
		// Only the first call takes effect: later calls keep the streams and faceless setting of
		// the first, and the saved originals are never overwritten by the logging streams.
		if (out == null) {
			out = System.out;
			err = System.err;
			Logger logger = Logger.getLogger("stdout");
			LoggingOutputStream los = new LoggingOutputStream(logger, Logging.MyLevel.STDOUT, faceless ? null : out);
			System.setOut(new PrintStream(los, true));

			logger = Logger.getLogger("stderr");
			los = new LoggingOutputStream(logger, Logging.MyLevel.STDERR, faceless ? null : err);
			System.setErr(new PrintStream(los, true));
			
			addConsoleFilter();
		}
	}
	
	/**
	 * Only console handlers attached to the root logger at call time get the filter, replacing any
	 * filter they had. The filter keeps redirected output from reaching the console through them
	 * as well as through the original streams.
	 */
	static void addConsoleFilter() {
		for (Handler h : Logger.getLogger("").getHandlers()) if (h.getClass().getName().endsWith("ConsoleHandler"))
			h.setFilter(new Filter() {
				public boolean isLoggable(LogRecord record) {
					if (record.getLevel().equals(Logging.MyLevel.STDERR) || record.getLevel().equals(Logging.MyLevel.STDOUT)) {
						return false;
					}
					return true;
				}
			});
	}
	
	/**
	 * Log messages using the standard Java logging framework.
	 * @param logger the logger used to log the messages
	 * @param args an object or a list of objects to be logged in the given order
	 */
	public static void log(Logger logger, Object... args) {
		String msg = "";
		boolean isFirst = true;
		for (Object element : args) {
			Object arg = element;
			// Arrays, including primitive ones, become lists so their elements are printed rather
			// than the array identity. Only the outer level is expanded.
			if ((element != null) && (element.getClass().isArray())) {
				arg = new ArrayList<Object>();
				for (int i = 0; i < Array.getLength(element); i++) {
					((List<Object>)arg).add(Array.get(element, i));
				}
			}
			// For ("x", null, new int[]{1, 2}) the message is "x, null, [1, 2]"; with no arguments
			// an empty message is logged.
			if (isFirst) {
				msg += arg;
				isFirst = false;
			} else {
				msg += ", " + arg;
			}
		}
		logger.info(msg);
	}
	

	/**
	 * Produce a log message at level INFO. If this class's logger does not
	 * log INFO messages, the message is printed to {@code System.err} instead.
	 * @param msg the message to be logged
	 */
	public static void logMessage(String msg) {
		if (logger.isLoggable(Level.INFO)) {
			logger.info(msg);
		} else {
			// Once streams are redirected, this also ends up in the "stderr" logger.
			System.err.println(msg);
		}
	}

	/**
	 * Call the logging manager to read the given logging property file.
	 * Then produce a logging message listing the levels that are
	 * currently logged. 
	 * @param configFile the name of the logging property file
	 */
	
	public static void configureLogging(String configFile) {
		try (FileInputStream in = new FileInputStream(configFile)) {
			LogManager.getLogManager().readConfiguration(in);
			logMessage("Logging configuration read from " + configFile);
		} catch (Exception ex) {
			logMessage("No logging configuration in " + configFile + ": " + ex);
		}
		/* 
		 * For information, list the levels that are logged
		 */
		String levels = "";
		// Listed from finest to most severe, as seen by this class's logger.
		Level lev[] = { Level.FINEST, Level.FINER, Level.FINE, Level.CONFIG, Level.INFO,
				Level.WARNING, Level.SEVERE };
		for (Level l : lev) {
			if (logger.isLoggable(l)) {
				levels += l + " ";
			}
		}
		logMessage("Logged levels: " + levels);
	}

	
	public static void main(String[] args) throws Throwable {
		Logging.log(logger, "x", null, new int[]{1, 2}, new String[]{"test"});
		
		// Log everything to file for the test.
		
		LogManager.getLogManager();
		// Up to 3 rotating files of about 10000 bytes each, appended to.
		Handler fileHandler = new FileHandler("test-log", 10000, 3, true);
		fileHandler.setFormatter(new SimpleFormatter());
		Logger.getLogger("").addHandler(fileHandler);

		
		Logging.redirectStdoutStderr(false);
		logger.info("This is the start of the test");
		for (int i = 0; i < 10; i++) {
			System.out.println("This is a test");
		}
		for (int i = 0; i < 10; i++) {
			System.err.println("This is a test");
		}
		logger.severe("This is the end of the test");
	}
}
