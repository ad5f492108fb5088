// Stand-in for the a3rdplugin XDJA OCR back-side result event (see OCRCompany): issuing office qfjg, validity yxqx.
package com.ralvalor.a3rdplugin.demo.event;

public class XDJAIDTailResult {
    private final String qfjg, yxqx;

    public XDJAIDTailResult(String qfjg, String yxqx) {
        this.qfjg = qfjg;
        this.yxqx = yxqx;
    }

    public String getQfjg() { return qfjg; }
    public String getYxqx() { return yxqx; }
}
