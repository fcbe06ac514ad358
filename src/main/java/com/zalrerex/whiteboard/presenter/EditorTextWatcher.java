package com.zalrerex.whiteboard.presenter;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Copies what is typed in the editor dialog into the whiteboard's EditText, which is committed.
 */
final class EditorTextWatcher implements TextWatcher {
    private TextPresenter presenter;

    EditorTextWatcher(TextPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (presenter.editText != null) {
            presenter.editText.setText(s.toString());
        }
    }
}
