// Stand-in for the valvadex agent: the switches and header names of multi-server tracing.
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfMTrace {

	public static String _trace_mtrace_poid_key = "x-valvadex-poid";
	public static String _trace_mtrace_spec_key1 = "x-valvadex-spec";
	public static String _trace_mtrace_caller_key = "x-valvadex-caller";

	public static boolean mtrace_enabled = Configure.getInstance().getBoolean("mtrace_enabled", false);
	public static boolean stat_mtrace_enabled = Configure.getInstance().getBoolean("stat_mtrace_enabled", false);
	public static boolean mtid_mtrace_enabled = Configure.getInstance().getBoolean("mtid_mtrace_enabled", false);
}
