// Stand-in for the valvadex agent: starts and ends web transactions.
package valvadex.agent.api.trace;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;

public class TxTrace {

	// The ended transactions, in the order they ended.
	public static final BlockingQueue<TraceContext> ended = new LinkedBlockingQueue<>();

	public static TraceContext startHttpTx(Request req, Response res) {
		TraceContext ctx = new TraceContext();
		ctx.method = req.getMethod();
		ctx.uri = req.getRequestURI();
		ctx.remoteAddr = req.getRemoteAddr();
		String caller = req.getHeader(ConfMTrace._trace_mtrace_caller_key);
		if (caller != null) {
			ctx.mtid = CastUtil.clong(caller.split(",")[0]);
		} else if (ConfMTrace.mtid_mtrace_enabled) {
			ctx.mtid = TraceContext.next();
		}
		TraceContextManager.contexts.put(ctx.txid, ctx);
		return ctx;
	}

	public static void endHttpTx(TraceContext ctx, Throwable error) {
		ctx.elapsed = (int) (DateUtil.nanoToMillis() - ctx.stime);
		ctx.error = error;
		TraceContextManager.contexts.remove(ctx.txid);
		Logger.println("TX", ctx.toString());
		ended.add(ctx);
	}
}
