/*
 * Declares no fields or methods, so an instance carries only its type.
 */
package com.ralvalor.safeclient.certcreation.bean;

public class ProfessionBean {
}
