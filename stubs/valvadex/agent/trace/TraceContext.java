// Stand-in for the valvadex agent: a live transaction and the steps reported into it.
package valvadex.agent.trace;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import valvadex.agent.Logger;
import valvadex.util.DateUtil;

public class TraceContext {

	private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

	public long txid = next();
	public Object option;
	public int status;
	public Thread thread;
	public long mtid;

	public String method;
	public String uri;
	public String remoteAddr;
	public final long stime = DateUtil.nanoToMillis();
	public int elapsed;
	public Throwable error;
	public final List<String> steps = new CopyOnWriteArrayList<>();

	public static long next() {
		return ids.incrementAndGet();
	}

	public static String transferPOID() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}

	public static long getNextCallerStepId() {
		return next();
	}

	public String transferSPEC_URL1() {
		return uri;
	}

	// mtid,caller txid,caller step id; the called side takes the mtid from its head.
	public String transferMTID_CALLERTX(long stepId) {
		return mtid + "," + txid + "," + stepId;
	}

	// Adds a step to the transaction; with no transaction it is only printed.
	public static void step(TraceContext ctx, String step) {
		if (ctx == null) {
			Logger.println("STEP", step);
		} else {
			ctx.steps.add(step);
		}
	}

	public static String took(int elapsed, Throwable error) {
		return " " + elapsed + " ms" + (error == null ? "" : " error=" + error);
	}

	@Override
	public String toString() {
		return "txid=" + txid + " mtid=" + mtid + " " + method + " " + uri + " from " + remoteAddr + " status=" + status
				+ took(elapsed, error) + " steps=" + steps;
	}
}
