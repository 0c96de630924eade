/*
 * Runs the gateway with the CAS filters switched on and walks a browser-like client through single
 * sign-on. A local HttpServer stands in for the CAS ticket validation endpoint and answers every
 * ticket with the same user. Its port is published as a system property before the Spring context
 * starts, so the cas.* URLs can point at it. The single test then sends three requests in a row:
 * anonymous, returning with a ticket, and with the session cookie from the second step.
 */
package com.lc.ibps.cloud;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Import;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Single sign-on with the CAS client filters on; the CAS server's ticket validation is answered
 * by a small server inside the test that accepts any ticket for admin.
 */
@RunWith(SpringRunner.class)
@DirtiesContext
@Import(GatewayJobsTest.FakeConsul.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.cloud.consul.discovery.register=false",
        "spring.cloud.consul.discovery.catalog-services-watch.enabled=false",
        "cas.oauth2.enable=open",
        "cas.server-url-prefix=http://127.0.0.1:${test.cas.port}/cas",
        "cas.server-login-url=http://127.0.0.1:${test.cas.port}/cas/login",
        "front.clientUrl=http://127.0.0.1/front"})
public class CasSsoTest {

    private static HttpServer cas;

    @LocalServerPort
    private int port;

    @BeforeClass
    public static void startCas() throws IOException {
        // Port 0 lets the operating system pick a free port.
        cas = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cas.createContext("/cas/serviceValidate", exchange -> {
            // Answers every ticket, ST-1 included, with a success response for admin, whatever
            // ticket and service are asked.
            byte[] body = ("<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'><cas:authenticationSuccess>"
                    + "<cas:user>admin</cas:user></cas:authenticationSuccess></cas:serviceResponse>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        cas.start();
        // Set in @BeforeClass because the Spring context is built later, and the ${test.cas.port}
        // placeholders in the properties above are resolved only then.
        System.setProperty("test.cas.port", String.valueOf(cas.getAddress().getPort()));
    }

    @AfterClass
    public static void stopCas() {
        cas.stop(0);
    }

    private HttpURLConnection get(String path, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects are not followed, so that a 302 and its Location header can be asserted
        // directly.
        connection.setInstanceFollowRedirects(false);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // getResponseCode sends the request now, so the caller can read the headers straight away.
        connection.getResponseCode();
        return connection;
    }

    @Test
    public void sendsTheEntryToCasLoginThenTheSignedOnUserToTheFront() throws IOException {
        // Without a session or ticket, the authentication filter sends the client to the CAS login
        // with a service parameter.
        HttpURLConnection anonymous = get("/platform/v3/openSSO?module=m1", null);
        assertThat(anonymous.getResponseCode()).isEqualTo(302);
        assertThat(anonymous.getHeaderField("Location"))
                .startsWith("http://127.0.0.1:" + cas.getAddress().getPort() + "/cas/login?service=");

        HttpURLConnection validated = get("/platform/v3/openSSO?module=m1&ticket=ST-1", null);
        String session = validated.getHeaderField("Set-Cookie").split(";")[0];

        // Using the session, the gateway now sees admin as signed on and redirects to
        // front.clientUrl with the encoded user name and the original module.
        HttpURLConnection signedOn = get("/platform/v3/openSSO?module=m1", session);
        assertThat(signedOn.getHeaderField("Location")).isEqualTo("http://127.0.0.1/front?encodeName=YWRtaW4%3D&module=m1");
    }
}
