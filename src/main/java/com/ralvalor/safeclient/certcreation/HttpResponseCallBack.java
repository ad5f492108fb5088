package com.ralvalor.safeclient.certcreation;

import com.ralvalor.safeclient.certcreation.bean.response.BaseErrorResponse;

import java.io.IOException;

import okhttp3.Call;

/** Result of a CertService call, delivered on the main thread; dismissDialog ends every path. */
public interface HttpResponseCallBack<T> {
    void onOtherException(Exception e);

    void onIoExceptionFailure(Call call, IOException e);

    void onSuccessfulResponse(Call call, T response);

    void onFailResponse(Call call, BaseErrorResponse errorResponse);

    void dismissDialog();
}
