// Stand-in for the valvadex agent: prints to standard output.
package valvadex.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {

	private static final Map<String, Long> last = new ConcurrentHashMap<>();

	public static void println(String id, String message) {
		System.out.println("[" + id + "] " + message);
	}

	public static void println(String id, Throwable t) {
		println(id, String.valueOf(t));
	}

	public static void println(String id, int seconds, String message) {
		if (checkOk(id, seconds)) {
			println(id, message);
		}
	}

	// Yes at most once per id in the given seconds.
	public static synchronized boolean checkOk(String id, int seconds) {
		long now = System.currentTimeMillis();
		Long then = last.get(id);
		if (then != null && now - then < seconds * 1000L) {
			return false;
		}
		last.put(id, now);
		return true;
	}
}
