package com.elsatix.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Runs external commands.
 *
 */
public class Exec {

	/**
	 * The outcome of a command.
	 */
	public static class ExecResult {
		public int exit;
		public String out;
		public String err;
	}

	/**
	 * Runs the command and waits for its end, at most timeout ms; a command still running then is
	 * killed.
	 * @param command the command and its arguments
	 * @param dir the working directory, null for the current one
	 * @param timeout the time to wait in ms
	 * @param redirectErrorStream true to merge the error output into out
	 * @return exit code, output and error output
	 * @throws IOException if the command cannot be started
	 */
	public static ExecResult run(String[] command, File dir, long timeout, boolean redirectErrorStream) throws IOException {
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(redirectErrorStream).start();
		p.getOutputStream().close();
		ExecResult res = new ExecResult();
		Thread out = reader(p.getInputStream(), res, true);
		Thread err = reader(p.getErrorStream(), res, false);
		try {
			if (!p.waitFor(timeout, TimeUnit.MILLISECONDS))
				p.destroyForcibly().waitFor();
			out.join();
			err.join();
		} catch (InterruptedException e) {
			p.destroyForcibly();
			throw new IOException("Interrupted while running " + command[0], e);
		}
		res.exit = p.exitValue();
		return res;
	}

	// reads a stream of the process into res.out or res.err
	private static Thread reader(final InputStream in, final ExecResult res, final boolean isOut) {
		Thread t = new Thread() {
			@Override
			public void run() {
				String text;
				try {
					text = GenUtil.readUrl(in);
				} catch (IOException e) {
					text = "";
				}
				// run() waits for this thread with join() before it reads the result
				if (isOut)
					res.out = text;
				else
					res.err = text;
			}
		};
		t.start();
		return t;
	}
}
