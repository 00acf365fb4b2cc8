// Stand-in for the valvadex agent: the response of a web transaction.
package valvadex.agent.api.trace;

public interface Response {

	int getStatus();

	boolean sendRedirect(String url);

	boolean sendMessage(String message);

	boolean sendHtml(String html);

	String getHeader(String key);

	boolean setNewClientCookie(long wclientid);
}
