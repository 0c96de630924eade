/*
 * Tests the gateway end to end over real HTTP: routing, route reload, the headers added to backend
 * requests, the access token check, unreachable services, rate limiting and request logging. A
 * mocked ConsulClient reports services from a static map of health checks, and every service it
 * resolves points at the echo backend, except cpis-basis-bpmn, which points at a port nothing
 * listens on. The echo backend answers with the URI and headers it received, so the tests can read
 * what the gateway forwarded. The checks map is shared by every test in the class, and one test
 * adds to it, so later tests see that extra service.
 */
package com.lc.ibps.cloud;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.agent.model.Check;
import com.ecwid.consul.v1.health.model.HealthService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.cloud.extend.CustomRouteLocator;
import com.lc.ibps.cloud.gateway.filter.GatewayPostFilter;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.netflix.zuul.filters.Route;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The jobs end to end: Consul is faked at the ConsulClient, every service it knows is served
 * by a small echo backend inside the test, and cpis-basis-bpmn by a port nobody listens on.
 * Zuul keeps its filters in a static registry, so each test context is closed after its class.
 */
@RunWith(SpringRunner.class)
@DirtiesContext
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.cloud.consul.discovery.register=false",
        "spring.cloud.consul.discovery.catalog-services-watch.enabled=false",
        "zuul.ratelimit.default-policy-list[0].limit=3",
        "zuul.ratelimit.default-policy-list[0].type[0]=url",
        "gateway.secret=test-secret",
        "logButton.request.button=true"})
public class GatewayJobsTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    private static HttpServer backend;

    private static int deadPort;

    // Keyed by "service:" plus the name; insertion order is kept, and later check calls change
    // what the mock reports from then on.
    private static final Map<String, Check> checks = new LinkedHashMap<>();

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private CustomRouteLocator routeLocator;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Catches every path except those under /empty; it replies with the request URI and each
        // header under its lower-cased name with its first value.
        backend.createContext("/", exchange -> {
            Map<String, Object> echo = new HashMap<>();
            echo.put("uri", exchange.getRequestURI().toString());
            echo.put("headers", exchange.getRequestHeaders().entrySet().stream()
                    .collect(Collectors.toMap(e -> e.getKey().toLowerCase(), e -> e.getValue().get(0))));
            byte[] body = JSON.writeValueAsBytes(echo);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        backend.createContext("/empty", exchange -> {
            // A length of -1 sends a 204 with no body at all, which the logging test uses for a
            // reply without content.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        backend.start();
        // Binds a free port, records it and closes it again, so that requests to cpis-basis-bpmn
        // fail to connect.
        HttpServer closed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        deadPort = closed.getAddress().getPort();
        closed.stop(0);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop(0);
    }

    @TestConfiguration
    static class FakeConsul {
        @Bean
        ConsulClient consulClient() {
            check("cpis-basis-platform", Check.CheckStatus.PASSING);
            check("cpis-basis-oauth2", Check.CheckStatus.PASSING);
            check("cpis-basis-bpmn", Check.CheckStatus.PASSING);
            // Marked CRITICAL, so the routing test can expect cpis-basis-form to get no route.
            check("cpis-basis-form", Check.CheckStatus.CRITICAL);
            check("basis-order", Check.CheckStatus.PASSING);
            check("cpis-basis-zuul", Check.CheckStatus.PASSING);
            ConsulClient consulClient = mock(ConsulClient.class);
            // Returns a new copy of the map on each call, so services added by a test are reported
            // on the next call and not before.
            when(consulClient.getAgentChecks()).thenAnswer(i -> new Response<>(new HashMap<>(checks), 1L, true, 0L));
            // An empty catalog, so services come only from the agent checks above.
            when(consulClient.getCatalogServices(any())).thenReturn(new Response<>(Collections.emptyMap(), 1L, true, 0L));
            when(consulClient.getHealthServices(any(), any(), anyBoolean(), any(), any())).thenAnswer(i -> {
                HealthService.Node node = new HealthService.Node();
                node.setAddress("127.0.0.1");
                HealthService.Service service = new HealthService.Service();
                service.setId(i.getArgument(0));
                service.setService(i.getArgument(0));
                service.setAddress("127.0.0.1");
                service.setPort("cpis-basis-bpmn".equals(i.getArgument(0)) ? deadPort : backend.getAddress().getPort());
                HealthService health = new HealthService();
                health.setNode(node);
                health.setService(service);
                health.setChecks(Collections.emptyList());
                return new Response<>(Collections.singletonList(health), 1L, true, 0L);
            });
            return consulClient;
        }
    }

    private static void check(String serviceName, Check.CheckStatus status) {
        Check check = new Check();
        check.setServiceName(serviceName);
        check.setStatus(status);
        checks.put("service:" + serviceName, check);
    }

    // Parses a reply body into a JSON tree so single fields can be asserted.
    private JsonNode json(ResponseEntity<String> response) throws IOException {
        return JSON.readTree(response.getBody());
    }

    @Test
    public void routesPassingConsulServicesAndStripsThePrefix() throws IOException {
        ResponseEntity<String> response = rest.getForEntity("/platform/v3/a/b?x=1&access_token=t", String.class);

        assertThat(response.getStatusCodeValue()).isEqualTo(200);
        // The route prefix /platform/v3 is removed and the query, access_token included, is
        // forwarded as it is.
        assertThat(json(response).get("uri").asText()).isEqualTo("/a/b?x=1&access_token=t");
        List<String> ids = routeLocator.getRoutes().stream().map(Route::getId).collect(Collectors.toList());
        // Of the services reported, only those the route locator accepts get a route; the passing
        // platform service does, and the CRITICAL, non-cpis and gateway entries are expected not
        // to.
        assertThat(ids).contains("cpis-basis-platform").doesNotContain("cpis-basis-form", "basis-order", "cpis-basis-zuul");
    }

    @Test
    public void reloadRoutesAServiceConsulGainedSince() {
        // cpis-basis-business is not in the checks yet, so no route exists and the request gets a
        // 404.
        assertThat(rest.getForEntity("/business/v3/x?access_token=t", String.class).getStatusCodeValue()).isEqualTo(404);
        check("cpis-basis-business", Check.CheckStatus.PASSING);
        // Still 404 after Consul reports the service, because routes are not rebuilt until a
        // reload is asked for.
        assertThat(rest.getForEntity("/business/v3/x?access_token=t", String.class).getStatusCodeValue()).isEqualTo(404);

        // The actuator reload endpoint rebuilds the routes, after which the new service is routed.
        assertThat(rest.getForObject("/actuator/reload", String.class)).isEqualTo("Route reload succeeded!!!");

        assertThat(rest.getForEntity("/business/v3/x?access_token=t", String.class).getStatusCodeValue()).isEqualTo(200);
    }

    @Test
    public void passesGatewayHeadersToTheBackend() throws IOException {
        // The backend echoes the headers the gateway added to the forwarded request.
        JsonNode headers = json(rest.getForEntity("/platform/v3/headers?access_token=t", String.class)).get("headers");

        assertThat(headers.get("x-authorization-gateway").asText()).isEqualTo("test-secret");
        // Client is the caller's address, here the loopback of the test client.
        assertThat(headers.get("x-authorization-client").asText()).isEqualTo("127.0.0.1");
        assertThat(headers.get("x-authorization-method").asText()).isEqualTo("get");
        assertThat(headers.get("x-authorization-api-prefix").asText()).isEqualTo("/platform/v3");
    }

    @Test
    public void refusesARequestWithoutAccessToken() throws IOException {
        // With no token anywhere in the request, the gateway refuses it with 401 and an
        // ILLEGAL_TOKEN body instead of forwarding it.
        ResponseEntity<String> refused = rest.getForEntity("/platform/v3/token", String.class);
        assertThat(refused.getStatusCodeValue()).isEqualTo(401);
        assertThat(json(refused).get("state").asInt()).isEqualTo(StateEnum.ILLEGAL_TOKEN.getCode());
        assertThat(json(refused).get("cause").asText()).isEqualTo("access token is not correct!");

        HttpHeaders headers = new HttpHeaders();
        // A token in the X-Authorization-access_token header is accepted as well as the query
        // parameter.
        headers.set("X-Authorization-access_token", "t");
        assertThat(rest.exchange("/platform/v3/token", HttpMethod.GET, new HttpEntity<>(headers), String.class)
                .getStatusCodeValue()).isEqualTo(200);
        // Paths under /oauth2/v3 are expected to pass without any token.
        assertThat(rest.getForEntity("/oauth2/v3/token", String.class).getStatusCodeValue()).isEqualTo(200);
    }

    @Test
    public void leavesTheSsoEntryToTheBackendWhenCasIsSwitchedOff() throws IOException {
        // With CAS off, openSSO is an ordinary route, and the backend receives the path with the
        // prefix removed.
        ResponseEntity<String> response = rest.getForEntity("/platform/v3/openSSO?module=m1&access_token=t", String.class);

        assertThat(response.getStatusCodeValue()).isEqualTo(200);
        assertThat(json(response).get("uri").asText()).isEqualTo("/openSSO?module=m1&access_token=t");
    }

    @Test
    public void answersForAServiceThatCannotBeReached() throws IOException {
        // The connection to the dead port fails, and the gateway still answers with HTTP 200 and
        // an UNAVAILABLE_SERVICE body naming the service.
        ResponseEntity<String> response = rest.getForEntity("/bpmn/v3/x?access_token=t", String.class);

        assertThat(response.getStatusCodeValue()).isEqualTo(200);
        assertThat(json(response).get("state").asInt()).isEqualTo(StateEnum.UNAVAILABLE_SERVICE.getCode());
        assertThat(json(response).get("cause").asText()).startsWith("服务【cpis-basis-bpmn】不可用，");
    }

    @Test
    public void limitsRatePerUrlAndMethod() {
        // With a limit of 3, the first three GETs of this URL pass and the fourth is refused with
        // 429.
        for (int i = 0; i < 3; i++) {
            assertThat(rest.getForEntity("/platform/v3/limited?access_token=t", String.class).getStatusCodeValue()).isEqualTo(200);
        }
        assertThat(rest.getForEntity("/platform/v3/limited?access_token=t", String.class).getStatusCodeValue()).isEqualTo(429);
        // A POST to the same URL is counted apart from the GETs, so it still passes.
        assertThat(rest.postForEntity("/platform/v3/limited?access_token=t", "x", String.class).getStatusCodeValue()).isEqualTo(200);
    }

    @Test
    public void logsEachRequestWithItsParametersAndReply() {
        // Captures in memory what the post filter's logger writes during the three requests, so
        // each log message can be checked afterwards.
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        Logger logger = (Logger) LoggerFactory.getLogger(GatewayPostFilter.class);
        logger.addAppender(log);
        try {
            rest.getForEntity("/platform/v3/logged?q=1&access_token=t", String.class);
            rest.postForEntity("/platform/v3/posted?access_token=t", "{\"k\":\"v\"}", String.class);
            assertThat(rest.getForEntity("/platform/v3/empty?access_token=t", String.class).getStatusCodeValue()).isEqualTo(204);
        } finally {
            logger.detachAppender(log);
        }

        // One entry per request, the 204 reply with no body included.
        assertThat(log.list).hasSize(3);
        // The GET entry carries the route's service, the URL, each query parameter and the
        // backend's reply.
        assertThat(log.list.get(0).getFormattedMessage()).contains("【modules】:cpis-basis-platform", "【URL】:/platform/v3/logged",
                "\"q\":\"1\"", "\"access_token\":\"t\"", "\"uri\":\"/logged?q=1&access_token=t\"");
        // For the POST, the request body is logged as its parameter.
        assertThat(log.list.get(1).getFormattedMessage()).contains("【request parameter】:{\"k\":\"v\"}");
    }
}
