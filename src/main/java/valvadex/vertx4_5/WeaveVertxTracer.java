/*
 * Implements the Vert.x VertxTracer callbacks to open and close agent transactions and to collect
 * stats. The TraceData that receiveRequest returns is handed back by Vert.x to sendResponse, and
 * the one from sendRequest goes to receiveResponse. The transaction id travels as a "WTP-TXID"
 * local in the Vert.x context and as an event bus header. This ties server requests, event bus
 * messages, SQL calls and HTTP client calls to one TraceContext. The Status set on the payload
 * decides which branch the end callback takes; a null payload is ignored there.
 */
package valvadex.vertx4_5;

import io.vertx.core.Context;
import io.vertx.core.eventbus.impl.MessageImpl;
import io.vertx.core.eventbus.impl.codecs.StringMessageCodec;
import io.vertx.core.http.impl.Http1xServerRequest;
import io.vertx.core.http.impl.HttpRequestHead;
import io.vertx.core.http.impl.HttpResponseHead;
import io.vertx.core.spi.tracing.SpanKind;
import io.vertx.core.spi.tracing.TagExtractor;
import io.vertx.core.spi.tracing.VertxTracer;
import io.vertx.core.tracing.TracingPolicy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.app.vertx.VertxReceiveRequestStatCollector;
import valvadex.agent.app.vertx.VertxSendRequestStatCollector;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class WeaveVertxTracer<I, O> implements VertxTracer<I, O> {

	VertxTracer origin;

	// Singleton collectors for receive-side stats (consumed messages) and send-side stats (SQL,
	// sent messages).
	final VertxReceiveRequestStatCollector vertxReceiveRequestStat;

	final VertxSendRequestStatCollector vertxSendRequestStat;

	// Stored in TraceContext.option; sendResponse ends the transaction only when it carries
	// TRACE_WEB.
	public enum StatusVertxTrace {
		TRACE_WEB, TRACE_NONE_WEB
	};

	public WeaveVertxTracer(VertxTracer<?, ?> tracer) {
		this.origin = tracer;
		this.vertxReceiveRequestStat = VertxReceiveRequestStatCollector.getInstance();
		this.vertxSendRequestStat = VertxSendRequestStatCollector.getInstance();
	}

	@Override
	public <R> I receiveRequest(Context context, SpanKind kind, TracingPolicy policy, R request, String operation,
			Iterable<Map.Entry<String, String>> headers, TagExtractor<R> tagExtractor) {

		TraceData traceData = new TraceData();
		// This start time is what sendResponse measures a MESSAGE stat's elapsed time from.
		traceData.stime = DateUtil.nanoToMillis();

		try {
			if (tagExtractor != null) {
				// Tags are pulled before branching; the message path reads its destination from
				// them.
				traceData.step.tags = tagExtractor.extract(request);
			}
			if (request instanceof Http1xServerRequest) {
				Http1xServerRequest req = (Http1xServerRequest) request;
				// A WTP-TXID in the request's own (local) context means a transaction is already
				// running there. Returning null then makes sendResponse ignore the request.
				String txidStr = context.getLocal("WTP-TXID");
				if (txidStr == null) {
					Request reqW = new RequestW(req);
					Response resW = new ResponseW(req.response());
					// The transaction start may yield null; the request then gets a null payload
					// and goes untraced.
					TraceContext wCtx = TxTrace.startHttpTx(reqW, resW);
					if (wCtx != null) {
						wCtx.option = StatusVertxTrace.TRACE_WEB;
						// The id goes into the request's context, so sendRequest calls made while
						// handling it find the same transaction.
						req.context().putLocal("WTP-TXID", String.valueOf(wCtx.txid));
						traceData.ctx = wCtx;
						traceData.status = TraceData.Status.TRACE_WEB;
						// Restarts the clock after the transaction setup, so setup time is
						// excluded.
						traceData.stime = DateUtil.nanoToMillis();
						return (I) traceData;
					}
				}
				return null;
			}
			// Each header entry is copied into the message's own context. A WTP-TXID header added by
			// sendRequest lets the lookup below find the sender's transaction.
			for (Map.Entry<String, String> entry : headers) {
				context.putLocal(entry.getKey(), entry.getValue());
			}

			if (!(request instanceof MessageImpl)) {
				// Requests that are neither HTTP nor event bus messages end here, after their
				// headers have been copied.
				return null;
			}

			String txidStr = context.getLocal("WTP-TXID");

			TraceContext ctx = null;

			if (txidStr != null) {
				// Converts the id text to a long and looks up a still-live transaction; an ended
				// one yields null.
				ctx = TraceContextManager.getContext(CastUtil.clong(txidStr));
			}

			if (ctx != null) {
				// A message inside a live transaction keeps status NONE and ctx null, so
				// sendResponse does nothing for it.
				return (I) traceData;
			}

			String name = traceData.step.tags.get("message_bus.destination");
			// Standalone messages are timed per destination, from this start call to endTrace in
			// sendResponse.
			if (name != null) {
				traceData.vertxStat.name = name;
				traceData.vertxStat.traceVertxStat = true;
				traceData.status = TraceData.Status.MESSAGE;
				vertxReceiveRequestStat.startTrace(name, DateUtil.nanoToMillis());
			}

		} catch (Throwable t) {
			t.printStackTrace();
			// Any failure returns a null payload, so sendResponse skips the request.
			return null;
		}
		return (I) traceData;
	}

	@Override
	public <R> void sendResponse(Context context, R response, I payload, Throwable failure,
			TagExtractor<R> tagExtractor) {

		if (payload instanceof TraceData) {
			TraceData traceData = (TraceData) payload;
			TraceContext ctx = traceData.ctx;
			if (ctx != null) {
				// Binds the transaction to the current thread before it is ended here.
				TraceContextManager.attach(ctx);
				if (ctx.option == StatusVertxTrace.TRACE_WEB && traceData.status == TraceData.Status.TRACE_WEB) {

					if (traceData.step != null && WeaveConf.trace_vertx_message_step_enabled) {
						TxMessage.trace(ctx, "Message", traceData.step.tags.toString());
					}

					// A reset request comes with TagExtractor.empty(), which has no tags.
					if (tagExtractor != null && tagExtractor.len(response) > 0) {
						String name = tagExtractor.name(response, 0);
						// Only the first tag is checked: a first tag whose name ends in "code"
						// with value "404" sets the transaction status to 404.
						if (name.endsWith("code")) {
							ctx.status = CastUtil.cint(tagExtractor.value(response, 0));
						}
					}

					TxTrace.endHttpTx(ctx, failure);
					// Clears the id so a later request on this context passes the null check in
					// receiveRequest and starts its own transaction.
					context.removeLocal("WTP-TXID");
					return;
				}
			}

			if (traceData.status == TraceData.Status.MESSAGE) {
				if (traceData.vertxStat.traceVertxStat) {
					String name = traceData.vertxStat.name;
					// Elapsed time in milliseconds since receiveRequest, e.g. a start of 1000 and
					// a current time of 1035 give 35.
					int traceElapsed = (int) (DateUtil.nanoToMillis() - traceData.stime);
					vertxReceiveRequestStat.endTrace(name, traceElapsed, failure);
				}

			}

		}
	}

	// Static, so it is shared by all tracer instances; it caps sendRequest error logs at 30.
	static int errLogCount = 30;

	@Override
	public <R> O sendRequest(Context context, SpanKind kind, TracingPolicy policy, R request, String operation,
			BiConsumer<String, String> headers, TagExtractor<R> tagExtractor) {
		TraceContext ctx = null;
		try {
			TraceData traceData = new TraceData();
			traceData.stime = DateUtil.nanoToMillis();

			if (context != null) {
				String txidStr = context.getLocal("WTP-TXID");

				if (txidStr != null) {
					ctx = TraceContextManager.getContext(CastUtil.clong(txidStr));
					if (ctx != null) {
						// Attaches the found transaction to the calling thread and records that
						// thread on it, since Vert.x may run this on another thread than the one
						// that started the transaction.
						TraceContextManager.attach(ctx);

						ctx.thread = Thread.currentThread();
						traceData.ctx = ctx;
						context.putLocal("WTP-TXID", txidStr);
					}
				}

			}

			if (tagExtractor != null) {
				traceData.step.tags = tagExtractor.extract(request);

				// A db.type tag marks a database client call, e.g. SQL; its value becomes the stat
				// name.
				if (traceData.step.tags.get("db.type") != null) {

					traceData.status = TraceData.Status.SQL;
					traceData.step.stime = DateUtil.nanoToMillis();
					String name = traceData.step.tags.get("db.type");
					traceData.vertxStat.name = name;
					traceData.vertxStat.traceVertxStat = true;
					vertxSendRequestStat.startTrace(name, DateUtil.nanoToMillis());
				}
				if (request instanceof MessageImpl) {
					// A message_bus.operation tag marks a sent message, counted under its
					// destination.
					if (traceData.step.tags.get("message_bus.operation") != null) {
						traceData.status = TraceData.Status.MESSAGE;
						traceData.step.stime = DateUtil.nanoToMillis();
						String name = traceData.step.tags.get("message_bus.destination");
						traceData.vertxStat.name = name;
						traceData.vertxStat.traceVertxStat = true;
						vertxSendRequestStat.startTrace(name, DateUtil.nanoToMillis());
					}

					MessageImpl req = (MessageImpl) request;
					// message
					if (req.codec() instanceof StringMessageCodec) {
						String body = req.body() == null ? null : req.body().toString();
						traceData.step.data = body;
					}

					// mtrace
					if (traceData.ctx != null) {
						// The consumer's receiveRequest copies this header into its context and
						// finds the sender's transaction through it.
						req.headers().add("WTP-TXID", String.valueOf(traceData.ctx.txid));
					}

				}

				if (request instanceof HttpRequestHead) {
					if (traceData.step.tags.get("http.url") != null) {
						traceData.status = TraceData.Status.CALL;
						traceData.step.stime = DateUtil.nanoToMillis();
						String httpUrl = traceData.step.tags.get("http.url");
						HttpCallSpec spec = new HttpCallSpec();
						spec.driver = "Vertx WebClient";
						try {
							URL url = new URL(httpUrl);
							spec.host = url.getHost();
							spec.port = url.getPort();
							spec.url = url.getPath();
							HttpcContext httpcContext = TxHttpC.startHttpCall(spec);
							// step.data is set only when the URL parses; otherwise receiveResponse
							// falls back to TxHttpC.trace.
							httpcContext.context = ctx;
							traceData.step.data = httpcContext;
						} catch (MalformedURLException e) {
							Logger.println("VertTracer", e);
						}
					}

					try {
						// Adds the cross-service trace headers to the outgoing HTTP request
						// through the headers callback.
						if (ctx != null && ConfMTrace.mtrace_enabled) {
							Map<String, String> newHeader = new HashMap<String, String>();
							transfer(ctx, newHeader);

							Iterator<Map.Entry<String, String>> e = newHeader.entrySet().iterator();
							while (e.hasNext()) {
								Map.Entry<String, String> entry = e.next();
								headers.accept(entry.getKey(), entry.getValue());
							}
							return (O) traceData;

						}
					} catch (Throwable t) {
						
						// Logging needs both Logger.checkOk to pass and the shared counter to be
						// above zero.
						if (Logger.checkOk("VertxTracer", 10)&& errLogCount>0) {
							Logger.println("SendRequest", t);
							errLogCount--;
						}
					}
				}
			}

			return (O) traceData;

		} catch (Throwable t) {
			t.printStackTrace();
			// A null payload makes receiveResponse skip this request.
			return null;
		}
	}

	@Override
	public <R> void receiveResponse(Context context, R response, O payload, Throwable failure,
			TagExtractor<R> tagExtractor) {

		if (payload instanceof TraceData) {
			TraceData traceData = (TraceData) payload;
			TraceContext ctx = traceData.ctx;
			if (ctx != null) {
				TraceContextManager.attach(ctx);
			}

			if (traceData.status == TraceData.Status.SQL) {
				String address = traceData.step.tags.get("network.peer.address");
				String port = traceData.step.tags.get("network.peer.port");
				String dbType = traceData.step.tags.get("db.type");
				// The SQL client gives only peer.address (host:port); other clients, such as Redis,
				// the two tags above.
				String dbhost = address == null ? String.valueOf(traceData.step.tags.get("peer.address"))
						: new StringBuilder(String.valueOf(address)).append(":").append(port).toString();
				if (dbType != null && dbType.length() > 0) {
					dbhost = new StringBuilder(String.valueOf(dbType)).append("://").append(dbhost).toString();
				}
				String sql = traceData.step.tags.get("db.statement");

				if (traceData.vertxStat.traceVertxStat) {
					String name = traceData.vertxStat.name;
					// The stat is timed from the payload's stime, while the SQL step below is
					// timed from step.stime.
					int traceElapsed = (int) (DateUtil.nanoToMillis() - traceData.stime);
					vertxSendRequestStat.endTrace(name, traceElapsed, failure);
				}
				if (ctx != null) {
					if (WeaveConf.trace_vertx_message_step_enabled) {
						TxMessage.trace(ctx, "Message", traceData.step.tags.toString());
					}
					int elapsed = (int) (DateUtil.nanoToMillis() - traceData.step.stime);
					TxSql.sql(ctx, dbhost, sql, null, elapsed, failure);
				}
				return;
			}

			if (traceData.status == TraceData.Status.MESSAGE) {
				if (traceData.step.data != null) {
					String  body = traceData.step.data.toString(); 
					// Puts the captured body into the tags, so the traced tag text includes it.
					traceData.step.tags.put("body", body);
				}
				
				if (traceData.vertxStat.traceVertxStat) {
					int traceElapsed = (int) (DateUtil.nanoToMillis() - traceData.stime);
					String name = traceData.vertxStat.name;
					vertxSendRequestStat.endTrace(name, traceElapsed, failure);
				}

				if (ctx != null && WeaveConf.trace_vertx_message_step_enabled) {
					TxMessage.trace(ctx, "Message", traceData.step.tags.toString());
				}

				return;

			}

			if (traceData.status == TraceData.Status.CALL) {
				String statusMessage = null;
				// Stays 200 when the response is not an HttpResponseHead.
				int status = 200;
				

				
				if (response instanceof HttpResponseHead) {
					HttpResponseHead httpResponse = (HttpResponseHead) response;
					status = httpResponse.statusCode();
					if (httpResponse.statusMessage != null && httpResponse.statusMessage.length() > 0) {
						statusMessage = httpResponse.statusMessage;
					}
				}

				String httpUrl = traceData.step.tags.get("http.url");
				String httpMethod = traceData.step.tags.get("http.method");

				int elapsed = (int) (DateUtil.nanoToMillis() - traceData.step.stime);
				// step.data is present only when sendRequest started the HTTP call, so that call
				// is ended here.
				if (traceData.step.data != null) {
					if (ctx != null && WeaveConf.trace_vertx_message_step_enabled) {
						TxMessage.trace(ctx, "Message", traceData.step.tags.toString());
					}
					HttpcContext httpcContext = (HttpcContext) traceData.step.data;
					TxHttpC.endHttpc(httpcContext, status, statusMessage, failure);

				} else {
					try {
						URL url = new URL(httpUrl);
						String host = url.getHost();
						int port = url.getPort();
						String path = url.getPath();
						TxHttpC.trace(ctx, host, port, path, elapsed, status, statusMessage, failure);
					} catch (MalformedURLException e) {
						Logger.println("VertxTracer", e);
						// For an unparsable URL, it records host null, port 80 and the whole URL
						// as the path.
						TxHttpC.trace(ctx, null, 80, httpUrl, elapsed, status, statusMessage, failure);
					}
				}
			}
		}
	}

	@Override
	public void close() {
		// Clears the transaction bound to the current thread.
		TraceContextManager.detach();

	}

	// Writes the caller id, plus the spec and caller-tx keys when their flags are on, into the
	// given map. It returns the step id assigned for the caller key, or 0 when none is assigned.
	// If an error occurs, the entries already written stay in the map.
	private long transfer(TraceContext ctx, Map<String, String> headers) {
		long stepId = 0;
		try {
			headers.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());

			if (ConfMTrace.stat_mtrace_enabled) {
				headers.put(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
			}
			if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
				stepId = TraceContext.getNextCallerStepId();
				headers.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
			}
		} catch (Throwable e) {
			Logger.println("VertxTracer", 10, "transfer: " + e);
		}
		return stepId;

	}

	public static void main(String[] args) {
		List<Long> longList = new ArrayList<Long>();
		longList.add(1l);
		longList.add(2l);
		longList.add(3l);
		System.out.println(toString(longList));
	}

	// Joins the values with commas, e.g. [1, 2, 3] gives "1,2,3". An empty list gives "", because
	// c is -1 and the loop body never runs.
	public static String toString(List<Long> longList) {
		StringBuilder sb = new StringBuilder();

		int c =longList.size()-1;
		
		for (int i = 0; i < longList.size(); i++) {
			sb.append(longList.get(i));
			if (i < c)
				sb.append(",");
		}
		return sb.toString();
	}

}
