/*
 * Adapts a Vert.x HTTP/1.x server request to the agent's Request interface, so the transaction
 * start code can read headers, parameters, path, URI, method and remote address. Header and
 * parameter lookups fetch the request's maps on first use and keep them in fields. Form attributes
 * serve as the request's attributes.
 */
package valvadex.vertx4_5;

import io.vertx.core.MultiMap;
import io.vertx.core.http.impl.Http1xServerRequest;
import io.vertx.core.net.SocketAddress;

import java.util.Enumeration;
import java.util.Set;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.IteratorEnumeration;

public class RequestW implements Request {

	Http1xServerRequest req;
	/**
	 * Fetched on the first lookup, as the headers are.
	 */
	protected MultiMap params;
	MultiMap headers;

	public RequestW(Http1xServerRequest req) {
		this.req = req;
	}

	@Override
	public Enumeration getHeaderNames() {
		Set<String> names = req.headers().names();
		return new IteratorEnumeration(names.iterator());
	}

	@Override
	public Enumeration getParameterNames() {
		return new IteratorEnumeration(params().names().iterator());
	}

	@Override
	public String getHeader(String key) {
		if (headers == null) {
			headers = req.headers();
		}
		String h = headers.get(key);
		// Empty values come back as null, so callers cannot tell a blank header from an absent
		// one.
		if (h == null || h.length() == 0)
			return null;
		else
			return h;
	}

	/**
	 * Fetches the parameter map once and keeps it. Both getParameterNames and getParameter go
	 * through here.
	 */
	private MultiMap params() {
		if (params == null) {
			params = req.params();
		}
		return params;
	}

	@Override
	public String getParameter(String key) {
		String h = params().get(key);
		if (h == null || h.length() == 0)
			return null;
		else
			return h;
	}

	@Override
	public String getRequestURI() {
		return req.path();
	}

	@Override
	public StringBuffer getRequestURL() {
		// Uses uri(), which keeps the query string, while getRequestURI uses path() alone.
		return new StringBuffer(req.uri());
	}

	@Override
	public String getMethod() {
		return req.method().name();
	}

	@Override
	public String getQueryString() {
		return req.query();
	}

	@Override
	public String getContentType() {
		return getHeader("Content-Type");
	}

	@Override
	public String getRemoteAddr() {
		SocketAddress addr = req.remoteAddress();
		return addr == null ? "0.0.0.0" : addr.hostAddress();
	}

	@Override
	public void setCharacterEncoding(String enc) {

	}

	@Override
	public boolean isSupportAttr() {
		return true;
	}

	@Override
	public Object getAttribute(String key) {
		return req.getFormAttribute(key);
	}

	@Override
	public void setAttribute(String key, Object value) {
		// Stores value.toString() among the form attributes, so a later getAttribute returns the
		// text form and not the original object.
		req.formAttributes().add(key, value.toString());
	}

	

}
