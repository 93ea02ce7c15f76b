package com.google.a;

import com.google.gson.Gson;

/**
 * Stand-in for an obfuscated copy of Gson: hands on to com.google.code.gson.
 */
public class f {
    private final Gson gson = new Gson();

    public <T> T a(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
