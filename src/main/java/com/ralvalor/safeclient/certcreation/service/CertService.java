/*
 * Sends each RA request away from the caller's thread and hands its outcome back on the main
 * thread. Every public endpoint method only picks a path segment and a response class, then calls
 * post. post runs on OkHttp's dispatcher executor. It checks that the device still reports the
 * same card ID, builds the URL from the current server settings, executes the call synchronously,
 * parses the body with Gson, and gives one outcome to deliver. The client, Gson and Handler are
 * static, so every instance shares one dispatcher, and cancelAll reaches every instance's calls.
 */
package com.ralvalor.safeclient.certcreation.service;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.safeclient.certcreation.AppConfig;
import com.ralvalor.safeclient.certcreation.HttpResponseCallBack;
import com.ralvalor.safeclient.certcreation.bean.request.BaseRequest;
import com.ralvalor.safeclient.certcreation.bean.response.BaseErrorResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CertApplyRAStatusResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CertApplyResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CommonResponse;
import com.ralvalor.safeclient.certcreation.cache.RequestCache;
import com.ralvalor.safeclient.certcreation.databases.ServerSettingConfig;
import com.ralvalor.safeclient.certcreation.device.DeviceWrapper;
import com.ralvalor.safeclient.certcreation.exception.CardNotExistException;
import com.ralvalor.safeclient.certcreation.util.TypeUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The RA server's API: POST http://ip:port/cert/<method> with the request bean as JSON and the card ID in the
 * "cardID" header. A 2xx answer is the response bean; any other is a BaseErrorResponse. Callbacks run on the
 * main thread, each path ending with dismissDialog.
 */
public class CertService {
    /**
     * One shared client: a connection attempt gives up after 10 seconds, and a read that waits
     * more than 30 seconds fails with an IOException.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS).build();
    /**
     * Gson instances are thread-safe, so concurrent posts on the dispatcher's threads can share
     * this one.
     */
    private static final Gson GSON = new Gson();
    /**
     * Bound to the main looper, so every callback that deliver schedules runs on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Each endpoint passes its own name as the last path segment and forwards the caller's body
     * unchanged.
     */
    public void applyAuthentication(RequestBody request, String cardID, HttpResponseCallBack<CommonResponse> cb) {
        post("applyAuthentication", request, cardID, CommonResponse.class, cb);
    }

    public void entityAuthentication(RequestBody request, String cardID, HttpResponseCallBack<CommonResponse> cb) {
        post("entityAuthentication", request, cardID, CommonResponse.class, cb);
    }

    public void verifyPhoneNum(RequestBody request, String cardID, HttpResponseCallBack<CommonResponse> cb) {
        post("verifyPhoneNum", request, cardID, CommonResponse.class, cb);
    }

    public void requestSMSCode(RequestBody request, String cardID, HttpResponseCallBack<CommonResponse> cb) {
        post("requestSMSCode", request, cardID, CommonResponse.class, cb);
    }

    public void verifySMSCode(RequestBody request, String cardID, HttpResponseCallBack<CommonResponse> cb) {
        post("verifySMSCode", request, cardID, CommonResponse.class, cb);
    }

    public void certStateQuery(RequestBody request, String cardID, HttpResponseCallBack<CommonResponse> cb) {
        post("certStateQuery", request, cardID, CommonResponse.class, cb);
    }

    public void queryAuthenticationResult(String identityNo, String cardID, HttpResponseCallBack<CommonResponse> cb) {
        // This endpoint builds its own body: identityNo "A1" becomes the JSON object
        // {"identityNo":"A1"}.
        RequestBody body = RequestBody.create(BaseRequest.JSON, GSON.toJson(Collections.singletonMap("identityNo", identityNo)));
        post("queryAuthenticationResult", body, cardID, CommonResponse.class, cb);
    }

    /**
     * Unlike most endpoints, a successful answer is parsed into CertApplyResponse.
     */
    public void applyCert(RequestBody request, String cardID, HttpResponseCallBack<CertApplyResponse> cb) {
        post("applyCert", request, cardID, CertApplyResponse.class, cb);
    }

    public void uploadWriteCertResult(RequestBody request, String cardID, HttpResponseCallBack<CommonResponse> cb) {
        post("uploadWriteCertResult", request, cardID, CommonResponse.class, cb);
    }

    public void revokedCert(RequestBody request, String cardID, HttpResponseCallBack<CommonResponse> cb) {
        post("revokedCert", request, cardID, CommonResponse.class, cb);
    }

    public void thawingCert(RequestBody request, String cardID, HttpResponseCallBack<CommonResponse> cb) {
        post("thawingCert", request, cardID, CommonResponse.class, cb);
    }

    public void updateOrDelayCert(RequestBody request, String cardID, HttpResponseCallBack<CommonResponse> cb) {
        post("updateOrDelayCert", request, cardID, CommonResponse.class, cb);
    }

    public void getUserInfo(RequestBody request, String cardID, HttpResponseCallBack<CommonResponse> cb) {
        post("getUserInfo", request, cardID, CommonResponse.class, cb);
    }

    /**
     * A successful answer is parsed into CertApplyRAStatusResponse rather than CommonResponse.
     */
    public void updateCertPwd(RequestBody request, String cardID, HttpResponseCallBack<CertApplyRAStatusResponse> cb) {
        post("updateCertPwd", request, cardID, CertApplyRAStatusResponse.class, cb);
    }

    /** Cancels every call in flight; their callbacks are not delivered. */
    public void cancelAll() {
        // The synchronous calls that post starts are registered with this dispatcher, so they are
        // canceled too. An execute that is cut off throws an IOException, and deliver then drops
        // it because isCanceled is true.
        CLIENT.dispatcher().cancelAll();
    }

    private <T> void post(String method, RequestBody body, String cardID, Class<T> type, HttpResponseCallBack<T> cb) {
        // The blocking execute below runs on OkHttp's own thread pool, so the caller returns at
        // once.
        CLIENT.dispatcher().executorService().execute(() -> {
            // Declared outside the try so the catch blocks can hand it to deliver. It stays null
            // when the failure comes before newCall, and then deliver cannot detect a cancel.
            Call call = null;
            try {
                // RequestCache maps the card ID to a device type. When no type is cached, the
                // presence check is skipped.
                Integer devType = RequestCache.getInstance().getType(cardID);
                CryptoDevType dev = devType == null ? null : TypeUtil.formatType(devType);
                // The card was replaced or removed if the device of that type now reports another
                // ID. The exception ends in onOtherException.
                if (dev != null && !cardID.equals(DeviceWrapper.getInstance().getCardID(dev))) {
                    throw new CardNotExistException();
                }
                // Read for each request, so a server address changed in settings applies to the
                // next call.
                ServerSettingConfig s = AppConfig.getInstance().getServerSettingConfig();
                call = CLIENT.newCall(new Request.Builder().url("http://" + s.ip + ":" + s.port + "/cert/" + method)
                        .header("cardID", cardID == null ? "" : cardID).post(body).build());
                // call is reassigned above, so the lambdas need this effectively final copy.
                Call c = call;
                // try-with-resources closes the response and its connection after the body has
                // been read.
                try (Response response = call.execute()) {
                    String text = response.body().string();
                    if (response.isSuccessful()) {
                        // A body that is not valid JSON throws JsonSyntaxException here, which the
                        // last catch turns into onOtherException.
                        T result = GSON.fromJson(text, type);
                        deliver(c, cb, () -> cb.onSuccessfulResponse(c, result));
                    } else {
                        // Only a body that starts with "{" is parsed, so an HTML or empty error
                        // page yields a blank BaseErrorResponse.
                        BaseErrorResponse error = text.startsWith("{") ? GSON.fromJson(text, BaseErrorResponse.class) : new BaseErrorResponse();
                        // When the server gave no code, the HTTP status stands in: a 502 answer
                        // yields errCode "502".
                        if (error.getErrCode() == null) error.setErrCode(String.valueOf(response.code()));
                        deliver(c, cb, () -> cb.onFailResponse(c, error));
                    }
                }
            } catch (IOException e) {
                Call c = call;
                deliver(c, cb, () -> cb.onIoExceptionFailure(c, e));
            } catch (Exception e) {
                // This catches CardNotExistException, parse errors and runtime failures. call may
                // still be null here.
                deliver(call, cb, () -> cb.onOtherException(e));
            }
        });
    }

    private static void deliver(Call call, HttpResponseCallBack<?> cb, Runnable action) {
        // deliver can run on any thread; the handler moves the callback and dismissDialog onto the
        // main thread.
        MAIN.post(() -> {
            // A canceled call gets neither its callback nor dismissDialog.
            if (call != null && call.isCanceled()) return;
            action.run();
            // If the callback throws, this line is not reached.
            cb.dismissDialog();
        });
    }
}
