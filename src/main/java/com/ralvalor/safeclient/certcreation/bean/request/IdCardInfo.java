/*
 * Adds nothing to IDCard, so Gson writes the four inherited fields as they are.
 */
package com.ralvalor.safeclient.certcreation.bean.request;

public class IdCardInfo extends IDCard {
}
