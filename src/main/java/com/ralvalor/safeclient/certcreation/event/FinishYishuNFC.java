/*
 * Carries no data; OttoUtil.postFinishYishuNFC posts it, and subscribers react to its class alone.
 */
package com.ralvalor.safeclient.certcreation.event;

public class FinishYishuNFC {
}
