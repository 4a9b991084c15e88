package com.callevex.plugin.common.http;

public enum ContentType {
    JSON, FORM_URLENCODED
}
