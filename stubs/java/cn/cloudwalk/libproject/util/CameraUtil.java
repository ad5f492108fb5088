// Stand-in for the cloudwalk (云从) face SDK's CameraUtil (vendor SDK, not served): whether the device has a
// camera facing the given way, from the system's camera list. Only the member the project calls.
package cn.cloudwalk.libproject.util;

import android.hardware.Camera;

public class CameraUtil {
    public static boolean isHasCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }
}
