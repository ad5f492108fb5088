/*
 * UpdateCertActivity calls ARouter's inject(this) in onCreate, which runs this. It sets chipBean
 * from the "chipBean" serializable extra and cardNum from the "cardNum" string extra. A missing
 * chipBean leaves the field null, and onCreate then fails on it.
 */
package com.ralvalor.safeclient.certcreation.activity;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;
import com.ralvalor.safeclient.certcreation.bean.ChipBean;

public class UpdateCertActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    UpdateCertActivity substitute = (UpdateCertActivity)target;
    substitute.chipBean = (ChipBean) substitute.getIntent().getSerializableExtra("chipBean");
    substitute.cardNum = substitute.getIntent().getStringExtra("cardNum");
  }
}
