// Stand-in for the valvadex agent: number conversions that give 0 for what is no number.
package valvadex.util;

public class CastUtil {

	public static long clong(Object value) {
		try {
			return Long.parseLong(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static int cint(Object value) {
		return (int) clong(value);
	}
}
