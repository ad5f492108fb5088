// Stand-in for the a3rdplugin OCR event type (an OCR app's notice on the bus); nothing here posts one.
package com.ralvalor.a3rdplugin.demo.event;

public class OCREvent {
}
