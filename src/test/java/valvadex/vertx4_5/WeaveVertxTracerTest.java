package valvadex.vertx4_5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.RequestOptions;
import io.vertx.core.http.impl.Http1xServerRequest;
import io.vertx.core.http.impl.Http1xServerResponse;
import io.vertx.core.spi.tracing.VertxTracer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.app.vertx.StatCollector;
import valvadex.agent.app.vertx.VertxReceiveRequestStatCollector;
import valvadex.agent.app.vertx.VertxSendRequestStatCollector;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class WeaveVertxTracerTest {

	static Vertx vertx;
	static HttpClient client;
	static int port;
	// A second server on the example's Vert.x: /hang never answers, /probe asks the "probe" consumer with a
	// header of its own, /wrap answers with what RequestW and ResponseW read of its request.
	static int testPort;
	static CompletableFuture<Void> hung = new CompletableFuture<>();

	@BeforeClass
	public static void start() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		vertx = Example.start(port, Example.PG_URI);
		client = vertx.createHttpClient();
		// Answers with the WTP-TXID that the tracer copied into the message's own context.
		vertx.eventBus().<String>consumer("probe",
				m -> m.reply(String.valueOf(Vertx.currentContext().<String>getLocal("WTP-TXID"))));
		testPort = vertx.createHttpServer().requestHandler(req -> {
			if (req.path().equals("/hang")) {
				hung.complete(null);
			} else if (req.path().equals("/probe")) {
				vertx.eventBus().<String>request("probe", "hello", new DeliveryOptions().addHeader("X-P", "p"))
						.onComplete(ar -> Example.answer(req, ar.map(Message::body)));
			} else if (req.path().equals("/wrap")) {
				RequestW w = new RequestW((Http1xServerRequest) req);
				w.setAttribute("a", 1);
				req.response().setStatusCode(201).putHeader("X-R", "r");
				ResponseW r = new ResponseW((Http1xServerResponse) req.response());
				req.response().end(w.getHeader("X-H") + " " + w.getHeader("X-E") + " " + w.getParameter("p") + " "
						+ w.getRequestURI() + " " + w.getRequestURL() + " " + w.getAttribute("a") + " " + r.getStatus() + " "
						+ r.getHeader("X-R"));
			} else {
				req.response().end("ok");
			}
		}).listen(0).toCompletionStage().toCompletableFuture().get().actualPort();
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
		return send(new RequestOptions().setHost("localhost").setPort(port).setURI(uri));
	}

	static String send(RequestOptions options) throws Exception {
		return client.request(options).compose(req -> req.send().compose(r -> r.body().map(b -> r.statusCode() + " " + b)))
				.toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
	}

	static TraceContext ended() throws InterruptedException {
		TraceContext ctx = TxTrace.ended.poll(10, TimeUnit.SECONDS);
		assertNotNull("no transaction ended", ctx);
		return ctx;
	}

	@Test
	public void webTransaction() throws Exception {
		assertEquals("200 ok", get(port, "/"));
		assertEquals("404 ", get(port, "/nope"));
		TraceContext root = ended();
		TraceContext nope = ended();
		assertEquals("/ 200", root.uri + " " + root.status);
		assertEquals("/nope 404", nope.uri + " " + nope.status);

		try (Socket hang = new Socket("localhost", testPort)) {
			hang.getOutputStream().write("GET /hang HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes());
			hung.get(10, TimeUnit.SECONDS);
			get(testPort, "/");
			assertEquals("while /hang is open", "/", ended().uri);
		}
		TraceContext reset = ended();
		assertEquals("/hang", reset.uri);
		assertNotNull(reset.error);
		get(testPort, "/");
		assertEquals("after the reset", "/", ended().uri);
	}

	@Test
	public void httpClientCall() throws Exception {
		ConfMTrace.mtrace_enabled = ConfMTrace.mtid_mtrace_enabled = true;
		try {
			assertEquals("200 called: ok", get(port, "/call"));
		} finally {
			ConfMTrace.mtrace_enabled = ConfMTrace.mtid_mtrace_enabled = false;
		}
		TraceContext called = ended();
		TraceContext call = ended();
		assertEquals("/ /call", called.uri + " " + call.uri);
		assertTrue(call.steps.toString(), call.steps.get(0).startsWith("HTTPC localhost:" + port + "/ 200"));
		assertTrue(call.mtid != 0);
		assertEquals(call.mtid, called.mtid);
	}

	@Test
	public void sqlQuery() throws Exception {
		StatCollector.Stat stat = VertxSendRequestStatCollector.getInstance().get("sql");
		int count = stat.count;
		assertEquals("200 42", get(port, "/sql?n=41"));
		TraceContext tx = ended();
		assertTrue(tx.steps.toString(), tx.steps.get(0).startsWith("SQL sql://127.0.0.1:5432 SELECT $1::int + 1 "));
		assertEquals(count + 1, stat.count);
	}

	// Asks /probe with Message steps on or off, and gives the steps of its transaction.
	static String probe(boolean steps) throws Exception {
		System.setProperty("trace_vertx_message_step_enabled", String.valueOf(steps));
		WeaveConf.config();
		try {
			String answer = get(testPort, "/probe");
			TraceContext tx = ended();
			assertEquals("the consumer sees the WTP-TXID", "200 " + tx.txid, answer);
			return tx.steps.toString();
		} finally {
			System.clearProperty("trace_vertx_message_step_enabled");
			WeaveConf.config();
		}
	}

	@Test
	public void eventBus() throws Exception {
		StatCollector.Stat sent = VertxSendRequestStatCollector.getInstance().get("probe");
		StatCollector.Stat received = VertxReceiveRequestStatCollector.getInstance().get("probe");
		int sentCount = sent.count, receivedCount = received.count;
		assertEquals("[]", probe(false));
		String steps = probe(true);
		assertTrue(steps, steps.startsWith("[Message {") && steps.contains("body=hello"));
		assertEquals(sentCount + 2, sent.count);
		assertEquals(receivedCount, received.count);

		vertx.eventBus().request("probe", "outside").toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
		assertEquals(receivedCount + 1, received.count);
	}

	@Test
	public void requestAndResponseWrappers() throws Exception {
		assertEquals("201 h null v /wrap /wrap?p=v 1 201 r", send(new RequestOptions().setHost("localhost")
				.setPort(testPort).setURI("/wrap?p=v").putHeader("X-H", "h").putHeader("X-E", "")));
	}

	@Test
	public void toStringAndClose() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			WeaveVertxTracer.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("1,2,3", printed.toString().trim());
		assertEquals("", WeaveVertxTracer.toString(Collections.<Long>emptyList()));

		TraceContextManager.attach(new TraceContext());
		new WeaveVertxTracer<>(VertxTracer.NOOP).close();
		assertNull(TraceContextManager.getLocalContext());
	}
}
