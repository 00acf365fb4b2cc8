// Stand-in for the valvadex agent: time helpers.
package valvadex.util;

public class DateUtil {

	public static long nanoToMillis() {
		return System.nanoTime() / 1000000L;
	}
}
