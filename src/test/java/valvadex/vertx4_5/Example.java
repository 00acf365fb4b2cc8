package valvadex.vertx4_5;

import io.vertx.core.AsyncResult;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.spi.tracing.VertxTracer;
import io.vertx.core.tracing.TracingOptions;
import io.vertx.pgclient.PgBuilder;
import io.vertx.sqlclient.Pool;
import io.vertx.sqlclient.Tuple;

/**
 * Does the agent's part: installs WeaveVertxTracer in a Vert.x, which serves /, /call, /bus and
 * /sql?n=41 on -Dport (8080), with PostgreSQL at -Dpg.uri.
 */
public class Example {

	static final String PG_URI = System.getProperty("pg.uri", "postgresql://postgres:postgres@localhost:5432/postgres");

	public static Vertx start(int port, String pgUri) throws Exception {
		Vertx vertx = Vertx.vertx(new VertxOptions().setTracingOptions(
				new TracingOptions().setFactory(o -> new WeaveVertxTracer<>(VertxTracer.NOOP))));
		HttpClient client = vertx.createHttpClient();
		Pool pg = PgBuilder.pool().connectingTo(pgUri).using(vertx).build();
		vertx.eventBus().<String>consumer("echo", m -> m.reply("echo " + m.body()));
		vertx.createHttpServer().requestHandler(req -> {
			switch (req.path()) {
			case "/":
				req.response().end("ok");
				break;
			case "/call":
				client.request(HttpMethod.GET, port, "localhost", "/")
						.compose(r -> r.send().compose(HttpClientResponse::body))
						.onComplete(ar -> answer(req, ar.map(b -> "called: " + b)));
				break;
			case "/bus":
				vertx.eventBus().<String>request("echo", "hello").onComplete(ar -> answer(req, ar.map(Message::body)));
				break;
			case "/sql":
				pg.preparedQuery("SELECT $1::int + 1").execute(Tuple.of(Integer.valueOf(req.getParam("n"))))
						.onComplete(ar -> answer(req, ar.map(rows -> String.valueOf(rows.iterator().next().getInteger(0)))));
				break;
			default:
				req.response().setStatusCode(404).end();
			}
		}).listen(port).toCompletionStage().toCompletableFuture().get();
		vertx.eventBus().send("echo", "started");
		return vertx;
	}

	static void answer(HttpServerRequest req, AsyncResult<String> ar) {
		if (ar.succeeded()) {
			req.response().end(ar.result());
		} else {
			req.response().setStatusCode(500).end(String.valueOf(ar.cause()));
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("port", 8080);
		start(port, PG_URI);
		System.out.println("Example listening on " + port);
	}
}
