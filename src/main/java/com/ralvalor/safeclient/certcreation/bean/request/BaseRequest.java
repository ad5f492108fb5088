package com.ralvalor.safeclient.certcreation.bean.request;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/** A request bean that is its own HTTP body: the bean as JSON. */
public class BaseRequest extends RequestBody {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    @Override
    public MediaType contentType() {
        return JSON;
    }

    @Override
    public void writeTo(okio.BufferedSink sink) throws IOException {
        sink.writeUtf8(new Gson().toJson(this));
    }
}
