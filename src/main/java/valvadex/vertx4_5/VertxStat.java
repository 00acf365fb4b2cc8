/*
 * Names a stat entry and flags whether its end should be recorded.
 */
package valvadex.vertx4_5;

class VertxStat {

	public String name;
	public boolean traceVertxStat = false;
}
