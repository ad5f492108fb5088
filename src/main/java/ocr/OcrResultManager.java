/*
 * Holds one static ResultListener that forwards each CompareResult to the callback passed to
 * afterOcr; every afterOcr call replaces the earlier listener, so only the latest callback gets
 * results.
 */
package ocr;

import com.ralvalor.callback.CommonCallBackUtil;
import com.ralvalor.safeclient.certcreation.bean.response.CompareResult;

public class OcrResultManager {

    public static ResultListener resultListener;

    public interface ResultListener {
        void onResult(CompareResult result);
    }

    public void afterOcr(CommonCallBackUtil<CompareResult> commonCallBackUtil){

        resultListener=new ResultListener(){
            @Override
            public void onResult(CompareResult result) {
                commonCallBackUtil.call(result);
            }
        };
    }

}
