// Stand-in for the valvadex agent: count, errors and total elapsed time per name.
package valvadex.agent.app.vertx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.agent.Logger;

public class StatCollector {

	public static class Stat {
		public int active;
		public int count;
		public int errors;
		public long elapsed;
	}

	public final Map<String, Stat> stats = new ConcurrentHashMap<>();

	public Stat get(String name) {
		return stats.computeIfAbsent(name, k -> new Stat());
	}

	public synchronized void startTrace(String name, long time) {
		get(name).active++;
	}

	public synchronized void endTrace(String name, int elapsed, Throwable error) {
		Stat s = get(name);
		s.active--;
		s.count++;
		s.elapsed += elapsed;
		if (error != null) {
			s.errors++;
		}
		Logger.println(getClass().getSimpleName(),
				name + " count=" + s.count + " errors=" + s.errors + " elapsed=" + s.elapsed + " ms");
	}
}
