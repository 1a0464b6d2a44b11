package com.elsatix.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An output stream that logs each line written to it as one record, and writes it on to another
 * stream unless that is null.
 */
public class LoggingOutputStream extends ByteArrayOutputStream {

	private final Logger logger;
	private final Level level;
	private final PrintStream echo;

	/**
	 * @param logger the logger the lines are logged to
	 * @param level the level of the records
	 * @param echo the stream the lines are also written to, null for none
	 */
	public LoggingOutputStream(Logger logger, Level level, PrintStream echo) {
		this.logger = logger;
		this.level = level;
		this.echo = echo;
	}

	/**
	 * Logs the complete lines written so far; an unfinished line waits for its end.
	 */
	@Override
	public synchronized void flush() {
		String text = toString();
		int end = text.lastIndexOf('\n');
		if (end < 0)
			return;
		reset();
		byte[] rest = text.substring(end + 1).getBytes();
		write(rest, 0, rest.length);
		String[] lines = text.substring(0, end + 1).split("\r?\n", -1);
		for (int i = 0; i < lines.length - 1; i++) {
			logger.log(level, lines[i]);
			if (echo != null)
				echo.println(lines[i]);
		}
	}
}
