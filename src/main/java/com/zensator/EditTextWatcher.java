/*
 * A base for text watchers bound to one EditText. The two callbacks it does not need do nothing,
 * so subclasses only write afterTextChanged and reach the watched field through mEditText.
 */
package com.zensator;

import android.text.TextWatcher;
import android.widget.EditText;

/** A TextWatcher made with the EditText that it watches; callers override afterTextChanged. */
public abstract class EditTextWatcher implements TextWatcher {
    protected final EditText mEditText;

    public EditTextWatcher(EditText editText) {
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
