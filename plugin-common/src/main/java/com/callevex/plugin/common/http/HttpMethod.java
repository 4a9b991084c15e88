package com.callevex.plugin.common.http;

public enum HttpMethod {
    GET, POST
}
