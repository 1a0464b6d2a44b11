package com.elsatix.tools;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class NSSHTest {

	static String run(String... args) throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
		try {
			NSSH.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	@Test
	public void withoutArgumentsPrintsUsage() throws Exception {
		assertTrue(run().contains("usage: NSSH"));
	}

	@Test
	public void testRunExpandsTheLoopInHostAndCommands() throws Exception {
		String out = run("-hosts", "node{i}.invalid,ignored.invalid", "-usr", "u", "-pwd", "p", "-loop", "1,2,5",
				"-commands", "echo {i},ls /d{i-1}/{i+10}", "-test", "yes");
		assertTrue(out, out.contains("Iterate host #3 = node3.invalid"));
		assertTrue(out, out.contains("host    = node5.invalid\ncommand = echo 5\nTEST RUN ONLY, WILL NOT EXECUTE!"));
		assertTrue(out, out.contains("host    = node1.invalid\ncommand = ls /d0/11"));
		assertTrue(out, !out.contains("ignored"));
	}
}
