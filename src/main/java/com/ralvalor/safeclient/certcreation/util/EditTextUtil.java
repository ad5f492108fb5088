/*
 * Builds InputFilter arrays for text fields: a shared filter that blocks emoji, used alone or
 * together with a length limit.
 */
package com.ralvalor.safeclient.certcreation.util;

import android.text.InputFilter;

/** Input filters that refuse emoji (characters outside the basic plane and symbol-other characters). */
public class EditTextUtil {
    /**
     * Stateless, so one instance serves every field.
     */
    private static final InputFilter NO_EMOJI = (source, start, end, dest, dstart, dend) -> {
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isSurrogate(c) || Character.getType(c) == Character.OTHER_SYMBOL) {
                // Returning "" drops the whole inserted span: pasting "ab" followed by an emoji
                // inserts nothing, not "ab".
                return "";
            }
        }
        // null keeps the input unchanged.
        return null;
    };

    public static InputFilter[] getDisableEmojFilter() {
        return new InputFilter[]{NO_EMOJI};
    }

    public static InputFilter[] getDisableEmojFilter(int maxLen) {
        // The emoji check runs first, then LengthFilter cuts the text to maxLen characters.
        return new InputFilter[]{NO_EMOJI, new InputFilter.LengthFilter(maxLen)};
    }
}
