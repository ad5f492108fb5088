/*
 * Registers the screens of route group "cert": loadInto puts each route path into the given map as
 * a key, with the fully qualified class name of the activity that path opens as the value. Map.put
 * replaces an existing entry, so a path written twice keeps the last class name. Three of the
 * paths lead to classes in the ocr.activity package rather than the certcreation package.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;

import java.util.Map;

/**
 * Route table of group "cert": the @Route paths of the tree. */
public class ARouter$$Group$$cert implements IRouteGroup {
  @Override
  public void loadInto(Map<String, String> atlas) {
    atlas.put("/cert/config_step1", "com.ralvalor.safeclient.certcreation.activity.ConfigStep1Activity");
    atlas.put("/cert/config_step2", "com.ralvalor.safeclient.certcreation.activity.ConfigStep2Activity");
    atlas.put("/cert/choose_bind_way", "ocr.activity.ChooseBindWayActivity");
    atlas.put("/cert/cert_detail_info", "com.ralvalor.safeclient.certcreation.activity.CertDetailInfoActivity");
    atlas.put("/cert/id", "com.ralvalor.safeclient.certcreation.activity.IDResultActivity");
    atlas.put("/cert/update", "com.ralvalor.safeclient.certcreation.activity.UpdateCertActivity");
    atlas.put("/cert/phone_info", "com.ralvalor.safeclient.certcreation.activity.PhoneInputActivity");
    atlas.put("/cert/reason", "com.ralvalor.safeclient.certcreation.activity.ReasonActivity");
    atlas.put("/cert/selfie", "com.ralvalor.safeclient.certcreation.activity.SelfieActivity");
    atlas.put("/cert/auth_fail", "ocr.activity.AuthenticationFailActivity");
    atlas.put("/cert/yuncong_ocr", "ocr.activity.OcrActivity");
  }
}
