/*
 * Carries state from a tracer start callback to its end callback: the agent transaction, one step,
 * stat bookkeeping, the start time and a Status that selects how the end callback finishes.
 */
package valvadex.vertx4_5;

import valvadex.agent.trace.TraceContext;

public class TraceData {

	public enum Status {
		NONE, TRACE_WEB, TRACE_NONE_WEB, SQL, CALL, MESSAGE
	};

	public TraceContext ctx;

	public Step step = new Step();

	public VertxStat vertxStat = new VertxStat();
	public long stime;
	public long etime;
	public Object data;
	public Status status = Status.NONE;

	@Override
	public String toString() {
		return "TraceData [ctx=" + ctx + ", step=" + step + ", data=" + data + ", status=" + status + "]";
	}

}
