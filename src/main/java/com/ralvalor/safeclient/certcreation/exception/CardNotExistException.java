package com.ralvalor.safeclient.certcreation.exception;

/** The crypto device a request names is no longer present. */
public class CardNotExistException extends Exception {
}
