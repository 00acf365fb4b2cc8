// Stand-in for the valvadex agent: an HTTP call started and not yet ended.
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcContext {

	public TraceContext context;
	public HttpCallSpec spec;
	public long stime;
}
