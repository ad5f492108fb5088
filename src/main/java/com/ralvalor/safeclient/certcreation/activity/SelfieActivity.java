/*
 * Runs one photo step of the certificate flow, either the selfie (type 0) or the ID-card image
 * (type 1). It shows a tips view, asks for camera and storage permission, and launches the system
 * camera to write into a fixed URI for that type. It then shows the captured image so the user can
 * confirm it or take it again. Confirming the selfie routes to this same activity with type 1, and
 * confirming the ID image submits the certificate application through ApplyCertUtil. The
 * isShowPhoto flag records which of the two lazily inflated stubs is visible, and back navigation
 * depends on it.
 */
package com.ralvalor.safeclient.certcreation.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;

import cn.cloudwalk.libproject.util.CameraUtil;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.squareup.otto.Subscribe;
import com.ralvalor.aspectjmodule.XdjaPermissionAspect;
import com.ralvalor.aspectjmodule.annotation.XdjaPermission;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.dialog.BaseErrorDialog;
import com.ralvalor.safeclient.certcreation.AppConfig;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.bean.response.BaseErrorResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CommonResponse;
import com.ralvalor.safeclient.certcreation.bean.result.AuthResult;
import com.ralvalor.safeclient.certcreation.cache.ImageCache;
import com.ralvalor.safeclient.certcreation.device.DeviceWrapper;
import com.ralvalor.safeclient.certcreation.event.FinishActivity;
import com.ralvalor.safeclient.certcreation.event.SpecificActivity;
import com.ralvalor.safeclient.certcreation.util.ApplyCertUtil;
import com.ralvalor.safeclient.certcreation.util.CamUtil;
import com.ralvalor.safeclient.certcreation.util.ModuleToast;
import com.ralvalor.safeclient.certcreation.util.ShareperencesUtil;
import com.ralvalor.safeclient.certcreation.util.TypeUtil;
import com.ralvalor.util.ActivityController;

import java.io.FileInputStream;
import java.io.IOException;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

@Route(path = "/cert/selfie", name = "自拍照")
public class SelfieActivity extends BaseActivity {


    /**
     * Values of type. They choose the tips layout, the output URI, the title, the compressed cache
     * image and what confirming does.
     */
    public static final int TYPE_SELFIE = 0;
    public static final int TYPE_ID_IMG = 1;

    /**
     * 0->自拍照；1->身份证照片
     */
    @Autowired(name = "type")
    public int type;

    /**
     * 当前用户手机号
     */
    String phone;
    /**
     * Set in onCreate from the stored device type. They are passed to the auth-fail screen when
     * the application fails.
     */
    CryptoDevType cardType;
    String cardNo;

    private View view_tips;
    private Button bt_startdect;

    private View view_photo;
    /**
     * True while the captured-photo view is shown. onBack returns to the tips when it is true and
     * leaves the OCR flow otherwise.
     */
    private boolean isShowPhoto = false;
    ImageView selfie;
    Button confirm;
    Button retake;
    /**
     * Built on first use by initNoPermissionDialog and reused after that.
     */
    private BaseErrorDialog baseErrorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection sets type from the "type" extra, so it must run before the title and initView
        // read type. A missing extra leaves 0, which means the selfie step.
        ARouter.getInstance().inject(this);
        setContentView(R.layout.layout_selfie);
        cardType = TypeUtil.formatType(ShareperencesUtil.getCurrentDevType(this));
        cardNo = DeviceWrapper.getInstance().getCardID(cardType);
        // With no card ID, onCreate returns before initView. No tips, listeners or camera request
        // are set up, and only the bare layout stays on screen.
        if(TextUtils.isEmpty(cardNo)){
            ModuleToast.show(context,R.string.card_device_error);
            return;
        }
        phone = ShareperencesUtil.getPhoneNum(this);
        initView();
    }

    private boolean isGoBasicInfo = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag after showing the tips, so a later resume does not reset the screen
        // again.
        if(isGoBasicInfo){
            initTips();
            isGoBasicInfo = false;
        }
    }

    private void initView(){
        // Project 0 skips the tips and goes straight to the permission request and camera. Other
        // projects bind the left title button to onBack and show the tips first.
        if(AppConfig.getInstance().getProject() == 0){
            requestCameraPermission();
        }else {
            setLeftBtnListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBack();
                }
            });
            initTips();
        }
    }
    /**
     * Switches the screen back to the tips. The stub's layout is chosen by type before its
     * one-time inflate, and later calls only make the inflated view visible again.
     */
    private void initTips(){
        isShowPhoto = false;
        if(view_photo != null){
            view_photo.setVisibility(View.GONE);
        }
        // A ViewStub can be inflated only once because it replaces itself in the hierarchy, so the
        // inflated view is cached and checked here.
        if(view_tips == null){
            ViewStub stub_tips= findViewById(R.id.stub_tips);
            // If type is neither constant, the stub inflates whatever layout it already declares.
            if(type == TYPE_SELFIE){
                stub_tips.setLayoutResource(R.layout.activity_selfie_stub_selfie);
            } else if (type == TYPE_ID_IMG) {
                stub_tips.setLayoutResource(R.layout.activity_selfie_stub_id_img);
            }
            view_tips = stub_tips.inflate();
            bt_startdect = view_tips.findViewById(R.id.bt_startdect);
            bt_startdect.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestCameraPermission();
                }
            });
        }else {
            view_tips.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors initTips for the confirmation view: it hides the tips, inflates the photo stub once
     * and wires confirm to next() and retake to a new camera request.
     */
    private void initPhoto(){
        isShowPhoto = true;
        setTitleRes(R.string.photo_confirm);
        if(view_tips != null){
            view_tips.setVisibility(View.GONE);
        }
        if(view_photo == null){
            ViewStub stub_photo= findViewById(R.id.stub_photo);
            view_photo = stub_photo.inflate();
            // These are looked up on the activity, which finds them only once the photo stub has
            // been inflated.
            selfie = findViewById(R.id.selfie);
            confirm = findViewById(R.id.confirm);
            confirm.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    next();
                }
            });
            retake = findViewById(R.id.retake);
            retake.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestCameraPermission();
                }
            });
        }else {
            view_photo.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reads back the file that the camera wrote to the URI for the current type and shows it. The
     * photo view is already visible, so the ImageView stays empty if the path is empty or reading
     * fails.
     */
    private void showPhoto(){
        overridePendingTransition(R.anim.left_in,R.anim.left_out);
        initPhoto();
        FileInputStream fis;
        try {
            String path = "";
            if(type == TYPE_SELFIE){
                path = CamUtil.URI_SELFIE.getPath();
            }else if(type == TYPE_ID_IMG){
                path = CamUtil.URI_ID_IMG.getPath();
            }
            // The path stays empty when type matches neither constant, and then no file is opened.
            if(TextUtils.isEmpty(path)){
                return;
            }
            fis = new FileInputStream(path);
            // decodeStream returns null for data it cannot decode, and setImageBitmap(null) then
            // clears the image.
            Bitmap bitmap  = BitmapFactory.decodeStream(fis);
            fis.close();
            selfie.setImageBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 权限申请由 XdjaPermission 切面织入；低于 API 23 时直接打开相机
     */
    @XdjaPermission(permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    private void requestCameraPermission(){
        XdjaPermissionAspect.request(this, "requestCameraPermission");
        // Runtime permissions start at API 23 (M). Below it the camera opens directly; from 23 on,
        // the shown code opens it only from onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            takePhotoFromSystem();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The flag is true only when every entry is granted. For example, [GRANTED, DENIED] sets
        // it true and then false and breaks. An empty array leaves it false, so the dialog shows.
        boolean isGrant = false;
        // requestCode is not checked, so any permission result reaching this activity leads to the
        // camera or the dialog.
        for(int grantResult : grantResults){
            if(grantResult != PERMISSION_GRANTED){
                isGrant = false;
                break;
            }else {
                isGrant =true;
            }
        }
        if(isGrant){
            takePhotoFromSystem();
        }else {
            showNoPermissionDialog();
        }
    }

    private void takePhotoFromSystem(){
        // If CameraUtil.isHasCamera(1) fails, a toast is shown and no camera intent is launched.
        if(!CameraUtil.isHasCamera(1)){
            ModuleToast.show(this,R.string.no_face_camera);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        // EXTRA_OUTPUT makes the camera app write the full image to this URI, and showPhoto later
        // reads the same URI chosen by type.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, (type == TYPE_SELFIE)?CamUtil.URI_SELFIE:CamUtil.URI_ID_IMG);
        // onActivityResult ignores the request code and acts on the result code alone.
        startActivityForResult(intent, 1);
        overridePendingTransition(R.anim.left_in,R.anim.left_out);
    }

    public void showNoPermissionDialog() {
        if (baseErrorDialog == null) {
            initNoPermissionDialog();
        }
        baseErrorDialog.show();
    }

    private void initNoPermissionDialog() {
        // The content string is filled with the permission names. Confirm dismisses the dialog and
        // opens this app's system settings page so the permissions can be granted there.
        baseErrorDialog = new BaseErrorDialog.BaseErrorBuilder(this)
                .setTitle(R.string.verify_permission_title)
                .setContent(getString(R.string.permission_content, "存储或拍照"))
                .setPositiveButton(cn.cloudwalk.libproject.R.string.text_confirm, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        baseErrorDialog.dismiss();
                        gotoSetting();
                    }
                })
                .create();
        // The dialog cannot be cancelled by touching outside or by Back, so confirm is the only
        // way to close it. The key listener returns false for every key and consumes none.
        baseErrorDialog.setCanceledOnTouchOutside(false);
        baseErrorDialog.setCancelable(false);
        baseErrorDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                return false;
            }
        });
    }

    private void gotoSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" scheme URI with this app's package name selects this app's details page.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void next() {
        // The base next() runs first. Then the selfie step opens a new instance of this route with
        // type 1, and the ID step submits the application.
        super.next();
        if(type == TYPE_SELFIE){
            ARouter.getInstance().build(nextActivity()).withInt("type",TYPE_ID_IMG).navigation(this);
        }else if(type == TYPE_ID_IMG){
            start();
        }
    }

    @Override
    public void saveValue() {
        super.saveValue();
        // Compresses only the cached image that belongs to the current step.
        if(type == TYPE_ID_IMG){
            ImageCache.compressIDImage();
        }else if (type == TYPE_SELFIE){
            ImageCache.compressSelfie();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On cancel, the reverse animation plays and the current view is left as it was. Result
        // codes other than cancel and OK are ignored.
        if(resultCode == RESULT_CANCELED){
            overridePendingTransition(R.anim.right_in,R.anim.right_out);
        }else if(resultCode == RESULT_OK){
            showPhoto();
        }
    }

    /**
     * Any type other than the ID image falls back to the selfie title.
     */
    protected int getTitleRes() {
        if(type == TYPE_SELFIE){
            return  R.string.selfie_photo_title;
        }else if (type == TYPE_ID_IMG){
            return R.string.id_card_img;
        }
        return  R.string.selfie_photo_title;
    }

    protected boolean isOCRActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Runs after the base back handling. It either returns from the photo view to the tips or
        // unregisters this activity from the OCR list.
        super.onBackPressed();
        onBack();
    }

    private void onBack(){
        if(isShowPhoto){
            initTips();
        }else {
            ActivityController.getInstance().removeOcrActivity(SelfieActivity.this);
        }
    }


    @Subscribe
    public void handleSpecificActivity(SpecificActivity activity){
        // Matches on this class's full name, so any SelfieActivity that receives the event
        // finishes, whichever step it is on.
        if(this.getClass().getName().equals(activity.getTag())){
            finish();
        }
    }

    @Override
    public String nextActivity() {
        return "/cert/selfie";
    }

    /**
     * 请求网络--申请证书
     */
    private void start() {
        // Maps the request lifecycle onto the loading indicator. An I/O error hides it and shows
        // the request error, and success is handled by ApplyCertUtil.handleSuccessResult.
        ApplyCertUtil.start(this, new ApplyCertUtil.WhatHappen() {
            @Override
            public void showDialog() {
                showLoading();
            }

            @Override
            public void cancelDialog() {
                dismissLoading();
            }

            @Override
            public void IOError() {
                dismissLoading();
                showRequestError();
            }

            @Override
            public void handleResult(CommonResponse response) {
                ApplyCertUtil.handleSuccessResult(SelfieActivity.this,response);
            }

            @Override
            public void handleError(BaseErrorResponse baseErrorResponse) {
                SelfieActivity.this.handleError(baseErrorResponse);
            }
        });
    }


    private void handleError(BaseErrorResponse baseErrorResponse){
        // For the message "identity_not_police" under project 0, nothing is done. Every other
        // error builds an AuthResult and opens "/cert/auth_fail" with the result and the device
        // type.
        if(baseErrorResponse.getMessage().equals("identity_not_police") && AppConfig.getInstance().getProject() == 0){
        }else {
            AuthResult result = ApplyCertUtil.buildAuthResult(cardType,cardNo,null,baseErrorResponse);
            ARouter.getInstance().build("/cert/auth_fail").withSerializable("result",result.getResult()).withSerializable("devType",cardType).navigation(this);
        }
    }

    @Subscribe
    public void handleFinishActivity(FinishActivity event){
        // Finishes every activity registered as OCR with ActivityController, not just this one.
        ActivityController.getInstance().finishOcrActivities();
    }
}
