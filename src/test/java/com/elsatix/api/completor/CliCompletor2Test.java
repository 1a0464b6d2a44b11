/*
 * Tests command line completion over DemoApi: @Doc methods and the @SubApi method admin are
 * offered but notOffered is not, parameters are offered as -name, their values come from the class
 * named in @Par, and "vm" comes from the dynamic service metadata. Each check also asserts the
 * buffer position that complete returns, where the candidates start.
 */
package com.elsatix.api.completor;

import static org.junit.Assert.assertEquals;

import com.elsatix.api.Doc;
import com.elsatix.api.Par;
import com.elsatix.api.SubApi;
import com.elsatix.api.dynamic.MetaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CliCompletor2Test {

	public interface Admin {
		@Doc
		void restart(@Par(name = "force") boolean force);
	}

	public interface DemoApi {
		@Doc
		void getData(@Par(name = "limit") int limit,
				@Par(name = "format", completor = "com.elsatix.api.completor.CliCompletor2Test$Formats") String format);

		@Doc
		void getInfo();

		@SubApi
		Admin admin();

		void notOffered();
	}

	public static class Formats implements ParamCompletor {
		List<String> formats;

		public void init() {
			formats = Arrays.asList("json", "xml", "jsonl");
		}

		public List<String> completeParam(Par param, String currentVal) {
			List<String> res = new ArrayList<String>();
			for (String f : formats)
				if (f.startsWith(currentVal))
					res.add(f);
			return res;
		}
	}

	private final CliCompletor2 completor = new CliCompletor2(DemoApi.class);
	{
		final MetaData meta = new MetaData();
		meta.subServices.add(new MetaData.SubserviceMetaData("vm"));
		meta.methods.add(new MetaData.MethodMetaData("vm", "start"));
		meta.methods.add(new MetaData.MethodMetaData("vm", "stop"));
		// "disk" has a method but no subservice entry, so it is never offered at the root.
		meta.methods.add(new MetaData.MethodMetaData("disk", "stat"));
		// Only DemoApi gets metadata; for the Admin sub API the provider returns null.
		completor.setDynamicServiceMetaDataProvider(api -> api == DemoApi.class ? meta : null);
	}

	private String complete(String buffer, int pos) {
		List<String> list = new ArrayList<String>();
		assertEquals(pos, completor.complete(buffer, buffer.length(), list));
		return String.join("|", list);
	}

	@Test
	public void completesMethodsSubApisParametersAndDynamicServices() {
		// Candidates come sorted with a trailing space, and "GET" shows that method names match
		// regardless of case.
		assertEquals("admin |getData |getInfo |vm ", complete("", 0));
		assertEquals("getData |getInfo ", complete("GET", 0));
		assertEquals("restart ", complete("admin ", 6));
		assertEquals("restart ", complete("admin re", 6));
		assertEquals("-limit ", complete("getData ", 8));
		// 17 is the index of "-f", the word being completed; the parameter name gets no trailing
		// space.
		assertEquals("-format", complete("getData -limit 5 -f", 17));
		// 25 is where "js" starts, and the values are the prefix matches from
		// Formats.completeParam.
		assertEquals("json|jsonl", complete("getData -limit 5 -format js", 25));
		assertEquals("start |stop ", complete("vm ", 3));
		assertEquals("stop ", complete("vm sto", 3));
		// a later line starts again at the root API
		assertEquals("getData |getInfo ", complete("get", 0));
		assertEquals("a quoted arg", completor.parseBuffer("getData \"a quoted arg\"")[1]);
	}
}
