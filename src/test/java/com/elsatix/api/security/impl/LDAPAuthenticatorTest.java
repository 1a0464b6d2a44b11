package com.elsatix.api.security.impl;

import static org.junit.Assert.fail;

import com.elsatix.api.exception.ApiSecurityException;

import java.net.ServerSocket;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LDAPAuthenticatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void kerberosLoginAgainstTheDomainController() throws Exception {
		int port;
		// Opening and closing a ServerSocket on port 0 yields a port that is free at that moment,
		// which the KDC then binds for both TCP and UDP.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		SimpleKdcServer kdc = new SimpleKdcServer();
		kdc.setWorkDir(tmp.newFolder());
		kdc.setKdcHost("127.0.0.1");
		kdc.setKdcRealm("EXAMPLE.COM");
		kdc.setAllowUdp(true);
		kdc.setKdcTcpPort(port);
		kdc.setKdcUdpPort(port);
		kdc.init();
		kdc.start();
		// Kerby points the JVM at its own file: only the one Authentication writes may be in play
		System.clearProperty("java.security.krb5.conf");
		try {
			kdc.createPrincipal("ann@EXAMPLE.COM", "s3cret");
			// The domain is lower case while the realm is EXAMPLE.COM, so the authenticator has to
			// derive the realm from the domain on its own.
			LDAPAuthenticator auth = new LDAPAuthenticator("example.com", "127.0.0.1:" + port);
			RMISessionContext ctx = new RMISessionContext(null);
			ctx.updateSessionData("EXAMPLE\\ann", "s3cret");
			auth.authenticate(ctx);

			// Going back to a bare user name also covers the path without a domain prefix.
			ctx.updateSessionData("ann", "wrong");
			try {
				auth.authenticate(ctx);
				fail();
			} catch (ApiSecurityException expected) {
			}
		} finally {
			kdc.stop();
		}
	}
}
