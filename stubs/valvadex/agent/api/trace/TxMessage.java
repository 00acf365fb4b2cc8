// Stand-in for the valvadex agent: message steps.
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;

public class TxMessage {

	public static void trace(TraceContext ctx, String title, String text) {
		TraceContext.step(ctx, title + " " + text);
	}
}
