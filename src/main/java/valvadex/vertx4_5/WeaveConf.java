/*
 * Reads trace_vertx_message_step_enabled (default false) from the agent configuration when the
 * class initializes. It also registers config() with ConfObserver under the plugin title, so
 * configuration changes reload the flag.
 */
package valvadex.vertx4_5;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {

	public static String weaving_plugin_title="weaving@vertx-4.5.9"; 

	public static boolean trace_vertx_message_step_enabled = false;
	
	static {
		config();
		ConfObserver.add(weaving_plugin_title, new Runnable() {
			public void run() {
				config();
			}
		});
	}

	protected static void config() {
		Configure conf = Configure.getInstance();

		trace_vertx_message_step_enabled 
				= conf.getBoolean("trace_vertx_message_step_enabled", false);

	}
}
