/*
 * Tests the Logging utility that sends standard output and error to java.util.logging. One test
 * runs Logging.main in a child JVM inside a temporary folder and checks both the console and the
 * rotating log file test-log.0. The others work in-process: capture attaches a collecting Handler
 * to a logger, and System.out, System.err and the LogManager configuration are restored in finally
 * blocks because they are shared by the whole JVM.
 */
package com.elsatix.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns the list the handler fills, so records published later show up in it.
	 */
	static List<LogRecord> capture(String logger) {
		final List<LogRecord> records = new ArrayList<LogRecord>();
		Logger.getLogger(logger).addHandler(new Handler() {
			public void publish(LogRecord r) {
				records.add(r);
			}

			public void flush() {
			}

			public void close() {
			}
		});
		return records;
	}

	@Test
	public void mainWritesRedirectedOutputToTheRotatingLogFile() throws Exception {
		File dir = tmp.newFolder();
		// A separate JVM keeps main's stream redirects and log files away from this test process;
		// redirectErrorStream merges both outputs into one stream.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Logging.class.getName()).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		assertTrue(out, out.contains("This is a test"));
		assertTrue(out, out.contains("x, null, [1, 2], [test]"));
		String log = new String(Files.readAllBytes(new File(dir, "test-log.0").toPath()));
		assertTrue(log, log.contains("STDOUT: This is a test"));
		assertTrue(log, log.contains("STDERR: This is a test"));
	}

	@Test
	public void facelessRedirectLogsEachLineOnlyToTheLogger() throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream original = new ByteArrayOutputStream();
		List<LogRecord> records = capture("stdout");
		System.setOut(new PrintStream(original, true));
		// Clearing Logging.out keeps the redirect from writing through to the stream set just
		// above, which must stay empty.
		Logging.out = null;
		try {
			Logging.redirectStdoutStderr(true);
			// A print without a newline is buffered and joined with the next line, so "half " and
			// "a line" become one record and "next" the second.
			System.out.print("half ");
			System.out.println("a line");
			System.out.println("next");
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		assertEquals(2, records.size());
		assertEquals(Logging.MyLevel.STDOUT, records.get(0).getLevel());
		assertEquals("half a line", records.get(0).getMessage());
		assertEquals("", original.toString());
	}

	/**
	 * With the logger at WARNING, INFO messages are not logged, so logMessage writes to stderr
	 * together with the levels that are logged.
	 */
	@Test
	public void logMessageFallsBackToStderrWhenInfoIsNotLogged() throws Exception {
		File conf = tmp.newFile();
		Files.write(conf.toPath(), "com.elsatix.util.logging.Logging.level=WARNING\n".getBytes());
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		try {
			Logging.configureLogging(conf.getPath());
			Logging.logMessage("hidden from info");
		} finally {
			System.setErr(err);
			// Rereads the default logging configuration so the WARNING level does not carry over
			// into other tests.
			java.util.logging.LogManager.getLogManager().readConfiguration();
		}
		assertTrue(buf.toString(), buf.toString().contains("Logged levels: WARNING SEVERE \nhidden from info"));
	}
}
