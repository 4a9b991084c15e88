/*
 * Builds one endpoint from a root URL and the configured data path, sends requests to it, and
 * turns response bodies into record lists. The constructor joins and URL-decodes the address and
 * picks the timeout. request merges configured and per-call parameters and sends them either as a
 * GET query string, built by buildGetUrl and buildGetMapParams, or as a POST body that is JSON or
 * form-encoded. fetchJsonData and fetchXmlData take a body, optionally narrow it with JsonPath or
 * XPath, and return one JSONObject or string per record. testConnect and pushData use the same
 * address and timeout.
 */
package com.callevex.plugin.common.http;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jayway.jsonpath.JsonPath;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpPullAndPush {

    private static final Logger log = LoggerFactory.getLogger(HttpPullAndPush.class);

    /**
     * Timeout in milliseconds used when the configured timeout is zero or negative.
     */
    private static final int DEFAULT_TIMEOUT = 60000;

    private final HttpRequestParam reqParam;

    /**
     * Milliseconds, always positive after construction: the connect timeout in testConnect and the
     * request timeout everywhere else.
     */
    private final int timeout;

    /**
     * Full endpoint, already URL-decoded and fixed for the object's life.
     */
    private final String url;

    public HttpPullAndPush(String rootUrl, HttpRequestParam reqParam) {
        this.reqParam = reqParam;

        try {
            rootUrl = StrUtil.isNotBlank(rootUrl) ? rootUrl : "";

            boolean withSeparator = rootUrl.endsWith("/") || this.reqParam.getDataUrl().startsWith("/");

            String url = rootUrl + (withSeparator ? "" : "/") + this.reqParam.getDataUrl();
            // Decoding turns escapes such as %20 back into characters, so url holds the decoded
            // form. The charset name comes from StandardCharsets, so the catch only satisfies the
            // checked exception.
            this.url = URLDecoder.decode(url, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        // The unset int default of 0 also lands here, so it is replaced by 60000 ms and logged.
        if (this.reqParam.getTimeout() <= 0) {
            this.timeout = DEFAULT_TIMEOUT;
            log.info("配置的超时时间为{}毫秒，重置为默认时间{}毫秒", this.reqParam.getTimeout(), DEFAULT_TIMEOUT);
        } else {
            this.timeout = reqParam.getTimeout();
        }
    }

    /**
     * Returns true only if a connection opens within the connect timeout; any exception, including
     * a malformed URL, gives false. No response is read.
     */
    public boolean testConnect() {
        try {
            URL url = new URL(this.url);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(timeout);
            connection.connect();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Posts data unchanged as the body and returns the response body as a string.
     */
    public String pushData(String data) {
        return HttpUtil.post(url, data, timeout);
    }

    /**
     * additional is merged after the configured parameters, so on a duplicate key the per-call
     * value wins. Any method other than GET, including null, takes the POST branch.
     */
    public String request(Map<String, String> headerParams, Map<String, Object> additional) {
        Map<String, Object> params = new HashMap<>();
        if (CollUtil.isNotEmpty(reqParam.getReqParams())) {
            params.putAll(reqParam.getReqParams());
        }
        if (CollUtil.isNotEmpty(additional)) {
            params.putAll(additional);
        }

        String resp;
        if (reqParam.getMethod() == HttpMethod.GET) {
            // For GET, every merged parameter goes into the query string.
            String url = buildGetUrl(params);
            HttpRequest req = HttpRequest.get(url).timeout(timeout);
            if (CollUtil.isNotEmpty(headerParams)) {
                for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                    req.header(entry.getKey(), entry.getValue());
                }
            }
            // try-with-resources closes the response once the body has been read.
            try (HttpResponse httpResponse = req.execute()) {
                resp = httpResponse.body();
            }
        } else {
            HttpRequest req = HttpRequest.post(this.url).timeout(timeout);
            if (CollUtil.isNotEmpty(headerParams)) {
                for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                    req.header(entry.getKey(), entry.getValue());
                }
            }
            // For JSON the merged map is sent as one JSON object, and an empty map leaves the body
            // null. Any other content type sends the map as form fields.
            if (reqParam.getContentType() == ContentType.JSON) {
                String body = null;
                if (CollUtil.isNotEmpty(params)) {
                    JSONObject jsonParams = new JSONObject(params);
                    body = jsonParams.toJSONString();
                }
                req.body(body);
            } else {
                req.form(params);
            }
            try (HttpResponse httpResponse = req.execute()) {
                resp = httpResponse.body();
            }
        }
        return resp;
    }

    /**
     * With a JsonPath, a selected string is used as it is and any other value is serialized back
     * to JSON; without one, the whole body is used. A leading "[" gives one entry per element, a
     * leading "{" gives one object, and anything else gives one string. For example, "$.data" on
     * {"data":[{"a":1},{"a":2}]} returns two objects.
     */
    public List<Object> fetchJsonData(String resp, String jsonPath) {
        List<Object> list = new ArrayList<>();
        String dataStr;

        if (StrUtil.isNotBlank(jsonPath)) {
            Object obj = JsonPath.read(resp, jsonPath);
            if (obj instanceof String) {
                dataStr = (String) obj;
            } else {
                dataStr = JSON.toJSONString(obj);
            }
        } else {
            dataStr = resp;
        }

        // 如果返回数组
        if (dataStr.startsWith("[")) {
            JSONArray arr = JSONArray.parseArray(dataStr);

            for (int i = 0; i < arr.size(); i++) {
                list.add(arr.getJSONObject(i));
            }
        } else if (dataStr.startsWith("{")) {
            JSONObject recordObj = JSONObject.parseObject(dataStr);
            list.add(recordObj);
        } else {
            list.add(dataStr);
        }
        return list;
    }

    /**
     * With an XPath, each selected node becomes a record; otherwise each direct child of the root
     * does. An element with children becomes a JSONObject of child name to text, so
     * <row><id>1</id><name>a</name></row> gives {"id":"1","name":"a"}, and a repeated child name
     * keeps the last text. A leaf contributes only its text. Any failure is rethrown inside a
     * RuntimeException.
     */
    public List<Object> fetchXmlData(String resp, String xpath) {
        List<Object> list = new ArrayList<>();

        try (StringReader sr = new StringReader(resp)) {
            SAXReader reader = new SAXReader();
            // 禁止解析外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = reader.read(sr);

            List<Element> elements = new ArrayList<>();
            if (StrUtil.isNotBlank(xpath)) {
                List<Node> nodes = document.selectNodes(xpath);
                if (CollUtil.isNotEmpty(nodes)) {
                    for (Node node : nodes) {
                        elements.add((Element) node);
                    }
                }
            } else {
                elements.addAll(document.getRootElement().elements());
            }

            for (Element element : elements) {
                List<Element> attributes = element.elements();
                if (CollUtil.isNotEmpty(attributes)) {
                    JSONObject record = new JSONObject();
                    for (Element attr : attributes) {
                        record.put(attr.getName(), attr.getText());
                    }
                    list.add(record);
                } else {
                    list.add(element.getText());
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return list;
    }

    private String buildGetUrl(Map<String, Object> params) {
        String url = this.url;
        String addParams = buildGetMapParams(params);

        if (StrUtil.isNotBlank(addParams)) {
            url += (url.contains("?") ? "&" : "?") + addParams;
        }

        return url;
    }

    /**
     * Keys and URL-encoded values are joined in HashMap order. A null value appears as "key=null".
     */
    private String buildGetMapParams(Map<String, Object> params) {
        if (CollUtil.isNotEmpty(params)) {
            StringJoiner joiner = new StringJoiner("&");
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // Only values are encoded and keys are joined raw; URLEncoder turns a space into
                // "+", so "a b" becomes "a+b".
                joiner.add(param.getKey() + "=" + URLEncoder.encode(String.valueOf(param.getValue()), StandardCharsets.UTF_8));
            }
            return joiner.toString();
        }
        return "";
    }
}
