// Stand-in for the valvadex agent: the stats of Vert.x requests received (event-bus messages consumed outside a transaction).
package valvadex.agent.app.vertx;

public class VertxReceiveRequestStatCollector extends StatCollector {

	private static final VertxReceiveRequestStatCollector instance = new VertxReceiveRequestStatCollector();

	public static VertxReceiveRequestStatCollector getInstance() {
		return instance;
	}
}
