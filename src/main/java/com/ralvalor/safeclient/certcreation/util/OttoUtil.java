/*
 * A set of static methods, one per screen signal, all sent through the post inherited from
 * BusProvider. Some wrap their arguments in an event class. Others post a bean itself: AuthResult,
 * ProfessionBean and ChipBean. Because the bus dispatches by class, postToast and
 * postCertUpdateResult both post ToastEvent and so reach the same subscribers.
 */
package com.ralvalor.safeclient.certcreation.util;

import android.support.annotation.StringRes;

import com.squareup.otto.Produce;
import com.ralvalor.BusProvider;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.safeclient.certcreation.bean.ChipBean;
import com.ralvalor.safeclient.certcreation.bean.ProfessionBean;
import com.ralvalor.safeclient.certcreation.bean.ToastEvent;
import com.ralvalor.safeclient.certcreation.bean.result.AuthResult;
import com.ralvalor.safeclient.certcreation.bean.result.KuangshiResult;
import com.ralvalor.safeclient.certcreation.event.ChooseBindwayEvent;
import com.ralvalor.safeclient.certcreation.event.ClearIDEvent;
import com.ralvalor.safeclient.certcreation.event.DepartmentEvent;
import com.ralvalor.safeclient.certcreation.event.FinishActivity;
import com.ralvalor.safeclient.certcreation.event.FinishChooseEvent;
import com.ralvalor.safeclient.certcreation.event.FinishYishuNFC;
import com.ralvalor.safeclient.certcreation.event.PhonePermissionResult;
import com.ralvalor.safeclient.certcreation.event.ProfessionDepartment;
import com.ralvalor.safeclient.certcreation.event.QueryFinishEvent;
import com.ralvalor.safeclient.certcreation.event.RequestPhonePermission;
import com.ralvalor.safeclient.certcreation.event.RevokeResultEvent;
import com.ralvalor.safeclient.certcreation.event.SpecificActivity;
import com.ralvalor.safeclient.certcreation.event.UnregisterEvent;
import com.ralvalor.safeclient.certcreation.event.WriteUpdateCertEvent;

import java.util.List;

/**
 * Each method wraps its arguments in an event object and posts it with the inherited post.
 * Subscribers tell events apart by their class.
 */
public class OttoUtil extends BusProvider{

    @Produce
    public static void postAuthResult(AuthResult authResult){
        // The AuthResult itself is the event, so subscribers take an AuthResult parameter.
        post(authResult);
    }

    public static void unregisterItem(){
        // UnregisterEvent has no fields; only its class carries the signal.
        post(new UnregisterEvent());
    }

    public static void chooseProfession(ProfessionBean profession){
        // Posted as is, so subscribers take a ProfessionBean.
        post(profession);
    }

    @Produce
    public static void chooseDepartment(ProfessionDepartment current, List<ProfessionDepartment> rest){
        // current and rest travel together in a single DepartmentEvent.
        DepartmentEvent event = new DepartmentEvent();
        event.setCurrent(current);
        event.setRest(rest);
        post(event);
    }

    @Produce
    public static void postFinishActivity(){
        post(new FinishActivity());
    }

    public static void postFinishSpecificActivity(String actName){
        // The name becomes the tag. Passing SomeActivity.class.getName() gives the same tag as new
        // SpecificActivity(SomeActivity.class).
        post(new SpecificActivity(actName));
    }

    public static void postToast(@StringRes int resId){
        // The activity is left null here; the two-argument form names one.
        post(new ToastEvent(null, resId));
    }

    public static void postToast(Class activity, @StringRes int resId){
        // A subscriber can compare the activity with its own class to handle only its own toasts.
        post(new ToastEvent(activity, resId));
    }

    public static void postKuangshiResult(boolean success){
        // Only the success flag travels in the event.
        post(new KuangshiResult(success));

    }

    public static void postFinishYishuNFC(){
        post(new FinishYishuNFC());
    }

    public static void postFinishChoose(){
        post(new FinishChooseEvent());
    }

    public static void postClearID() {
        post(new ClearIDEvent());
    }

    public static void postRequestPhonePermission(int state) {
        // state travels unchanged in the type field. A request and its result are different
        // classes, so they reach different subscribers.
        RequestPhonePermission requestPhonePermission = new RequestPhonePermission();
        requestPhonePermission.type = state;
        post(requestPhonePermission);
    }

    public static void postPhonePermissionResult(int state) {
        PhonePermissionResult phonePermissionResult = new PhonePermissionResult();
        phonePermissionResult.type = state;
        post(phonePermissionResult);
    }

    public static void postFinishChooseBindWay() {
        post(new ChooseBindwayEvent());
    }

    public static void postQueryFinished() {
        post(new QueryFinishEvent());
    }

    public static void postRevokeResult(ChipBean chipBean, String scene) {
        // scene travels in the same event as the chip.
        post(new RevokeResultEvent(chipBean, scene));
    }

    public static void postCertUpdateResult(@StringRes int resId) {
        // Posts the same null-activity ToastEvent as postToast(resId).
        post(new ToastEvent(null, resId));
    }

    public static void postCertOperate(int containerNum, ChipBean chipBean) {
        // The ChipBean itself is the event.
        post(chipBean);
    }

    public static void postWriteUpdateCert(CryptoDevType type, int containerNum, String cert, boolean newKey) {
        // All four arguments travel in one immutable WriteUpdateCertEvent.
        post(new WriteUpdateCertEvent(type, containerNum, cert, newKey));
    }
}
