// Stand-in for the valvadex agent: the live transactions by txid, and the one bound to each thread.
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceContextManager {

	public static final Map<Long, TraceContext> contexts = new ConcurrentHashMap<>();
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();

	public static TraceContext getContext(long txid) {
		return contexts.get(txid);
	}

	public static void attach(TraceContext ctx) {
		local.set(ctx);
	}

	public static void detach() {
		local.remove();
	}

	public static TraceContext getLocalContext() {
		return local.get();
	}
}
