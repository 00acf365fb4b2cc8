// Stand-in for the valvadex agent: the stats of Vert.x requests sent (SQL queries and event-bus messages).
package valvadex.agent.app.vertx;

public class VertxSendRequestStatCollector extends StatCollector {

	private static final VertxSendRequestStatCollector instance = new VertxSendRequestStatCollector();

	public static VertxSendRequestStatCollector getInstance() {
		return instance;
	}
}
