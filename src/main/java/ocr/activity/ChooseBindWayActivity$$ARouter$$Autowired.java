/*
 * Fills ChooseBindWayActivity's containerNum and faceImg from its intent extras when ARouter
 * injects the target. containerNum keeps its current value when the extra is absent, while faceImg
 * becomes null in that case.
 */
package ocr.activity;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class ChooseBindWayActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    // The cast assumes inject is only called with a ChooseBindWayActivity instance.
    ChooseBindWayActivity substitute = (ChooseBindWayActivity)target;
    substitute.containerNum = substitute.getIntent().getIntExtra("containerNum", substitute.containerNum);
    substitute.faceImg = substitute.getIntent().getStringExtra("faceImg");
  }
}
