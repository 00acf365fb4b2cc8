// Stand-in for the valvadex agent: the target of an HTTP call.
package valvadex.agent.api.trace;

public class HttpCallSpec {

	public String driver;
	public String host;
	public int port;
	public String url;
}
