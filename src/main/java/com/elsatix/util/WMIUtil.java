package com.elsatix.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads WMI classes through Windows' wmic.
 *
 */
public class WMIUtil {

	/**
	 * What wmic returned.
	 */
	public static class WMIResult {
		private final List<Map<String, String>> parsed = new ArrayList<Map<String, String>>();

		/**
		 * @return one map per instance, property name to value
		 */
		public List<Map<String, String>> getParsedResult() {
			return parsed;
		}
	}

	/**
	 * Runs "wmic [/node:host] wmiClass [where condition] get /format:list".
	 * @param host the host, null for this one
	 * @param wmiClass the WMI class or wmic alias, e.g. group
	 * @param where the where condition, null for all instances
	 * @param redirectErrorStream passed on to {@link Exec#run}
	 * @return the instances
	 * @throws IOException if wmic fails
	 */
	public WMIResult wmiGet(String host, String wmiClass, String where, boolean redirectErrorStream) throws IOException {
		List<String> cmd = new ArrayList<String>();
		cmd.add("wmic");
		if (host != null)
			cmd.add("/node:" + host);
		cmd.add(wmiClass);
		if (where != null) {
			cmd.add("where");
			cmd.add(where);
		}
		cmd.add("get");
		cmd.add("/format:list");
		Exec.ExecResult er = Exec.run(cmd.toArray(new String[cmd.size()]), null, 60000, redirectErrorStream);
		if (er.exit != 0)
			throw new IOException("wmic failed: " + er.err);

		// instances are blocks of "Name=Value" lines, separated by empty lines
		WMIResult res = new WMIResult();
		Map<String, String> instance = new LinkedHashMap<String, String>();
		for (String line : (er.out + "\n").split("\r*\n", -1)) {
			int i = line.indexOf('=');
			if (i > 0)
				instance.put(line.substring(0, i), line.substring(i + 1));
			else if (line.trim().isEmpty() && !instance.isEmpty()) {
				res.parsed.add(instance);
				instance = new LinkedHashMap<String, String>();
			}
		}
		return res;
	}
}
