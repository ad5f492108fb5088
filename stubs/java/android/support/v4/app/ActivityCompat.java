// Stand-in for the Android support library (AAR, not served as a jar): a small working replacement, only the members the app calls.
package android.support.v4.app;

import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
}
