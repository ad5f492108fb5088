// Stand-in for Tiny's (com.zxy.tiny, image compression library, not served) file callback.
package com.zxy.tiny.callback;

public interface FileCallback {
    void callback(boolean isSuccess, String outfile);
}
