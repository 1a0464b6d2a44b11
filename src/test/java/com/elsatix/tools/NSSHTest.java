package com.elsatix.tools;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Collections;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NSSHTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// what the last run printed on System.err
	static String err;

	/**
	 * err is set inside finally so that stderr is captured even when main throws.
	 */
	static String run(String... args) throws Exception {
		PrintStream out = System.out, oldErr = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream(), errBuf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		System.setErr(new PrintStream(errBuf, true));
		try {
			NSSH.main(args);
		} finally {
			System.setOut(out);
			System.setErr(oldErr);
			err = errBuf.toString();
		}
		return buf.toString();
	}

	@Test
	public void withoutArgumentsPrintsUsage() throws Exception {
		assertTrue(run().contains("usage: NSSH"));
	}

	@Test
	public void testRunExpandsTheLoopInHostAndCommands() throws Exception {
		// "{i}" in hosts and commands is replaced by the loop value, and expressions like "{i-1}"
		// and "{i+10}" are computed: with i = 1 the second command becomes "ls /d0/11".
		String out = run("-hosts", "node{i}.invalid,ignored.invalid", "-usr", "u", "-pwd", "p", "-loop", "1,2,5",
				"-commands", "echo {i},ls /d{i-1}/{i+10}", "-test", "yes");
		assertTrue(out, out.contains("Iterate host #3 = node3.invalid"));
		assertTrue(out, out.contains("host    = node5.invalid\ncommand = echo 5\nTEST RUN ONLY, WILL NOT EXECUTE!"));
		assertTrue(out, out.contains("host    = node1.invalid\ncommand = ls /d0/11"));
		// With -loop only the first entry of -hosts is used, so "ignored.invalid" must never be
		// printed.
		assertTrue(out, !out.contains("ignored"));
	}

	@Test
	public void runsTheCommandsOnEachHostOverSsh() throws Exception {
		// NSSH always connects to port 22; the server offers what trilead-ssh2 speaks
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(22);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
		keys.setAlgorithm("RSA");
		sshd.setKeyPairProvider(keys);
		// Key exchange is limited to diffie-hellman-group14 and signatures to ssh-rsa, so the
		// client has to negotiate exactly these.
		sshd.setKeyExchangeFactories(Collections.singletonList(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg14)));
		sshd.setSignatureFactories(Collections.<NamedFactory<Signature>>singletonList(BuiltinSignatures.rsa));
		final int[] logins = { 0 };
		// The prefix increments the counter on every password attempt and is always true, so
		// logins[0] counts attempts whatever their result.
		sshd.setPasswordAuthenticator((user, pass, session) -> ++logins[0] > 0 && "ann".equals(user) && "s3cret".equals(pass));
		sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
		sshd.start();
		// NSSH trusts the host keys in ~/.ssh/known_hosts
		String home = System.getProperty("user.home");
		System.setProperty("user.home", tmp.getRoot().getPath());
		File knownHosts = new File(tmp.newFolder(".ssh"), "known_hosts");
		Files.write(knownHosts.toPath(), ("127.0.0.1 " + PublicKeyEntry.toString(keys.loadKeys(null).iterator().next().getPublic()) + "\n").getBytes());
		try {
			String out = run("-hosts", "127.0.0.1,localhost", "-usr", "ann", "-pwd", "s3cret", "-commands", "expr {i} + 40,ls /nowhere");
			assertTrue(out, out.contains("login to 127.0.0.1 successful") && out.contains("login to localhost successful"));
			assertTrue(out, out.contains("host    = 127.0.0.1\ncommand = expr 0 + 40\n40\n"));
			assertTrue(out, out.contains("host    = localhost\ncommand = expr 1 + 40\n41\n"));
			assertTrue(err, err.contains("/nowhere"));

			out = run("-hosts", "127.0.0.1", "-usr", "ann", "-pwd", "wrong", "-commands", "expr {i} + 40");
			assertTrue(err, err.contains("authentication failed"));
			// A rejected password must print no success message and run no command.
			assertTrue(out, !out.contains("successful") && !out.contains("40\n40"));

			// a host whose key differs from the known one, or is not known, gets no password
			String otherKey = PublicKeyEntry.toString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic());
			for (String known : new String[] { "127.0.0.1 " + otherKey + "\n", "" }) {
				Files.write(knownHosts.toPath(), known.getBytes());
				// The counter is reset so the next check can prove that no password was sent to
				// the host.
				logins[0] = 0;
				out = run("-hosts", "127.0.0.1", "-usr", "ann", "-pwd", "s3cret", "-commands", "expr {i} + 40");
				assertTrue(err, err.contains("the ssh-rsa key of 127.0.0.1") && logins[0] == 0 && !out.contains("40\n40"));
			}
		} finally {
			System.setProperty("user.home", home);
			sshd.stop();
		}
	}
}
