// Stand-in for the valvadex agent: HTTP call steps.
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.util.DateUtil;

public class TxHttpC {

	public static HttpcContext startHttpCall(HttpCallSpec spec) {
		HttpcContext hc = new HttpcContext();
		hc.spec = spec;
		hc.stime = DateUtil.nanoToMillis();
		return hc;
	}

	public static void endHttpc(HttpcContext hc, int status, String message, Throwable error) {
		trace(hc.context, hc.spec.host, hc.spec.port, hc.spec.url, (int) (DateUtil.nanoToMillis() - hc.stime), status,
				message, error);
	}

	public static void trace(TraceContext ctx, String host, int port, String path, int elapsed, int status,
			String message, Throwable error) {
		TraceContext.step(ctx, "HTTPC " + host + ":" + port + path + " " + status + (message == null ? "" : " " + message)
				+ TraceContext.took(elapsed, error));
	}
}
