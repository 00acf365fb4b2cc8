// Stand-in for the valvadex agent: keeps what is to run when the settings change.
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfObserver {

	public static final Map<String, Runnable> observers = new ConcurrentHashMap<>();

	public static void add(String name, Runnable observer) {
		observers.put(name, observer);
	}
}
