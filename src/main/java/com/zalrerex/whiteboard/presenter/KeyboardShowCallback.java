/*
 * Handles message 1, which showEditor posts about 100 ms after opening its dialog: makes the
 * dialog's input focusable, focuses it and asks the input method to show the keyboard for it.
 * Returning false leaves the message to the handler's own handling as well.
 */
package com.zalrerex.whiteboard.presenter;

import android.os.Handler;
import android.os.Message;

final class KeyboardShowCallback implements Handler.Callback {
    private TextPresenter presenter;

    KeyboardShowCallback(TextPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                if (presenter.dialogEditText != null && presenter.inputMethodManager != null) {
                    presenter.dialogEditText.setFocusable(true);
                    presenter.dialogEditText.setFocusableInTouchMode(true);
                    presenter.dialogEditText.requestFocus();
                    presenter.inputMethodManager.showSoftInput(
                            presenter.dialogEditText, 0);
                }
                break;
        }
        return false;
    }
}
