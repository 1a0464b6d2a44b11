/*
 * Tests the LDAP JAAS login module, LDAPAttribtueMapper and LDAPRoleMapper against two UnboundID
 * in-memory directories that play domain controllers. Both hold the same user "ann" with different
 * passwords, so a login with "pw" only succeeds if the module moves on from the first server to
 * the second. An interceptor turns binds as user@domain into binds to the user's entry. The
 * servers are created per test instance and shut down after each test.
 */
package com.elsatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elsatix.api.security.impl.LDAPAttribtueMapper;
import com.elsatix.api.security.impl.LDAPRoleMapper;
import com.elsatix.api.security.impl.RMISessionContext;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

public class AuthenticationLoginModuleLDAPTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * refusing holds password "old" and accepting holds "pw".
	 */
	private final InMemoryDirectoryServer refusing, accepting;

	public AuthenticationLoginModuleLDAPTest() throws Exception {
		refusing = domainController("old");
		accepting = domainController("pw");
	}

	/**
	 * A directory standing in for a domain controller: binds as user@domain reach the user's entry.
	 */
	static InMemoryDirectoryServer domainController(String annPassword) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Without a schema the server accepts the "user" object class and the memberOf attribute.
		config.setSchema(null);
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
				SimpleBindRequest bind = request.getRequest();
				// Only bind names with exactly one "@" are rewritten; others, such as full DNs, go
				// through unchanged.
				String[] user = bind.getBindDN().split("@");
				if (user.length == 2)
					request.setRequest(new SimpleBindRequest("cn=" + user[0] + ",dc=example,dc=com", bind.getPassword().getValue()));
			}
		});
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		server.add("dn: cn=ann,dc=example,dc=com", "objectClass: user", "sAMAccountName: ann", "userPassword: " + annPassword,
				"mail: ann@example.com", "memberOf: CN=eCloudManager Operators,OU=Groups,DC=example,DC=com",
				"memberOf: CN=Builders,OU=Groups,DC=example,DC=com");
		server.startListening();
		return server;
	}

	@After
	public void stop() {
		refusing.shutDown(true);
		accepting.shutDown(true);
	}

	@Test
	public void loginMapsGroupsToRolesTryingEachServer() throws Exception {
		// The first server (ldap.url) refuses "pw", so success requires trying the ldap0 entry. In
		// "Builders#Developers:Nobody#Never", pairs are separated by ":" and each maps a group to
		// an extra role after "#".
		AuthenticationTest.useModules(tmp, "com.elsatix.util.AuthenticationLoginModuleLDAP required"
				+ " ldap.url=\"ldap://127.0.0.1:" + refusing.getListenPort() + "\" ldap.domain=\"example.com\""
				+ " ldap0.url=\"ldap://127.0.0.1:" + accepting.getListenPort() + "\" ldap0.domain=\"example.com\""
				+ " ldap.userdefinedgroup=\"Builders#Developers:Nobody#Never\"");

		// Builders adds Developers; Nobody adds nothing because ann is not in such a group.
		assertEquals(new HashSet<String>(Arrays.asList("eCloudManager Operators", "Builders", "Developers")),
				new HashSet<String>(new Authentication().authenticateWithPassword("ann", "pw")));
		AuthenticationTest.assertFails("ann", "wrong");

		RMISessionContext ctx = new RMISessionContext(null);
		ctx.updateSessionData("EXAMPLE\\ann", "pw");
		// The "EXAMPLE\ann" form must resolve to the same entry as the plain name.
		assertEquals("ann@example.com", new LDAPAttribtueMapper().getUserAttributes(ctx).get("mail"));
	}

	@Test
	public void roleMapperAsksTheDirectory() throws Exception {
		LDAPRoleMapper mapper = new LDAPRoleMapper("ldap://127.0.0.1:" + accepting.getListenPort(), "example.com");
		RMISessionContext ctx = new RMISessionContext(mapper);
		ctx.updateSessionData("ann", "pw");
		assertTrue(mapper.isInRole(ctx, "Builders"));
		assertFalse(mapper.isInRole(ctx, "Administrators"));
	}
}
