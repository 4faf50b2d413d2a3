package com.maven.mavenflip.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input masks for EditTexts: '#' is a digit slot, any other character is written as is.
 */
public class Mask {

    /**
     * Watcher that keeps the digits typed in editText formatted by mask; when more digits are typed
     * than mask has slots, mask2 is used instead ("" for none).
     */
    public static TextWatcher insert(final String mask, final String mask2, final EditText editText) {
        return new TextWatcher() {
            // Set while this watcher rewrites the text. setText fires afterTextChanged again, and
            // the flag turns that nested call into a no-op.
            private boolean isUpdating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isUpdating) {
                    return;
                }
                String digits = unmask(s.toString());
                String format = mask;
                // Only digits are counted. For example, a mask "####-####" has 8 slots, so a 9th
                // digit switches to mask2.
                if (!mask2.isEmpty() && digits.length() > slots(mask)) {
                    format = mask2;
                }
                String masked = apply(format, digits);
                // Rewriting only when the result differs also ends the cycle once the text is
                // already formatted.
                if (!masked.equals(s.toString())) {
                    isUpdating = true;
                    editText.setText(masked);
                    // The cursor goes to the end after setText, so typing continues after the last
                    // digit.
                    editText.setSelection(masked.length());
                    isUpdating = false;
                }
            }
        };
    }

    public static String unmask(String s) {
        // Removes every non-digit, so both the mask's fixed characters and anything the user typed
        // besides digits disappear.
        return s.replaceAll("[^0-9]", "");
    }

    private static int slots(String mask) {
        int n = 0;
        for (char c : mask.toCharArray()) {
            if (c == '#') {
                n++;
            }
        }
        return n;
    }

    /** Digits beyond the mask's slots are dropped; fixed characters are written only before a digit. */
    private static String apply(String mask, String digits) {
        StringBuilder masked = new StringBuilder();
        int i = 0;
        for (char c : mask.toCharArray()) {
            // Stops as soon as the digits run out. With mask "(##) ####", digits "51" give "(51",
            // not "(51) ". A trailing separator would be written again after each backspace over
            // it.
            if (i >= digits.length()) {
                break;
            }
            if (c == '#') {
                masked.append(digits.charAt(i));
                i++;
            } else {
                masked.append(c);
            }
        }
        return masked.toString();
    }
}
