/*
 * Tests two aspects against this class's own public methods: a method filter, which blocks a call
 * by throwing AspectBreakExceutionException with a fixed message, and logging to stdout, whose
 * output is captured by swapping System.out. The helpers turn a method name into an ApiMethod and
 * one perform call into a blocked or passed flag.
 */
package com.elsatix.api.aop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elsatix.api.exception.APIException;
import com.elsatix.api.exception.AspectBreakExceutionException;
import com.elsatix.api.misc.ApiMethod;
import com.elsatix.api.security.SessionContext;
import com.elsatix.api.security.impl.RMISessionContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AspectsTest {

	public void getData(String id, int limit) {
	}

	public void setData() {
	}

	/**
	 * Matches by name only and returns the first public method found, so each name used here must
	 * have one overload.
	 */
	static ApiMethod method(String name) throws Exception {
		for (java.lang.reflect.Method m : AspectsTest.class.getMethods())
			if (m.getName().equals(name))
				return new ApiMethod(m);
		throw new NoSuchMethodException(name);
	}

	static boolean blocked(Aspect a, String name) throws Exception {
		try {
			// The session context is null, so the filter's decisions are checked without one.
			a.perform(null, method(name));
			return false;
		} catch (AspectBreakExceutionException e) {
			assertEquals("Execution of " + name + " was prohibited by " + a.getClass().getSimpleName(), e.getMessage());
			return true;
		}
	}

	@Test
	public void methodFilterAllowsOrBlocksByPrefixOrRegex() throws Exception {
		MethodFilter allow = new MethodFilter("get", MethodFilter.ALLOW_PATTERN);
		assertEquals(false, blocked(allow, "getData"));
		assertEquals(true, blocked(allow, "setData"));
		MethodFilter filter = new MethodFilter("get", MethodFilter.FILTER_PATTERN);
		assertEquals(true, blocked(filter, "getData"));
		assertEquals(false, blocked(filter, "setData"));
		// A pattern that is not a plain prefix still works as a regex: "s.tD.*" lets setData pass.
		assertEquals(false, blocked(new MethodFilter("s.tD.*", MethodFilter.ALLOW_PATTERN), "setData"));
		// A null pattern lets every method pass.
		assertEquals(false, blocked(new MethodFilter(null, MethodFilter.ALLOW_PATTERN), "setData"));
		try {
			// A mode that matches neither pattern constant, here 0, must be rejected with
			// APIException.
			new MethodFilter("get", 0);
			fail();
		} catch (APIException expected) {
		}
	}

	@Test
	public void loggingFillsTheTemplateUnlessTheConditionSaysNo() throws Exception {
		RMISessionContext ctx = new RMISessionContext(null);
		ctx.updateSessionData("joe", "pw");
		PrintStream saved = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes each logged line reach buf before it is split below.
		System.setOut(new PrintStream(buf, true));
		try {
			LoggingCondition onlyGet = (SessionContext s, ApiMethod m) -> m.getMethod().getName().startsWith("get");
			Logging log = new StdoutLogging("%user% called %method% as %methodLong% at %datetime%",
					Aspect.AspectExecution.AFTER_INVOCATION, onlyGet);
			// onlyGet refuses setData, so this call writes nothing; the condition-free logger
			// below does write setData, which gives exactly two lines.
			log.perform(ctx, method("setData"));
			log.perform(ctx, method("getData"));
			new StdoutLogging("%method%", null).perform(ctx, method("setData"));
		} finally {
			System.setOut(saved);
		}
		// \R splits on any line break, so the check also holds where println ends lines with \r\n.
		String[] out = buf.toString().split("\\R");
		assertTrue(out[0], out[0].matches("joe called getData as getData\\(java.lang.String, int\\) at \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("setData", out[1]);
		assertEquals(2, out.length);
	}
}
