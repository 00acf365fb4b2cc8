/*
 * Adapts a Vert.x HTTP/1.x server response to the agent's Response interface. Only the status code
 * and the headers are read. The send and cookie calls act on nothing and return false.
 */
package valvadex.vertx4_5;

import io.vertx.core.http.impl.Http1xServerResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;

public class ResponseW  implements Response {

	/**
	 * Static, so it is shared by all instances; it lets only the first ten getStatus failures be
	 * logged.
	 */
	private static int logCount = 10;
	
	private Http1xServerResponse resp;

	public ResponseW(Http1xServerResponse resp) {
		this.resp = resp;
	}

	@Override
	public int getStatus() {
		try {
			if (resp == null)
				return 200;
			return resp.getStatusCode();
		}catch (Throwable t) {
			if (logCount-- > 0)
				Logger.println("Vertx 4.5.9", "invalid Http1ServerResponse: " + t.toString());
			return 200;
		}
	}

	@Override
	public boolean sendRedirect(String url) {
		return false;
	}

	@Override
	public boolean sendMessage(String message) {
		return false;
	}

	@Override
	public boolean sendHtml(String html) {
		return false;
	}

	@Override
	public String getHeader(String key) {
		return resp.headers().get(key);
	}

	@Override
	public boolean setNewClientCookie(long wclientid) {
		return false;
	}

}
