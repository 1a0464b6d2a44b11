/*
 * Checks Basic authentication through a real HTTP round trip. An embedded Jetty server on a free
 * port sends every path to EchoServlet, which calls AuthHelper.handleBasicAuth and writes back
 * either the decoded user and password or the exception message. The test makes two requests on
 * fresh connections: one with no Authorization header, which must get the 401 challenge, and one
 * with credentials, which must be echoed.
 */
package com.elsatix.api.security;

import static org.junit.Assert.assertEquals;

import com.elsatix.api.exception.ApiSecurityException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class AuthHelperTest {

	/**
	 * Writes "user/pass" on success so the client can see exactly how the header was split, or
	 * writes the ApiSecurityException message when handleBasicAuth refuses.
	 */
	public static class EchoServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			try {
				SessionContext ctx = AuthHelper.handleBasicAuth(req, resp);
				resp.getWriter().print(ctx.getUser() + "/" + ctx.getPass());
			} catch (ApiSecurityException e) {
				resp.getWriter().print(e.getMessage());
			}
		}
	}

	@Test
	public void basicAuthGivesTheCredentialsOrTheChallenge() throws Exception {
		// Port 0 lets Jetty pick a free port; the real one is read from the connector only after
		// start().
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new EchoServlet()), "/*");
		server.setHandler(context);
		server.start();
		try {
			URL url = new URL("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/api");
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			assertEquals(401, c.getResponseCode());
			assertEquals("Basic realm=\"REST RPC Service\"", c.getHeaderField("WWW-Authenticate"));

			// Each attempt needs its own connection, because an HttpURLConnection sends one
			// request.
			c = (HttpURLConnection) url.openConnection();
			c.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString("joe:pa:ss".getBytes(StandardCharsets.UTF_8)));
			assertEquals(200, c.getResponseCode());
			// The password "pa:ss" keeps its colon, so the credentials must be split only at the
			// first colon: "joe:pa:ss" gives user "joe" and password "pa:ss".
			assertEquals("joe/pa:ss", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			server.stop();
		}
	}
}
