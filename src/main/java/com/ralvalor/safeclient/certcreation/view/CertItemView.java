/*
 * Shows one status row for a single key device type (SD card, chip, SIM key or VHSM) and drives
 * that device's certificate lifecycle inside the row. setData reads the card ID, then a background
 * task reads and checks the local certificate. MyHandler passes that result back to the main
 * thread, which then asks the server for the certificate's state and shows a detail, waiting,
 * no-certificate or error layout. Applying starts with a permission request on the bus. The
 * returned permission event leads to a phone-info screen, and an authentication result (from the
 * server or a bus event) leads to a PKCS#10 request, an apply call, a write to the device and then
 * a re-read or a signed failure report. Device calls run on chipExecutorService and UI changes go
 * back through myHandler. The fields chipBean, cardID, chipBeanType and isCertOK are shared by
 * both threads' paths, and each show method replaces container_child's content.
 */
package com.ralvalor.safeclient.certcreation.view;

import android.content.Context;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.squareup.otto.Subscribe;
import com.ralvalor.BusProvider;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.safeclient.certcreation.AppConfig;
import com.ralvalor.safeclient.certcreation.HttpResponseCallBack;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.adapter.RecyclerViewAdapter;
import com.ralvalor.safeclient.certcreation.bean.CertDetailInfo;
import com.ralvalor.safeclient.certcreation.bean.CertItemBean;
import com.ralvalor.safeclient.certcreation.bean.CertState;
import com.ralvalor.safeclient.certcreation.bean.ChipBean;
import com.ralvalor.safeclient.certcreation.bean.ChipInfo;
import com.ralvalor.safeclient.certcreation.bean.MobileInfo;
import com.ralvalor.safeclient.certcreation.bean.OkNetError;
import com.ralvalor.safeclient.certcreation.bean.request.CertApplyRequest;
import com.ralvalor.safeclient.certcreation.bean.request.CertStateRequest;
import com.ralvalor.safeclient.certcreation.bean.request.WriteFailInfo;
import com.ralvalor.safeclient.certcreation.bean.request.WriteFailRequest;
import com.ralvalor.safeclient.certcreation.bean.response.BaseErrorResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CertApplyResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CommonResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CompareResult;
import com.ralvalor.safeclient.certcreation.bean.result.AuthResult;
import com.ralvalor.safeclient.certcreation.cache.RequestCache;
import com.ralvalor.safeclient.certcreation.device.DeviceUtil;
import com.ralvalor.safeclient.certcreation.device.DeviceWrapper;
import com.ralvalor.safeclient.certcreation.device.PKCS10Utils;
import com.ralvalor.safeclient.certcreation.event.PhonePermissionResult;
import com.ralvalor.safeclient.certcreation.exception.CardNotExistException;
import com.ralvalor.safeclient.certcreation.service.CertService;
import com.ralvalor.safeclient.certcreation.service.ChipExecutorService;
import com.ralvalor.safeclient.certcreation.util.AnimUtil;
import com.ralvalor.safeclient.certcreation.util.ModuleLog;
import com.ralvalor.safeclient.certcreation.util.ModuleToast;
import com.ralvalor.safeclient.certcreation.util.OttoUtil;
import com.ralvalor.safeclient.certcreation.util.ShareperencesUtil;
import com.ralvalor.safeclient.certcreation.util.Util;
import com.ralvalor.util.CommonUtil;
import com.ralvalor.util.WeakReferenceHandler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.RequestBody;

/**
 * CertItemView对应普通秘钥设备的自定义View  sd  chip  sim
 */
public class CertItemView extends RelativeLayout {
    private Context context;
    private CertItemBean certItemBean;
    /**
     * Latest known device state. The handler sets it from the background read, each showCertDetail
     * call replaces it, and matching ChipBean bus events feed it too. Most server paths
     * dereference it, so they need a local read to have finished first.
     */
    private ChipBean chipBean;
    /**
     * Scene codes for showOtherFailLayout. Each selects the failure text and what its retry button
     * does.
     */
    private static final int QUERY_CERTINFO_FROM_SERVER = 0;
    private static final int APPLY_CERT_REQUEST = 1;
    private static final int QUERY_AUTHENTIATION_RESULT = 2;
    private static final int IMPORT_CERT_FAIL = 3;
    private FrameLayout container_child;
    private CryptoDevType chipBeanType;
    /**
     * Card ID of the device in use. It is empty or null when no such device is present, and it is
     * sent with every server call.
     */
    private String cardID;
    private RecyclerViewAdapter recyclerViewAdapter;
    /**
     * Set true whenever certificate details are shown. It is cleared by setData and by an
     * unrecognised bus state.
     */
    private boolean isCertOK = false;
    public boolean isCertOK() {
        return isCertOK;
    }

    public CertItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.cer_item_layout,this);
        // The view listens on the shared bus for permission, auth-result and ChipBean events.
        // onDestroy must be called to unregister, or the bus keeps delivering to this view and
        // holds it.
        BusProvider.register(CertItemView.this);
    }

    /**
     * Binds the row to one device type and restarts its checks. cardID must be read before any
     * server call, because every request is keyed by it.
     */
    public void setData(Context context, RecyclerViewAdapter recyclerViewAdapter,CertItemBean certItemBean){
        this.context = context;
        this.certItemBean = certItemBean;
        isCertOK = false;
        chipBeanType = this.certItemBean.getType();
        cardID = DeviceWrapper.getInstance().getCardID(chipBeanType);
        this.recyclerViewAdapter = recyclerViewAdapter;
        initView();

        // With no card ID the row stops at the card-missing layout, and no local read or server
        // query runs.
        if(TextUtils.isEmpty(cardID)){
            showErrorResponseLayout(context.getString(R.string.card_not_exist));
            return;
        }

        // Records this card ID's device type in the shared request cache before any request for it
        // is made.
        RequestCache.getInstance().putType(cardID,chipBeanType.getType());
        // When the asset file is missing, the local read and the server query are both skipped.
        if(Util.assetFileIsExist(context, "certDataBase.db")) {
            queryCertInfo();
        }
    }
    /**
     * Background executor for device I/O. Results return to the UI only through myHandler.
     */
    private ChipExecutorService chipExecutorService = new ChipExecutorService();
    /**
     * The only message code this file sends. The handler treats every other code as a render-only
     * result.
     */
    private static final int TAG_QUERY_CERT_STATE = 0x00;

    /**
     * Reads the certificate off the main thread. Example: no certificate gives NO_CERT, an expired
     * one gives CERT_OUT_OF_DATE, and any other found certificate gives SUCCESS, along with its
     * details and the result of checking it against the root.
     */
    private void queryCertInfo() {
        showChecking();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int type = chipBeanType.getType();
                ChipBean bean = new ChipBean();
                bean.setType(type);
                CertDetailInfo info = DeviceWrapper.getInstance().readCertFromContainer(chipBeanType, AppConfig.getInstance().getContainerID());
                if(info == null){
                    bean.setState(CertState.NO_CERT);
                }else{
                    if (Util.certValidIsExpire(info)) {
                        bean.setState(CertState.CERT_OUT_OF_DATE);
                    } else {
                        bean.setState(CertState.SUCCESS);
                    }
                    bean.setCertDetailInfo(info);
                    boolean isVerify = DeviceWrapper.getInstance().verifyCertByRoot(chipBeanType, AppConfig.getInstance().getContainerID());
                    bean.setIsVerify(isVerify);
                }

                // Hands the bean to the main thread as the message object under
                // TAG_QUERY_CERT_STATE.
                chipExecutorService.sendMessage(myHandler, TAG_QUERY_CERT_STATE, bean);
            }
        };
        chipExecutorService.exe(runnable);
    }

    public ChipBean getChipBean() {
        return chipBean;
    }
    private MyHandler myHandler = new MyHandler(this);
    /**
     * Holds the view only through a weak reference, so pending posts do not keep a destroyed row
     * in memory.
     */
    private static class MyHandler extends WeakReferenceHandler<CertItemView>{

        public MyHandler(CertItemView reference) {
            super(reference);
        }

        @Override
        protected void handleMessage(CertItemView reference, Message msg) {
            // The bean is stored before branching, so later server paths see the freshly read
            // state.
            reference.chipBean = (ChipBean) msg.obj;
            if(msg.what == TAG_QUERY_CERT_STATE){
                // A valid certificate that fails the root check is shown at once, without asking
                // the server. Every other state, including NO_CERT and expired, goes on to the
                // server query.
                if(reference.chipBean.getState() == CertState.SUCCESS && !reference.chipBean.getIsVerify()){
                    //本地证书在本系统没有无效
                    reference.showCertDetail(R.string.cert_not_in_system,reference.chipBean);
                }else{
                    reference.queryCertStateFromServer();
                }
            }else {
                if(reference.chipBean.getState() == CertState.NO_CERT){
                    reference.showNoCert();
                }else {
                    //查询本地证书信息
                    reference.showCertDetail(R.string.normal_state,reference.chipBean);
                }
            }
        }
    }

    /**
     * Sets the row title from the device type. A type not listed keeps the layout's default title.
     */
    private void initView() {
        TextView name = findViewById(R.id.name);
        container_child = findViewById(R.id.container_child);
        if (certItemBean.getType() == CryptoDevType.DEV_TYPE_SdCard) {
            name.setText(R.string.tf_cert);
        } else if (certItemBean.getType() == CryptoDevType.DEV_TYPE_Chip) {
            name.setText(R.string.chip_cert);
        } else if (certItemBean.getType() == CryptoDevType.DEV_TYPE_SimKey) {
            name.setText(R.string.tiemo_cert);
        } else if(certItemBean.getType() == CryptoDevType.DEV_TYPE_VHSM){
            name.setText(R.string.soft_cert);
        }
        container_child.setVisibility(VISIBLE);
    }


    /**
     * 申请证书逻辑
     */
    private void applyCert() {
        // An empty or null IMSI stops the application flow with a toast, and nothing is saved.
        String imsi = DeviceWrapper.getInstance().getIMSI();
        if (imsi != null && !imsi.equals("")) { //检测到手机信息，并且有IMSI，说明设备可申请证书
            // Device type and card ID are saved to preferences before leaving the screen, so the
            // next screen can pick up which device is being enrolled.
            ShareperencesUtil.saveCurrentDevType(context, chipBean.getType());
            ShareperencesUtil.saveDevCardID(context, cardID);
            if(recyclerViewAdapter != null)
                recyclerViewAdapter.setIsRefresh(false);
            // Navigates by router path, passing the device type as a serializable extra and the
            // card ID as a string.
            ARouter.getInstance().build("/cert/phone_info").withSerializable("cardType", chipBeanType).withString("cardNum",cardID).navigation(getContext());
        } else {
            ModuleToast.show(context, R.string.get_imsi_failed);
        }
    }

    /**
     * 系统执行逻辑时：证书等待（证书检查中）
     */
    private void showChecking() {
        View view = LayoutInflater.from(context).inflate(R.layout.cert_item_layout_loading, null, true);
        ImageView imageView = view.findViewById(R.id.iv_icon);
        // The spinning icon stays visible until another show method replaces the container
        // content.
        AnimUtil.rotate(context, imageView);
        container_child.removeAllViews();
        container_child.addView(view);
    }
    //显示错误信息
    private void showErrorResponseLayout(String info1,String info2,boolean isShowReaply) {
        final View view = LayoutInflater.from(context).inflate(R.layout.cert_item_layout_error, null);
        ImageView imgView = view.findViewById(R.id.cert_item_top_two_img);
        TextView content = view.findViewById(R.id.cert_item_top_two_content);
        TextView fail_reason = view.findViewById(R.id.fail_reason);
        View divider = view.findViewById(R.id.divider);
        View bottom_button_layout = view.findViewById(R.id.bottom_button_layout);
        TextView tv_apply = view.findViewById(R.id.tv_apply);
        imgView.setImageResource(R.drawable.pic_gj_02);
        content.setText(info1);
        fail_reason.setText(info2);
        // The reapply listener is attached to the whole bottom layout. When it is hidden, nothing
        // in this layout can be clicked.
        if(isShowReaply){
            divider.setVisibility(VISIBLE);
            bottom_button_layout.setVisibility(VISIBLE);
            tv_apply.setText(R.string.reapply);
            bottom_button_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPhonePermission();
                }
            });
        }else {
            divider.setVisibility(GONE);
            bottom_button_layout.setVisibility(GONE);
        }
        // When the reason contains the short server-error text, the label becomes retry and a
        // second listener on the label itself re-runs the server state query.
        if (info2.contains(context.getString(R.string.server_error_short))) {
            tv_apply.setText(R.string.retry);
            tv_apply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    queryCertStateFromServer();
                }
            });
        }
        container_child.removeAllViews();
        container_child.addView(view);
    }
    /**
     * Single-message error layout. The button starts with the reapply action, and the checks below
     * may replace it.
     */
    private void showErrorResponseLayout(String info) {
        final View view = LayoutInflater.from(context).inflate(R.layout.cert_item_layout_error, null);
        TextView fail_reason = view.findViewById(R.id.fail_reason);
        //只显示重新申请按钮
        fail_reason.setVisibility(GONE);
        final TextView button = view.findViewById(R.id.tv_apply);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPhonePermission();
            }
        });
        // Checks run in order and each replaces the listener, so the last matching one wins. A
        // message matching both the server-error texts and the device-failure text ends with the
        // card re-read retry.
        if (info.contains(context.getString(R.string.server_error_short))||info.contains(context.getString(R.string.app_time_exception_user))) {
            button.setText(R.string.retry);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    queryCertStateFromServer();

                }
            });
        }
        // Matches a fixed literal in the message, not a string resource, so a localized message
        // without this exact text gets the reapply action.
        if(info.contains("安全设备失败")){
            button.setText(R.string.retry);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the card ID again so the retry uses whatever card is present now. If
                    // none is found it falls back to the card-missing layout instead of calling
                    // the server.
                    cardID = DeviceWrapper.getInstance().getCardID(chipBeanType);
                    if (TextUtils.isEmpty(cardID)) {
                        showErrorResponseLayout(context.getString(R.string.card_not_exist));
                        return;
                    }
                    queryCertStateFromServer();
                }
            });
        }
        ImageView imgView = view.findViewById(R.id.cert_item_top_two_img);
        imgView.setImageResource(R.drawable.pic_gj_02);
        TextView content = view.findViewById(R.id.cert_item_top_two_content);
        content.setText(info);

        container_child.removeAllViews();
        container_child.addView(view);
    }

    private void show(String message, int click) {

    }

    /**
     * 正常状态：无证书（可申领）
     */
    private void showNoCert() {
        View view = LayoutInflater.from(context).inflate(R.layout.cert_item_layout_no_cert, null);
        View layout = view.findViewById(R.id.apply_cert_btn);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPhonePermission();
            }
        });
        container_child.removeAllViews();
        container_child.addView(view);
    }

    /**
     * Bus callback for a permission result. Only the result carrying this row's device type
     * continues into applyCert, so several rows can share the bus.
     */
    @Subscribe
    public void onPhonePermission(PhonePermissionResult phonePermissionResult) {
        if (phonePermissionResult.type == chipBeanType.getType()) {
            applyCert();
        }
    }

    /**
     * Starts the application flow indirectly: the request is posted with this row's type, and the
     * matching PhonePermissionResult is what reaches applyCert.
     */
    private void requestPhonePermission() {
        OttoUtil.postRequestPhonePermission(chipBeanType.getType());
    }


    /**
     * 系统执行逻辑其余错误
     * @param requestType 错误页显示的场景
     * @param p10Request
     */
    private void showOtherFailLayout(final int requestType,final String p10Request) {
        View view = LayoutInflater.from(context).inflate(R.layout.cert_item_layout_error, null);
        ImageView img = view.findViewById(R.id.cert_item_top_two_img);
        img.setImageResource(R.drawable.pic_gj_02);
        TextView content = view.findViewById(R.id.cert_item_top_two_content);
        TextView reason = view.findViewById(R.id.fail_reason);
        RelativeLayout reApply = view.findViewById(R.id.bottom_button_layout);
        TextView tv_apply = view.findViewById(R.id.tv_apply);
        int netRes;
        // Example: with no connection the headline reads as disconnected. With a connection, the
        // same failure is shown as a timeout.
        if (!CommonUtil.isNetworkConnected(context)) {
            netRes = R.string.net_disconnected_text;
        }else{
            netRes = R.string.net_timeout;
        }
        int resText = -1;
        switch (requestType) {
            case QUERY_CERTINFO_FROM_SERVER:
                // When a local certificate is known, its details are shown with the network text
                // instead, and the state becomes NET_ERROR. The layout inflated above is dropped,
                // and nothing is added to the container.
                if(chipBean.getCertDetailInfo()!=null){
                    showCertDetail(netRes,chipBean);
                    chipBean.setState(CertState.NET_ERROR);
                    view.setVisibility(GONE);
                    return;
                }
                resText = R.string.cert_state_query_fail;
                break;
            case APPLY_CERT_REQUEST:
                resText = R.string.register_fail_reapply;
                break;
            case QUERY_AUTHENTIATION_RESULT:
                resText = R.string.authentiation_result_fail;
                break;
            case IMPORT_CERT_FAIL:
                resText = R.string.write_authentiation_fail;
                break;
        }

        content.setText(netRes);
        reason.setText(resText);
        tv_apply.setText(R.string.retry);
        reApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Network state is checked again at click time. When offline, only a toast is
                // shown and the error layout stays.
                boolean isNetOK = CommonUtil.isNetworkConnected(context);
                switch (requestType) {
                    case QUERY_CERTINFO_FROM_SERVER:
                        if (isNetOK) {
                            showChecking();
                            queryCertStateFromServer();
                        } else {
                            ModuleToast.show(context, R.string.net_disconnected_text);
                        }
                        break;
                    case APPLY_CERT_REQUEST:
                        if (isNetOK) {
                            showChecking();
                            // Retries with the same PKCS#10 request that was built before, instead
                            // of creating a new one.
                            applyCertRequest(p10Request);
                            ModuleLog.e("申请证书 CertItemView showOtherFailLayout line 409");
                        } else {
                            ModuleToast.show(context, R.string.net_disconnected_text);
                        }
                        break;
                    case QUERY_AUTHENTIATION_RESULT:
                        if (isNetOK) {
                            showChecking();
                            queryAuthenticationResult();
                        } else {
                            ModuleToast.show(context, R.string.net_disconnected_text);
                        }
                        break;
                    case IMPORT_CERT_FAIL:
                        // A failed import is not retried as a single step. It restarts the whole
                        // application flow through the permission request.
                        requestPhonePermission();
                        break;
                }
            }
        });

        container_child.removeAllViews();
        container_child.addView(view);
    }


    /**
     * 显示注册失败
     */
    private void showRegisterFail() {
        View view = LayoutInflater.from(context).inflate(R.layout.cert_item_layout_no_cert, null);
        TextView cert_item_top_one_content = view.findViewById(R.id.cert_item_top_one_content);
        View reApply = view.findViewById(R.id.apply_cert_layout);
        TextView tv_apply = view.findViewById(R.id.tv_apply);
        cert_item_top_one_content.setText(R.string.register_fail_reapply);
        tv_apply.setText(R.string.reapply);
        reApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPhonePermission();
            }
        });

        container_child.removeAllViews();
        container_child.addView(view);
    }

    /**
     * 等待中
     */
    private void showWaitVerify() {
        View view = LayoutInflater.from(context).inflate(R.layout.cert_item_layout_wait, null);
        View refresh = view.findViewById(R.id.refresh);
        refresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showChecking();
                queryAuthenticationResult();
            }
        });
        container_child.removeAllViews();
        container_child.addView(view);
    }

    /**
     * chipBean and isCertOK are set at once, but the detail view is inflated and filled on the
     * main thread about 10 ms later. A caller that changes the state
     * right after this call does so before rendering, and the status text comes only from strRes.
     * The bean must carry certificate detail info by then, because sn, subjectCn and indate are
     * read from it.
     */
    private void showCertDetail(final @StringRes int strRes, final ChipBean chipBean) {

        this.chipBean = chipBean;
        isCertOK = true;
        // The render is posted from the executor to myHandler, so it always runs on the main
        // thread after this call has returned.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final View view = LayoutInflater.from(context).inflate(R.layout.cert_item_layout_detail, null);
                        TextView tv_cert_state = view.findViewById(R.id.tv_cert_state);
                        TextView tv_sn = view.findViewById(R.id.tv_sn);
                        TextView tv_user = view.findViewById(R.id.tv_user);
                        TextView tv_peroid = view.findViewById(R.id.tv_peroid);
                        tv_cert_state.setText(strRes);

                        CertDetailInfo certDetailInfo = chipBean.getCertDetailInfo();
                        // Serial number, owner and validity are read straight from the detail
                        // info, so a bean without it cannot render here.
                        String sn    = context.getString(R.string.cert_sn) + "      " + certDetailInfo.sn;
                        tv_sn.setText(sn);
                        String owner = context.getString(R.string.cert_owner) + "      " + getCertHolder(certDetailInfo.subjectCn);
                        tv_user.setText(owner);
                        String peroid = context.getString(R.string.cert_period) + "  " + certDetailInfo.indate;
                        tv_peroid.setText(peroid);

                        container_child.removeAllViews();
                        container_child.addView(view);
                    }
                }, 10);
            }
        };
        chipExecutorService.exe(runnable);
    }

    @DrawableRes
    private int getCertInfoIconDrawable(CryptoDevType type) {
        switch (type) {
            case DEV_TYPE_SdCard:
                return R.drawable.icon_tf_info;
            case DEV_TYPE_Chip:
                return R.drawable.icon_chip_info;
            case DEV_TYPE_SimKey:
                return R.drawable.icon_sim_info;
            case DEV_TYPE_VHSM:
                return R.drawable.icon_vhsm_info;
        }
        return R.drawable.icon_chip_info;
    }

    /**
     * Returns everything after the first three characters of the first comma-separated part that
     * contains "CN=". Example: "O=Org,CN=user01" splits into "O=Org" and "CN=user01", which gives
     * "user01". With no such part it returns an empty string.
     */
    private String getCertHolder(String subject) {
        String[] split = subject.split(",");
        for (int i = 0; i < split.length; i++) {
            String cnStr = split[i];
            if (cnStr.contains("CN=")) {
                int beginIndex = 3;
                int length = cnStr.length();
                return split[i].substring(beginIndex, length);
            }
        }
        return "";
    }

    /**
     * Needs chipBean to be set from the local read. The spinner shows first, and when offline the
     * network-failure layout replaces it without sending a request.
     */
    private void queryCertStateFromServer() {
        showChecking();
        if(!CommonUtil.isNetworkConnected(context)){
            showOtherFailLayout(QUERY_CERTINFO_FROM_SERVER,null);
            return;
        }
        CertStateRequest certStateRequest = new CertStateRequest();

        // Without a local certificate the query is sent with an empty serial number.
        if (chipBean.getCertDetailInfo()!= null){
            certStateRequest.setSn(chipBean.getCertDetailInfo().sn);
        }else {
            certStateRequest.setSn("");
        }
        certService.certStateQuery(certStateRequest,cardID, new HttpResponseCallBack<CommonResponse>() {

            @Override
            public void onOtherException(Exception e) {
                showOtherFailLayout(QUERY_CERTINFO_FROM_SERVER,null);
            }

            @Override
            public void onIoExceptionFailure(Call call, IOException e) {
                showOtherFailLayout(QUERY_CERTINFO_FROM_SERVER,null);

            }

            @Override
            public void onSuccessfulResponse(Call call, CommonResponse commonResponse) {
                String result = commonResponse.getResult();
                // result must not be null. Codes 0 to 2 are revocation states, 3 is normal, 4
                // means no certificate on the server, 5 to 13 are freeze, thaw, extension and
                // update states, and 14 is expiry. Only 0 to 4, 12 and 14 change the bean state;
                // the others change only the shown text. With no local certificate, any code but
                // 4 is shown as a certificate missing from the card, as code 3 is.
                if (hasNoCert() && !result.equals("3") && !result.equals("4")) {
                    showErrorResponseLayout(context.getString(R.string.cert_query_fail), context.getString(R.string.cert_not_incard),false);
                } else if (result.equals("0")) {//0为注销待核县
                        showCertDetail(R.string.revoke_ing, chipBean);
                        chipBean.setState(CertState.WAITING_AGREE_REVOKE);
                        isCertOK = true;
                } else if (result.equals("1")) {//注销通过
                    showCertDetail(R.string.revoke_success, chipBean);
                    chipBean.setState(CertState.AGREE_REVOKE);
                    isCertOK = true;
                } else if (result.equals("2")) {//注销失败
                    showCertDetail(R.string.revoke_reject, chipBean);
                    chipBean.setState(CertState.REJECT_REVOKE);
                    chipBean.setReason(commonResponse.getMessage());
                    isCertOK = true;
                } else if (result.equals("3")) {
                    if (hasNoCert()) {
                        showErrorResponseLayout(context.getString(R.string.cert_query_fail), context.getString(R.string.cert_not_incard),false);
                    } else {
                        isCertOK = true;
                        // Code 3 keeps an expiry found by the local read. Example: a local read of
                        // CERT_OUT_OF_DATE plus server code 3 still shows out of date, while any
                        // other local state becomes SUCCESS.
                        if (chipBean.getState() == CertState.CERT_OUT_OF_DATE) {
                            chipBean.setState(CertState.CERT_OUT_OF_DATE);
                            showCertDetail(R.string.cert_out_of_date, chipBean);
                        } else {
                            chipBean.setState(CertState.SUCCESS);
                            showCertDetail(R.string.normal_state, chipBean);
                        }
                    }
                } else if (result.equals("4")) {
                    // Code 4 with no local certificate continues to the authentication-result
                    // query, since an application may be in progress. With a local certificate, it
                    // marks the certificate as unknown to the server.
                    if (hasNoCert()) {
                        queryAuthenticationResult();
                    } else {
                        showCertDetail(R.string.server_nocert, chipBean);
                        chipBean.setState(CertState.SERVER_NOCERT);
                    }
                } else if (result.equals("5")) {
                    showCertDetail(R.string.be_frozen, chipBean);
                } else if (result.equals("6")) {
                    showCertDetail(R.string.thaw_ing, chipBean);
                } else if (result.equals("7")) {
                    showCertDetail(R.string.thaw_reject, chipBean);
                } else if (result.equals("8")) {
                    showCertDetail(R.string.delay_ing, chipBean);
                } else if (result.equals("9")) {
                    showCertDetail(R.string.normal_state, chipBean);
                } else if (result.equals("10")) {
                    showCertDetail(R.string.delay_reject, chipBean);
                } else if (result.equals("11")) {
                    showCertDetail(R.string.update_ing, chipBean);
                } else if (result.equals("12")) {//更新申请通过
                    chipBean.setState(CertState.AGREE_UPDATE);
                    showCertDetail(R.string.normal_state, chipBean);
                } else if (result.equals("13")) {
                    //显示错误信息,更新审核未通过
                    showCertDetail(R.string.update_reject, chipBean);
                } else if (result.equals("14")) {
                    chipBean.setState(CertState.CERT_OUT_OF_DATE);
                    showCertDetail(R.string.cert_out_of_date, chipBean);
                }

            }

            @Override
            public void onFailResponse(Call call, BaseErrorResponse baseErrorResponse) {
                // Server error codes are handled by handleErrorResponse, the same way as for the
                // authentication and apply calls.
                handleErrorResponse(baseErrorResponse.getErrCode());
            }

            @Override
            public void dismissDialog() {

            }
        });

    }

    @Subscribe
    public void updateCertState(ChipBean chipBean) {
        if (chipBean.getType() != chipBeanType.getType()) {
            return;
        }
        CertState state = chipBean.getState();
        if (state == CertState.AGREE_UPDATE) {
            isCertOK = true;
            // Approved update and finished recovery are both turned into SUCCESS before the detail
            // is shown with normal text.
            chipBean.setState(CertState.SUCCESS);
            showCertDetail(R.string.normal_state, chipBean);
        } else if (state == CertState.WAITING_AGREE_REVOKE) {
            showCertDetail(R.string.revoke_ing, chipBean);
            chipBean.setState(CertState.WAITING_AGREE_REVOKE);
            isCertOK = true;
        } else if (state == CertState.AGREE_REVOKE) {
            showCertDetail(R.string.revoke_success, chipBean);
            chipBean.setState(CertState.AGREE_REVOKE);
            isCertOK = true;
        } else if (state == CertState.RECOVERY_PROGRESS) {
            showCertDetail(R.string.recovery_progress, chipBean);
            chipBean.setState(CertState.RECOVERY_PROGRESS);
            isCertOK = true;
        } else if (state == CertState.RECOVERY_SUCCESS) {
            isCertOK = true;
            chipBean.setState(CertState.SUCCESS);
            showCertDetail(R.string.normal_state, chipBean);
        } else if (state == CertState.REJECT_REVOKE) {
            showCertDetail(R.string.revoke_reject, chipBean);
            isCertOK = true;
        } else {
            isCertOK = false;
            showNoCert();
        }
    }

    /**
     * An empty or null certificate returns without showing anything. The import runs on the
     * executor and its result is handled on the main thread.
     */
    private void writeCert(final String cert) {
        if(TextUtils.isEmpty(cert))
            return;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final int result = DeviceWrapper.getInstance().importCert(chipBeanType, cert);
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // An import result of 0 leads to re-reading the certificate from the
                        // device. Any other value reports the failure to the server with status
                        // "1".
                        if (result == 0) {
                            showCertDetail(chipBeanType);
                        } else {
                            reportWriteCertResult(cert, "1");
                        }
                    }
                },10);
            }
        };
        chipExecutorService.exe(runnable);
    }

    /**
     * Re-reads the certificate written to the device and its root check on the executor, then
     * builds a fresh bean on the main thread.
     */
    private void showCertDetail(final CryptoDevType cryptoDevType) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final CertDetailInfo certDetailInfo = DeviceWrapper.getInstance().readCertFromContainer(cryptoDevType, AppConfig.getInstance().getContainerID());
                final boolean isVerify = DeviceWrapper.getInstance().verifyCertByRoot(cryptoDevType, AppConfig.getInstance().getContainerID());
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ChipBean chipBean = new ChipBean();
                        // The type is copied from the current chipBean, so a bean must already be
                        // set before a write completes.
                        chipBean.setType(CertItemView.this.chipBean.getType());
                        chipBean.setIsVerify(isVerify);
                        if (certDetailInfo != null && Util.certValidIsExpire(certDetailInfo)) {
                            chipBean.setState(CertState.CERT_OUT_OF_DATE);
                            showCertDetail(R.string.cert_out_of_date, chipBean);
                        } else {
                            chipBean.setState(CertState.SUCCESS);
                            showCertDetail(R.string.normal_state, chipBean);
                        }
                        // Set after the showCertDetail call, but on the same main-thread turn, so
                        // the info is in place before the posted render reads it.
                        chipBean.setCertDetailInfo(certDetailInfo);
                        chipBean.setName(getBeanName(chipBeanType));
                    }
                },10);
            }
        };
        chipExecutorService.exe(runnable);
    }

    /**
     * Reports a failed write. The serial number and the signature come from the device, off the
     * main thread, and the UI result and upload run on the main thread.
     */
    private void reportWriteCertResult(final String cert, final String status) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final String sn = DeviceWrapper.getInstance().getSn(chipBeanType, cert);
                final WriteFailRequest  request = new WriteFailRequest ();
                WriteFailInfo info = new WriteFailInfo();
                info.setSn(sn);
                info.setStatus(status);
                info.setTime(System.currentTimeMillis());
                request.setInfo(info);
                // The signature covers the string form of info. The request carries both, so the
                // server can check the report against the device key.
                final String sign = DeviceWrapper.getInstance().signData(chipBeanType, info.toString());
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ModuleToast.show(context, R.string.import_cert_fail);
                        if (sign == null) {
                            showOtherFailLayout(IMPORT_CERT_FAIL, "");
                            return;
                        }
                        // A signature that begins with the 9-character "errorCode" prefix is an
                        // error, not a signature. Example: "errorCode1005" shows the layout for
                        // "1005".
                        if (sign.startsWith("errorCode")) {
                            showErrorResponseLayout(sign.substring(9));
                            return;
                        }
                        request.setSign(sign);
                        uploadWriteCertResult(request);
                    }
                });
            }
        };
        chipExecutorService.exe(runnable);

    }

    /**
     * The signed failure report is uploaded under this card ID. A network failure shows the
     * certificate-query retry layout.
     */
    private void uploadWriteCertResult(RequestBody request) {
        certService.uploadWriteCertResult(request,cardID, new HttpResponseCallBack<CommonResponse>() {
            @Override
            public void onOtherException(Exception e) {
                e.printStackTrace();
                showOtherFailLayout(QUERY_CERTINFO_FROM_SERVER,null);
            }

            @Override
            public void onIoExceptionFailure(Call call, IOException e) {
                showOtherFailLayout(QUERY_CERTINFO_FROM_SERVER,null);
            }


            @Override
            public void onSuccessfulResponse(Call call, CommonResponse commonResponse) {
                ModuleLog.e("上报写卡失败成功： ");
                // A successful upload still ends on the import-failure layout, whose retry
                // restarts the application flow.
                showOtherFailLayout(IMPORT_CERT_FAIL,"");
            }


            @Override
            public void onFailResponse(Call call, BaseErrorResponse baseErrorResponse) {
                handleErrorResponse(baseErrorResponse.getErrCode());
            }



            @Override
            public void dismissDialog() {

            }
        });

    }

    /**
     * Returns the string resource for the device type, matching the titles set in initView, with
     * chip as the default.
     */
    private int getBeanName(CryptoDevType type) {
        switch (type) {
            case DEV_TYPE_SdCard:
                return R.string.tf_cert;
            case DEV_TYPE_Chip:
                return R.string.chip_cert;
            case DEV_TYPE_SimKey:
                return R.string.tiemo_cert;
            case DEV_TYPE_VHSM:
                return R.string.soft_cert;
            default:
                return R.string.chip_cert;
        }
    }

    /**
     * True when no certificate was found on the device.
     */
    private boolean hasNoCert() {
        return chipBean.getState() == CertState.NO_CERT;

    }
    private CertService certService = new CertService();

    /**
     * Checks the network before the saved result. Offline, it shows the authentication retry
     * layout.
     */
    private void queryAuthenticationResult() {
        if(!CommonUtil.isNetworkConnected(context)){
            showOtherFailLayout(QUERY_AUTHENTIATION_RESULT,null);
            return;
        }

        // The last result code saved for this device type by the authentication handler. Example:
        // a saved 2 (rejected) shows the apply layout without contacting the server, and only 0
        // (waiting) queries again.
        int checkResult = ShareperencesUtil.getCheckResult(context, chipBeanType.getType());

        if(checkResult!=0){
            showNoCert();
            return;
        }
        // The identity number saved for this device type during application is what the server
        // looks the result up by.
        String identityNum = ShareperencesUtil.getIDCardNo(context,chipBean.getType());
        certService.queryAuthenticationResult(identityNum, cardID, new HttpResponseCallBack<CommonResponse>() {

            @Override
            public void onOtherException(Exception e) {
                // A missing card is shown with the reapply button. Other exceptions are shown as
                // the network error is.
                if (e instanceof CardNotExistException) {
                    showErrorResponseLayout("设备不存在", "请重新申请", true);
                } else {
                    e.printStackTrace();
                    showOtherFailLayout(QUERY_AUTHENTIATION_RESULT,null);
                }
            }

            @Override
            public void onIoExceptionFailure(Call call, IOException e) {
                showOtherFailLayout(QUERY_AUTHENTIATION_RESULT,null);
            }

            @Override
            public void onSuccessfulResponse(Call call, CommonResponse commonResponse) {

                handleAuthResult(commonResponse);
            }

            @Override
            public void onFailResponse(Call call, BaseErrorResponse baseErrorResponse) {
                handleErrorResponse(baseErrorResponse.getErrCode());
            }



            @Override
            public void dismissDialog() {

            }
        });

    }

    /**
     * One error code shows the apply layout. Another means the server has no record, which either
     * continues into the authentication query (no local certificate) or marks the local
     * certificate as unknown to the server. Every other code is turned into a message for the
     * error layout.
     */
    private void handleErrorResponse(String errorCode) {
        if (errorCode.equals(OkNetError.NOT_FOUND_CHECK_INFO_CODE)) {
            showNoCert();
        } else if (errorCode.equals(OkNetError.NOT_EXIST_INFO_CODE)) {
            if (hasNoCert()) {
                queryAuthenticationResult();
            } else {
                chipBean.setState(CertState.SERVER_NOCERT);
                showCertDetail(R.string.server_nocert, chipBean);
            }
        } else {
            showErrorResponseLayout(OkNetError.handleErrorCodeToMsg(context, errorCode));
        }
    }

    /**
     * Offline, only a toast is shown and the current layout stays. A PKCS#10 result with the
     * "errorCode" prefix is handled as a server error code instead of being sent.
     */
    private void applyCertRequest(final String p10Request) {
        if(!CommonUtil.isNetworkConnected(context)){
            ModuleToast.show(context, R.string.net_disconnected_text);
            return;
        }
        if (p10Request.startsWith("errorCode")) {
            if(p10Request.contains("^[0-6]*$")){

            }
            handleErrorResponse(p10Request.substring(9));
            return;
        }else if(p10Request.isEmpty()){

        }
        CertApplyRequest certApplyRequest = new CertApplyRequest();
        ChipInfo chipInfo = new ChipInfo();
        DeviceWrapper instance = DeviceWrapper.getInstance();
        // Card type is converted to the server's numbering and sent as a string.
        chipInfo.setCardType(Util.convertCardType(chipBean.getType()) + "");
        chipInfo.setImei(instance.getIMEI());
        String imsi = instance.getIMSI();
        // The request is not sent without an IMSI. The error layout offers reapply instead.
        if(imsi==null||imsi.equals("")){
            showErrorResponseLayout(context.getString(R.string.register_fail_reapply),context.getString(R.string.get_imsi_failed),true);
            return;
        }
        chipInfo.setImsi(instance.getIMSI());
        chipInfo.setPhone(ShareperencesUtil.getPhoneNum(context));
        certApplyRequest.setChipInfo(chipInfo);
        MobileInfo mobileInfo = new MobileInfo();
        mobileInfo.setCommType(DeviceUtil.getInstance().getOperator() + "");
        mobileInfo.setTerminalBand(DeviceUtil.getInstance().getBrand());
        mobileInfo.setTerminalType("1");
        certApplyRequest.setMobileInfo(mobileInfo);
        certApplyRequest.setIdentityNo(ShareperencesUtil.getIDCardNo(context,chipBean.getType()));
        certApplyRequest.setP10(p10Request);
        certService.applyCert(certApplyRequest, cardID, new HttpResponseCallBack<CertApplyResponse>() {


            @Override
            public void onOtherException(Exception e) {
                e.printStackTrace();
                showOtherFailLayout(APPLY_CERT_REQUEST,p10Request);
            }

            @Override
            public void onIoExceptionFailure(Call call, IOException e) {
                showOtherFailLayout(APPLY_CERT_REQUEST,p10Request);
            }


            // A successful response carries the issued certificate, which is then written to this
            // row's device.
            @Override
            public void onSuccessfulResponse(Call call, CertApplyResponse certApplyResponse) {
                String cert = certApplyResponse.getCert();
                //写证书
                writeCert(cert);
            }

            // Server rejection goes through the shared error-code handling. Network and other
            // failures instead show a retry that reuses this same PKCS#10 request.
            @Override
            public void onFailResponse(Call call, BaseErrorResponse baseErrorResponse) {
                handleErrorResponse(baseErrorResponse.getErrCode());
            }



            @Override
            public void dismissDialog() {

            }
        });
    }
    /**
     * Bus callback for an authentication result. A null event is ignored, and type filtering
     * happens in the handler.
     */
    @Subscribe
    public void onAuthResult(AuthResult authResult) {
        if (authResult != null) {
            handleAuthResult(authResult);
        }
    }

    private void handleAuthResult(AuthResult authResult) {
        CryptoDevType type = authResult.getType();
        CompareResult result = authResult.getResult();
        // Results for another device type, or with no type on either side, are dropped.
        if(chipBeanType ==null||type ==null||type.getType()!=chipBeanType.getType()){
            return;
        }
        // A successful comparison is handed on to the response handler, which decides from its
        // result code. A failure shows the generic register-fail layout when there is no message,
        // and otherwise the text for its error code.
        if (result.isSuccess()) {
            handleAuthResult(result);
        }else {
            String message = result.getMessage();
            if(TextUtils.isEmpty(message)){
                showRegisterFail();
            }else {
                showErrorResponseLayout(context.getString(R.string.register_fail_reapply),OkNetError.handleErrorCodeToMsg(context,result.getErrCode()),true);
            }
        }

    }

    private void handleAuthResult(CommonResponse commonResponse) {
        showChecking();
        String ret = commonResponse.getResult();
        // The code is saved before acting on it, so a later queryAuthenticationResult can skip the
        // server. A non-numeric result throws NumberFormatException.
        ShareperencesUtil.saveCheckResult(context, chipBeanType.getType(), Integer.parseInt(ret));
        // Code 0 waits for review, 1 goes on to build the PKCS#10 request from the message, and 2
        // is a rejection. Any other code leaves the checking spinner shown above.
        switch (ret) {
            case "0":
                showWaitVerify();
                break;
            case "1":
                String message = commonResponse.getMessage();
                getP10ReqestBCAndApplyCert(message);
                break;
            case "2":
                message = commonResponse.getMessage();
                if(TextUtils.isEmpty(message)){
                    showRegisterFail();
                }else {
                    showErrorResponseLayout(context.getString(R.string.register_fail_reapply),message,true);
                }
                break;
        }
    }

    /**
     * Builds the PKCS#10 request on the executor, since it works with the device, and then
     * continues on the main thread. An empty result is shown as a missing device with reapply.
     */
    private void getP10ReqestBCAndApplyCert(final String message) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final String p10ReqestBC = PKCS10Utils.getInstance().getP10RequestBC(chipBeanType, message, true);
                if (TextUtils.isEmpty(p10ReqestBC)) {
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showErrorResponseLayout(context.getString(R.string.register_fail_reapply),context.getString(R.string.device_not_exist),true);
                        }
                    },10);
                    return;
                }
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applyCertRequest(p10ReqestBC);
                    }
                },10);

            }
        };
        ModuleLog.e("CertItemView getP10ReqestBCAndApplyCert 申请证书");
        chipExecutorService.exe(runnable);
    }

    /**
     * Must be called when the row is discarded. Otherwise the bus keeps delivering events to this
     * view and keeps it in memory.
     */
    public void onDestroy() {
        BusProvider.unRegister(CertItemView.this);
    }
}
