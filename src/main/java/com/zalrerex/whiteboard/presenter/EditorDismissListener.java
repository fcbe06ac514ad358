/*
 * When the area around the dialog's input is tapped, hides that area and the in-place editor. It
 * then hands any non-empty text in the presenter's in-place EditText to the draw view at the
 * stored textX, textY with pendingTextId, clears both, and closes the dialog.
 */
package com.zalrerex.whiteboard.presenter;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

final class EditorDismissListener implements View.OnClickListener {
    private FrameLayout layout;
    private Dialog dialog;
    private TextPresenter presenter;

    EditorDismissListener(TextPresenter presenter, FrameLayout layout, Dialog dialog) {
        this.presenter = presenter;
        this.layout = layout;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        layout.setVisibility(View.GONE);
        presenter.hideEditor();
        if (presenter.editText != null && presenter.drawView != null) {
            String content = presenter.editText.getText().toString();
            if (!TextUtils.isEmpty(content)) {
                presenter.editText.setText("");  // clear content.
                presenter.drawView.addText(presenter.context, content,
                        presenter.textX, presenter.textY, presenter.pendingTextId);
                // Reset so the next commit does not reuse this text's id.
                presenter.pendingTextId = "";
            }
        }
        dialog.dismiss();
    }
}
