/*
 * Declares, under @Weaving, a routing context class with a four-argument constructor whose body
 * does nothing and an abstract put that stores an object under a key.
 */
package io.vertx.ext.web.impl;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;

import java.util.Set;

import valvadex.agent.api.weaving.Weaving;

@Weaving
public abstract class RoutingContextImpl   {

    public RoutingContextImpl(String mountPoint, RouterImpl router, HttpServerRequest request, Set<RouteImpl> routes) {
    }

    public abstract RoutingContext put(String key, Object obj);
}
