// Stand-in for the EMM SDK (another vendor program, not to be had): the callback the app implements.
package com.ralvalor.third.emm;

public interface EmmServcieCallback {
    void onConnected();

    void onDisnnected();
}
