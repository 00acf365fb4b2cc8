/*
 * Holds one traced step: start and end times, extracted tags and attached data.
 */
package valvadex.vertx4_5;

import java.util.Map;

class Step {

	public long stime;
	public long etime;
	public Map<String, String> tags;
	public Object data;
}
