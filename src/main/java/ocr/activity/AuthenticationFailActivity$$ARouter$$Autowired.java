/*
 * Fills the two @Autowired fields of AuthenticationFailActivity from its launching Intent: the
 * "result" extra becomes compareResult and "devType" becomes currentChipBeanType, both read as
 * Serializable and cast.
 */
package ocr.activity;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.safeclient.certcreation.bean.response.CompareResult;

public class AuthenticationFailActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    AuthenticationFailActivity substitute = (AuthenticationFailActivity)target;
    // A missing extra leaves the field null, and an extra of another type makes the cast throw
    // ClassCastException.
    substitute.compareResult = (com.ralvalor.safeclient.certcreation.bean.response.CompareResult)substitute.getIntent().getSerializableExtra("result");
    substitute.currentChipBeanType = (com.ralvalor.cryptodev.CryptoDevType)substitute.getIntent().getSerializableExtra("devType");
  }
}
