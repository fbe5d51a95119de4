/*
 * Each edit lands in afterTextChanged, which trims the tail and puts the cursor at the new end;
 * the other two callbacks do nothing.
 */
package com.evnovio.kutil

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.nio.charset.Charset

/**
 * Keeps the EditText's text within maxLength bytes in the given charset, cutting whole
 * characters from the end.
 */
class TextLengthWatcher(private val maxLength: Int, private val editText: EditText, charsetName: String) : TextWatcher {
    private val charset = Charset.forName(charsetName)

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        var end = s.length
        // Drops one char at a time until the encoded prefix fits: with maxLength 4 in UTF-8, "ab中"
        // is 5 bytes, so end falls from 3 to 2.
        while (end > 0 && s.substring(0, end).toByteArray(charset).size > maxLength) {
            end--
        }
        if (end < s.length) {
            s.delete(end, s.length)
            editText.setSelection(end)
        }
    }
}
