/*
 * Tests HttpPullAndPush against an in-process JDK HttpServer on a loopback port. The server's
 * /echo handler writes back, as JSON, the method, raw query, X-Token and Content-Type headers and
 * body it received. Most tests build a client through client(), which points at /echo with a fixed
 * page=1 parameter, and then parse the echo to check how GET and POST carry parameters, headers
 * and bodies. The other tests check connection probing against a listening and a closed port, and
 * how fetchJsonData and fetchXmlData split a response into records.
 */
package com.callevex.plugin.common.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Against a local server that answers each request with what it received.
 */
class HttpPullAndPushTest {

    /**
     * Started once before any test and shared by all of them; root is its base URL, which client()
     * builds on.
     */
    static HttpServer server;
    static String root;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, and the chosen one is read back into root after
        // start().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject echo = new JSONObject();
            echo.put("method", exchange.getRequestMethod());
            // getRawQuery keeps percent-encoding, so a test that compares values with spaces or
            // reserved characters must decode them itself.
            echo.put("query", exchange.getRequestURI().getRawQuery());
            echo.put("token", exchange.getRequestHeaders().getFirst("X-Token"));
            echo.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
            echo.put("body", body);
            byte[] bytes = echo.toJSONString().getBytes(StandardCharsets.UTF_8);
            // Sending the exact length gives a fixed-length body; it is never 0 here, since 0
            // would mean chunked encoding.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        root = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static HttpPullAndPush client(HttpMethod method, ContentType type) {
        HttpRequestParam param = new HttpRequestParam();
        param.setDataUrl("echo");
        param.setMethod(method);
        param.setContentType(type);
        // Every client carries page=1, so each echoed query or form body also holds page unless
        // the call overrides it.
        param.setReqParams(Map.of("page", 1));
        return new HttpPullAndPush(root, param);
    }

    @Test
    void getSendsParamsInQueryAndHeaders() {
        JSONObject echo = JSONObject.parseObject(client(HttpMethod.GET, ContentType.JSON).request(Map.of("X-Token", "t1"), Map.of("size", 5)));
        assertEquals("GET", echo.getString("method"));
        // The pairs are compared as a map, so the order in which page and size are written does
        // not matter.
        assertEquals(Map.of("page", "1", "size", "5"), java.util.Arrays.stream(echo.getString("query").split("&"))
                .map(p -> p.split("=")).collect(java.util.stream.Collectors.toMap(p -> p[0], p -> p[1])));
        assertEquals("t1", echo.getString("token"));
    }

    /** A value with characters that a query string reserves arrives as it was. */
    @Test
    void getEncodesParamValues() {
        String query = JSONObject.parseObject(client(HttpMethod.GET, ContentType.JSON).request(null, Map.of("q", "a&b+c%d e")))
                .getString("query");
        // Splitting on the first = only and then decoding checks that &, +, % and the space were
        // encoded; an unencoded & would split the value into a second pair.
        assertEquals(Map.of("page", "1", "q", "a&b+c%d e"), java.util.Arrays.stream(query.split("&")).map(p -> p.split("=", 2))
                .collect(java.util.stream.Collectors.toMap(p -> p[0], p -> java.net.URLDecoder.decode(p[1], StandardCharsets.UTF_8))));
    }

    @Test
    void postSendsJsonOrFormBody() {
        JSONObject json = JSONObject.parseObject(client(HttpMethod.POST, ContentType.JSON).request(null, Map.of("page", 2)));
        assertEquals("POST", json.getString("method"));
        // The call's page 2 is expected to override the configured page 1, leaving one key in the
        // JSON body.
        assertEquals("{\"page\":2}", json.getString("body"));
        JSONObject form = JSONObject.parseObject(client(HttpMethod.POST, ContentType.FORM_URLENCODED).request(null, Map.of("name", "a b")));
        assertTrue(form.getString("type").startsWith("application/x-www-form-urlencoded"));
        // Sorted so that pair order does not matter; the space in "a b" is expected as + under
        // form encoding.
        assertEquals(List.of("name=a+b", "page=1"), java.util.Arrays.stream(form.getString("body").split("&")).sorted().toList());
        // pushData is expected to send its string as the body as it is, not wrapped in JSON.
        assertEquals("pushed", JSONObject.parseObject(client(HttpMethod.POST, ContentType.JSON).pushData("pushed")).getString("body"));
    }

    @Test
    void testConnectTellsListeningFromClosed() throws Exception {
        assertTrue(client(HttpMethod.GET, ContentType.JSON).testConnect());
        int closed;
        // The port is bound and then released, so it was free a moment ago and nothing should be
        // listening when testConnect tries it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        HttpRequestParam param = new HttpRequestParam();
        param.setDataUrl("/echo");
        assertFalse(new HttpPullAndPush("http://127.0.0.1:" + closed, param).testConnect());
    }

    @Test
    void fetchJsonDataSplitsRecords() {
        HttpPullAndPush client = client(HttpMethod.GET, ContentType.JSON);
        // Expected behaviour: an array splits into one record per element, a lone object gives a
        // one-element list, and non-JSON text stays one string. A path such as $.data.rows selects
        // the array first; toString joins the records with ", ".
        assertEquals("[{\"a\":1}, {\"a\":2}]", client.fetchJsonData("[{\"a\":1},{\"a\":2}]", null).toString());
        assertEquals("[{\"a\":1}]", client.fetchJsonData("{\"a\":1}", "").toString());
        assertEquals(List.of("plain"), client.fetchJsonData("plain", null));
        assertEquals("[{\"b\":1}, {\"b\":2}]", client.fetchJsonData("{\"data\":{\"rows\":[{\"b\":1},{\"b\":2}]}}", "$.data.rows").toString());
    }

    @Test
    void fetchXmlDataSplitsElements() {
        HttpPullAndPush client = client(HttpMethod.GET, ContentType.JSON);
        String xml = "<root><row><a>1</a><b>x</b></row><row><a>2</a><b>y</b></row><note>n</note></root>";
        // With no XPath, each child of the root is expected as a record: a row becomes an object
        // of its children's texts, and the text-only note becomes just n.
        assertEquals("[{\"a\":\"1\",\"b\":\"x\"}, {\"a\":\"2\",\"b\":\"y\"}, n]", client.fetchXmlData(xml, null).toString());
        // The XPath keeps only matching elements, here the row whose a is 2.
        assertEquals("[{\"a\":\"2\",\"b\":\"y\"}]", client.fetchXmlData(xml, "/root/row[a='2']").toString());
    }
}
