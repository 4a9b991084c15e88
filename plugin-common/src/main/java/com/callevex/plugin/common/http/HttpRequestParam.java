/*
 * Holds the settings that HttpPullAndPush reads: the data path joined to a root URL, the HTTP
 * method, the POST content type, the configured parameters and the timeout.
 */
package com.callevex.plugin.common.http;

import java.util.Map;

public class HttpRequestParam {

    protected String dataUrl;

    protected HttpMethod method;

    /**
     * Form encoding is the default, and in the shown request code only JSON changes how a POST
     * body is built.
     */
    protected ContentType contentType = ContentType.FORM_URLENCODED;

    protected Map<String, Object> reqParams;

    /**
     * Milliseconds; left at 0, HttpPullAndPush replaces it with 60000.
     */
    protected int timeout;

    public String getDataUrl() {
        return dataUrl;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public Map<String, Object> getReqParams() {
        return reqParams;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public void setReqParams(Map<String, Object> reqParams) {
        this.reqParams = reqParams;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

}
