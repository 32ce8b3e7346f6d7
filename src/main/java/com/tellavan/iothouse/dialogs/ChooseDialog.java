/*
 * A non-focusable popup offering edit, delete and cancel. Every button first dismisses it. Edit
 * then reports true to the listener, delete reports false, and cancel reports nothing. As with
 * AddDanceDialog, createDialog must be used, because it sets the anchor view that showDialog
 * needs.
 */
package com.tellavan.iothouse.dialogs;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.tellavan.iothouse.R;

/**
 * Popup that asks whether to edit or delete a stored action.
 */
public class ChooseDialog extends PopupWindow implements View.OnClickListener {
    public interface OnChooseDialogClickListener {
        /**
         * isChoose is true for edit and false for delete.
         */
        void onChooseDialogClick(boolean isChoose);
    }
    private OnChooseDialogClickListener onChooseDialogClickListener;
    private View view;

    public ChooseDialog(View contentView, int width, int height) {
        // Not focusable, since nothing here takes keyboard input.
        super(contentView, width, height, false);
        contentView.findViewById(R.id.choose_edit).setOnClickListener(this);
        contentView.findViewById(R.id.choose_delete).setOnClickListener(this);
        contentView.findViewById(R.id.choose_cancel).setOnClickListener(this);
    }

    public static ChooseDialog createDialog(Activity context, int width, int height, OnChooseDialogClickListener onChooseDialogClickListener) {
        View contentView = context.getLayoutInflater().inflate(R.layout.layout_choose_dialog, null);
        ChooseDialog dialog = new ChooseDialog(contentView, width, height);
        dialog.view = contentView;
        dialog.onChooseDialogClickListener = onChooseDialogClickListener;
        dialog.setOutsideTouchable(true);
        dialog.setBackgroundDrawable(new ColorDrawable());
        return dialog;
    }

    public void showDialog() {
        update();
        this.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View view) {
        this.dismiss();
        // Only the edit button yields true, so the one remaining button, delete, yields false.
        if (view.getId() != R.id.choose_cancel && onChooseDialogClickListener != null) {
            onChooseDialogClickListener.onChooseDialogClick(view.getId() == R.id.choose_edit);
        }
    }
}
