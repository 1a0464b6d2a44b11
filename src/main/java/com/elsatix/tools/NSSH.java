/*
 * Runs the same shell commands on many SSH hosts with password login. main parses the options and
 * asks at the console for a missing user or password, with readPwd overwriting the typed password
 * with blanks. The loop option and evaluate can expand one host pattern into many hosts. Every
 * host is connected and its key checked by the verifier from knownHosts. Command lines then come
 * from stdin, the commands option or a command file until end of input or exit, and each has its
 * {i} placeholders filled per host and runs in a new session.
 */
package com.elsatix.tools;

import com.elsatix.util.GenUtil;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.ServerHostKeyVerifier;
import com.trilead.ssh2.Session;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.Parser;

public class NSSH
{
	// this becomes quite complicated due to the masking
	// of characters as they are typed;
	// a thread keeps overwriting the input with blanks but still
	// allows to interrupt as soon as the user finishes the 
	// password and presses enter
	static String readPwd(BufferedReader in) throws IOException
	{
		Thread star = new Thread(new Runnable() {
			public void run() 
			{
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				while (true)
				{
					try {
						System.out.print("\b ");
						Thread.sleep(1);
					} catch (InterruptedException ignored) {
						return ;
					}
				}
			}		
		});		
		System.out.print("Password: ");
		// The reading thread drops to minimum priority while the blanking thread runs at maximum,
		// so the blanking can keep up with typing; priorities are only scheduler hints.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		star.start();
		String pwd = in.readLine();
		// The interrupt ends the blanking thread through the InterruptedException from its sleep,
		// which is that loop's only exit.
		star.interrupt();
		return pwd;
	}
	
	/**
	 * Replaces each {varname}, {varname+N} or {varname-N} in text with value plus the offset; e.g.
	 * "web{i+1}.lan" with varname "i" and value 4 gives "web5.lan". A placeholder with no closing
	 * brace is left as is, and a non-integer offset throws NumberFormatException.
	 */
	static String evaluate(String text, String varname, int value)
	{
		for (int ofs = text.indexOf("{" + varname); ofs >= 0; ofs = text.indexOf("{" + varname, ofs)) { 
			int end = text.indexOf("}", ofs);
			if (end >= 0) {
				String expr = text.substring(ofs + 1, end);
				String suffix = expr.substring(varname.length());
				// Any suffix other than +N or -N leaves delta at zero, so the placeholder becomes
				// the bare value.
				int delta = 0;
				if (suffix.startsWith("+")) {
					delta = Integer.parseInt(suffix.substring(1));
				}
				if (suffix.startsWith("-")) {
					delta = -Integer.parseInt(suffix.substring(1));
				}
				int newVal = value + delta;
				text = text.substring(0, ofs) + newVal + text.substring(end + 1);
				// the inserted number contains no '{', so continue searching right where it starts
				end = ofs;
			}
			// After a replacement end was reset to ofs; with no closing brace the search moves one
			// past the brace so the same text is not found again.
			ofs = (end >= 0) ? end : ofs + 1;
		}
		return text;
	}
	
	// Checks each host's key against ~/.ssh/known_hosts: a known key passes, a changed one is
	// refused, and a new one passes only when the user accepts it at the console, which adds it
	// to the file.
	static ServerHostKeyVerifier knownHosts() throws IOException
	{
		final File file = new File(System.getProperty("user.home"), ".ssh/known_hosts");
		// A missing file gives an empty database, so each host counts as new and is offered to the
		// user.
		final KnownHosts known = file.exists() ? new KnownHosts(file) : new KnownHosts();
		return new ServerHostKeyVerifier() {
			public boolean verifyServerHostKey(String host, int port, String alg, byte[] key) throws Exception
			{
				int res = known.verifyHostkey(host, alg, key);
				if (res == KnownHosts.HOSTKEY_IS_OK)
					return true;
				String fp = KnownHosts.createHexFingerprint(alg, key);
				if (res == KnownHosts.HOSTKEY_HAS_CHANGED) {
					System.err.println("the " + alg + " key of " + host + " (" + fp + ") differs from the one in " + file);
					return false;
				}
				Console console = System.console();
				if (console == null || !"yes".equals(console.readLine("the %s key of %s (%s) is not in %s; connect and add it (yes/no)? ", alg, host, fp, file))) {
					System.err.println("the " + alg + " key of " + host + " (" + fp + ") is not in " + file);
					return false;
				}
				// Creates the .ssh directory if needed so the file can be written on first use.
				file.getParentFile().mkdirs();
				KnownHosts.addHostkeyToFile(file, new String[] { host }, alg, key);
				// Also records the key in memory, so later checks in this run use it without
				// asking again.
				known.addHostkey(new String[] { host }, alg, key);
				return true;
			}
		};
	}
	
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("SBSC_USE_STRINGBUFFER_CONCATENATION")
	public static void main(String[] args) throws Exception 
	{
		Options options = new Options();
		
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("usr");
		OptionBuilder.withDescription("(Optional) Name of the SSH user");
		options.addOption(OptionBuilder.create("usr"));
		
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("pwd");
		OptionBuilder.withDescription("(Optional) Password of the SSH user");
		options.addOption(OptionBuilder.create("pwd"));
		
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withArgName("hosts");
		OptionBuilder.withDescription("Comma seperated list of hosts");
		options.addOption(OptionBuilder.create("hosts"));
		
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("commands");
		OptionBuilder.withDescription("(Optional) Comma seperated list of commands");
		options.addOption(OptionBuilder.create("commands"));
		
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("commandfile");
		OptionBuilder.withDescription("(Optional) File with commands");
		options.addOption(OptionBuilder.create("commandfile"));
		
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("(Optional) Do a test run (do not execute commands)");
		// This option takes an argument too; any value turns on the test run.
		options.addOption(OptionBuilder.create("test"));
		
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("loop");
		OptionBuilder.withDescription("(Optional) Loop variable i, i.e. 1,2,9 iterates from 1 to 9 with step size 2");
		options.addOption(OptionBuilder.create("loop"));
		
		if (args.length == 0)
		{
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("NSSH", options);
			return;
		}
		
		// Standard input serves the username and password prompts; it is replaced below when
		// commands come from an option or file.
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		
		Parser parser = new BasicParser();
		CommandLine cl = parser.parse(options, args);
		
		String usr = cl.getOptionValue("usr");
		if (usr == null) {
			System.out.print("username: ");
			usr = in.readLine();
		}
		
		String pwd = cl.getOptionValue("pwd");
		if (pwd == null) {
			pwd = readPwd(in);
		}

		String[] hosts = cl.getOptionValue("hosts").split(",");
		
		int loopStart=0, loopStep=0, loopEnd=0;
		boolean useLoop = false;
		if (cl.getOptionValue("loop") != null) {
			useLoop = true;
			String loop = cl.getOptionValue("loop");
			StringTokenizer st = new StringTokenizer(loop, ",");
			// Exactly three comma-separated integers are expected; fewer make nextToken throw.
			loopStart = Integer.parseInt(st.nextToken());
			loopStep = Integer.parseInt(st.nextToken());
			loopEnd = Integer.parseInt(st.nextToken());
			
			int count = 0;
			// Counts first: the loop stops only when i lands exactly on loopEnd+loopStep, so 1,2,9
			// visits 1,3,5,7,9 (count 5), while 1,2,8 never reaches 10 and is stopped by the
			// 100000 limit.
			for (int i=loopStart; i!=loopEnd+loopStep; i+=loopStep)
				if (++count > 100000)
					throw new Exception("ERROR: more than 100000 iterations detected, exiting...");
			
			// Only the first host is kept, as a pattern; e.g. "node{i}" with loop 1,1,3 gives
			// node1, node2 and node3.
			String host = hosts[0];
			hosts = new String[count];
			int k = 0;
			for (int i=loopStart; i!=loopEnd+loopStep; i+=loopStep)
			{
				hosts[k] = evaluate(host, "i", i);
				System.out.println("Iterate host #" + i + " = " + hosts[k]);
				++k;
			}
		}
		
		Connection[] cons = new Connection[hosts.length];

		if (cl.getOptionValue("commands") != null)
		{
			String cmds = "";
			String[] cds = cl.getOptionValue("commands").split(",");
			// Each comma-separated command becomes one line, so the command loop reads them like
			// typed input and stops at their end.
			for (int c=0; c<cds.length; ++c) cmds += cds[c] + "\r\n";
			in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(cmds.getBytes())));
		}
		
		// Checked after the commands option, so a command file wins when both are given.
		if (cl.getOptionValue("commandfile") != null)
			in = new BufferedReader(new InputStreamReader(new FileInputStream(cl.getOptionValue("commandfile"))));

		
		boolean testRun = false;
		if (cl.getOptionValue("test") != null) testRun = true;
		
		ServerHostKeyVerifier verifier = knownHosts();
		try
		{
			for (int i=0; i<cons.length; i++) {
				try
				{
					// A failure on one host is only printed; later commands are still attempted on
					// it, with any errors printed the same way.
					cons[i] = new Connection(hosts[i]);
					cons[i].connect(verifier);
					if (!cons[i].authenticateWithPassword(usr, pwd))
						throw new RuntimeException("authentication failed");
					System.out.println("login to " + hosts[i] + " successful");
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		
			while (true)
			{
				System.out.print("command> ");
				String line = in.readLine();
				if (line == null || line.trim().equals("exit"))
					break;
				
				// k follows the same sequence that built the host names, so each host gets the
				// loop value that produced its name; without a loop the 0-based host index is
				// used.
				int k = loopStart;
				for (int i=0; i<cons.length; i++)
				{
					try
					{
						String xline = evaluate(line, "i", useLoop ? k : i);
						System.out.println("host    = " + hosts[i]);
						System.out.println("command = " + xline);
						if (!testRun)
						{
							Session sess = cons[i].openSession();
							sess.execCommand(xline);
	
							// Each command gets its own session, whose stdout is printed before
							// its stderr and which is closed afterwards.
							System.out.println(GenUtil.readUrl(sess.getStdout()));
							System.err.println(GenUtil.readUrl(sess.getStderr()));
							sess.close();
						} else
							System.out.println("TEST RUN ONLY, WILL NOT EXECUTE!");
					} catch (Throwable t) {
						t.printStackTrace();
					}
					// k advances even when the host failed, keeping later hosts paired with their
					// loop values.
					k+=loopStep;
				}
			}
		} finally {
			// Closes every connection on the way out, also after an exception, ignoring errors
			// from each close.
			for (int i=0; i<cons.length; i++) {
				try {
					cons[i].close();
				} catch (Exception ignored) {}
			}
		}
	}
}
