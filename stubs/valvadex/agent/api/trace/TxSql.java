// Stand-in for the valvadex agent: SQL steps.
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;

public class TxSql {

	public static void sql(TraceContext ctx, String dbhost, String sql, String params, int elapsed, Throwable error) {
		TraceContext.step(ctx, "SQL " + dbhost + " " + sql + TraceContext.took(elapsed, error));
	}
}
