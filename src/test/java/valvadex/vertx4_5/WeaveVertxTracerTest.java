package valvadex.vertx4_5;

import static org.junit.Assert.assertEquals;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpMethod;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;

public class WeaveVertxTracerTest {

	static Vertx vertx;
	static HttpClient client;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		vertx = Example.start(port, System.getProperty("pg.uri", "postgresql://postgres:postgres@localhost:5432/postgres"));
		client = vertx.createHttpClient();
	}

	@AfterClass
	public static void stop() throws Exception {
		vertx.close().toCompletionStage().toCompletableFuture().get();
	}

	@Before
	public void clear() {
		TxTrace.ended.clear();
	}

	static String get(int port, String uri) throws Exception {
		return client.request(HttpMethod.GET, port, "localhost", uri).compose(r -> r.send())
				.compose(r -> r.body().map(b -> r.statusCode() + " " + b)).toCompletionStage().toCompletableFuture()
				.get(10, TimeUnit.SECONDS);
	}

	static TraceContext ended() throws InterruptedException {
		return TxTrace.ended.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void webTransaction() throws Exception {
		assertEquals("200 ok", get(port, "/"));
		assertEquals("404 ", get(port, "/nope"));
		TraceContext root = ended();
		TraceContext nope = ended();
		assertEquals("/ 200", root.uri + " " + root.status);
		assertEquals("/nope 404", nope.uri + " " + nope.status);
	}
}
