/*
 * A focusable popup for typing a title and an action number. createDialog inflates the layout, the
 * constructor wires the save and back buttons, and showDialog centres the popup on screen. On save
 * the entries are checked and written through a new CommandDAO for the product. The popup then
 * closes and the listener learns whether the database write succeeded. Build it through
 * createDialog, since that is what sets view, the anchor showDialog needs.
 */
package com.tellavan.iothouse.dialogs;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.tellavan.iothouse.R;
import com.tellavan.iothouse.db.CommandDAO;

/**
 * Popup that takes a title and an action number. Id 0 adds a new editable action of the product
 * and type; any other id saves over that record.
 */
public class AddDanceDialog extends PopupWindow implements View.OnClickListener {
    public interface OnAddDanceDialogClickListener {
        void onAddDanceDialogClick(boolean isclalled);
    }
    /**
     * May be null; then save only writes the entry and closes the popup.
     */
    private OnAddDanceDialogClickListener onAddDanceDialogClickListener;
    private View view;
    private Activity context;
    private String product;
    /**
     * An id of 0 means add. AUTOINCREMENT ids start at 1, so no stored row has id 0.
     */
    private int type, id;
    private EditText titleEdit, actionEdit;

    public AddDanceDialog(Activity context, String product, int type, int id, View contentView, int width, int height) {
        // Focusable, so that the fields can be typed in.
        super(contentView, width, height, true);
        this.context = context;
        this.product = product;
        this.type = type;
        this.id = id;
        titleEdit = contentView.findViewById(R.id.dance_title);
        actionEdit = contentView.findViewById(R.id.dance_action);
        contentView.findViewById(R.id.dance_save).setOnClickListener(this);
        contentView.findViewById(R.id.dance_back).setOnClickListener(this);
    }

    public static AddDanceDialog createDialog(Activity context, String product, int width, int height, int type, int id, String title, String action, OnAddDanceDialogClickListener onAddDanceDialogClickListener) {
        View contentView = context.getLayoutInflater().inflate(R.layout.layout_add_dance, null);
        AddDanceDialog dialog = new AddDanceDialog(context, product, type, id, contentView, width, height);
        dialog.view = contentView;
        // Text given by the caller; the edit flow passes the stored title and action so they can
        // be changed.
        dialog.titleEdit.setText(title);
        dialog.actionEdit.setText(action);
        dialog.onAddDanceDialogClickListener = onAddDanceDialogClickListener;
        dialog.setOutsideTouchable(true);
        // A background drawable lets outside touches close the popup. On older Android versions
        // setOutsideTouchable has no effect without one.
        dialog.setBackgroundDrawable(new ColorDrawable());
        return dialog;
    }

    public void showDialog() {
        // update applies the settings changed in createDialog before the popup is shown.
        update();
        this.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dance_save:
                String title = titleEdit.getText().toString().trim();
                String action = actionEdit.getText().toString().trim();
                // Both fields are trimmed first, so whitespace-only input counts as empty. In that
                // case a toast appears and the popup stays open for another try.
                if (title.isEmpty() || action.isEmpty()) {
                    Toast.makeText(context, R.string.dance_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                CommandDAO commandDAO = new CommandDAO(context, product);
                boolean saved = id == 0 ? commandDAO.add(type, title, Integer.parseInt(action))
                        : commandDAO.update(id, title, Integer.parseInt(action));
                // The popup closes whether or not the write worked. The listener receives the
                // result, for example false when update matched no row.
                this.dismiss();
                if (onAddDanceDialogClickListener != null) {
                    onAddDanceDialogClickListener.onAddDanceDialogClick(saved);
                }
                break;
            case R.id.dance_back:
                this.dismiss();
                break;
        }
    }
}
