/*
 * Shows a centered popup that lists the stored commands for one product and command type, reading
 * them through CommandDAO and picking the title language from MainActivity.languageType.
 * createDialog inflates the layout and wires the listener, and showDialog must come after it
 * because it anchors on the view that createDialog sets. Tapping an entry reports that command's
 * action and a mode to the listener. Long-pressing an editable entry opens ChooseDialog, which
 * either edits the entry in AddDanceDialog or deletes it. The add button opens AddDanceDialog for
 * a new entry.
 */
package com.tellavan.iothouse.dialogs;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.tellavan.iothouse.MainActivity;
import com.tellavan.iothouse.R;
import com.tellavan.iothouse.db.CommandDAO;
import com.tellavan.iothouse.db.CommandModel;

import java.util.List;

public class CustomActionDialog extends PopupWindow implements View.OnClickListener, AdapterView.OnItemClickListener ,AdapterView.OnItemLongClickListener {
    /**
     * Callback for a tapped entry: action is the command's action as text, and Mode is 1 for a
     * fixed entry and 2 for an editable one.
     */
    public interface OnCustomDialogtClickListener {
        void onCustomDialogClick(String action,int Mode);
    }
    private OnCustomDialogtClickListener onCustomDialogClickListener;
    private Button ok, cancel;
    private View view;
    private Activity context;
    /**
     * Width and height are kept so the child dialogs can be sized from this popup; type selects
     * which commands the DAO query returns and is passed on to the add dialog.
     */
    private int width, height, type;
    private ListView actionListView;
    private String product;
    /**
     * Filled by showactionList in query order, so its indices match the adapter rows and click
     * positions index straight into it.
     */
    private List<CommandModel> actionList;
    LinearLayout addLayout;
    public void setCustomDialogClickListener(OnCustomDialogtClickListener onCustomDialogClickListener) {
        this.onCustomDialogClickListener = onCustomDialogClickListener;
    }

    public CustomActionDialog(Activity context, String product,int type, View contentView, int width, int height) {

        // The false flag makes the popup non-focusable.
        super(contentView, width, height, false);
        this.context = context;
        this.type = type;
        this.width = width;
        this.height = height;
        this.product = product;
        ok = contentView.findViewById(R.id.dance_add);
        cancel = contentView.findViewById(R.id.dance_cancel);
        actionListView = contentView.findViewById(R.id.dance_list);
        addLayout = contentView.findViewById(R.id.add_layout);
        // For the MiniHexa product the add row is hidden, so new entries cannot be created from
        // this popup.
        if(product.equals("MiniHexa")){
            addLayout.setVisibility(View.GONE);
        }
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
        // The list is loaded here, so the database query runs as soon as the popup is constructed,
        // before it is shown.
        showactionList();
    }

    public static CustomActionDialog createDialog(Activity context, String product,int type, int width, int height, OnCustomDialogtClickListener onCustomDialogClickListener) {
        View contentView = context.getLayoutInflater().inflate(R.layout.layout_action_list, null); //获取自定义布局

        CustomActionDialog dialog = new CustomActionDialog(context,product,type, contentView, width, height);
        // showDialog anchors on this view, so a popup built without this factory has nothing to
        // show at.
        dialog.view = contentView;
        dialog.setCustomDialogClickListener(onCustomDialogClickListener);//设置按钮监听
        dialog.setOutsideTouchable(true);
        // Outside touches dismiss a PopupWindow only when it has a background, hence the empty
        // ColorDrawable together with setOutsideTouchable.
        dialog.setBackgroundDrawable(new ColorDrawable());
        return dialog;
    }

    public void showDialog() {
        update();
        this.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    private void showactionList() {

        CommandDAO commandDAO = new CommandDAO(context,product);
        actionList = commandDAO.query(type);


        // Builds one label per command in the same order as actionList; languageType 0, 1 and 2
        // select getTitle, getTitleTw and getTitleEn.
        String[] actionname = new String[actionList.size()];
        for (int i = 0; i < actionList.size(); i++) {
            if (MainActivity.languageType == 0) {
                actionname[i] = actionList.get(i).getTitle();
            } else if (MainActivity.languageType == 1) {
                actionname[i] = actionList.get(i).getTitleTw();
            } else if (MainActivity.languageType == 2) {
                actionname[i] = actionList.get(i).getTitleEn();
            }
        }


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.action_item, actionname);
        actionListView.setAdapter(adapter);
        actionListView.setOnItemClickListener(this);
        actionListView.setOnItemLongClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (onCustomDialogClickListener != null) {
            // Example: an entry whose isCanEdit is false reports mode 1, and an editable entry
            // reports mode 2.
            int mode = 1;
            if (actionList.get(position).isCanEdit()){
                mode = 2;
            }
            onCustomDialogClickListener.onCustomDialogClick(String.valueOf(actionList.get(position).getAction()),mode);

        }
        // Dismisses even when no listener is set, so a tap always closes the list.
        this.dismiss();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        CommandModel dance = actionList.get(position);
        if (!dance.isCanEdit()){
            Toast.makeText(context, R.string.dialog_dance_add_can_edit,Toast.LENGTH_SHORT).show();
            // Both branches return true, so the long press is handled and no item click follows.
            return true;
        }else {
            // Sizes the choice dialog at two thirds of this popup's height, so a height of 900
            // gives 600. A true choice edits the entry and a false choice deletes it.
            ChooseDialog.createDialog(context, width, height * 2 / 3, new ChooseDialog.OnChooseDialogClickListener() {
                @Override
                public void onChooseDialogClick(boolean isChoose) {
                    if (isChoose) {
                        String title = "";
                        if (MainActivity.languageType == 0) {
                            title = dance.getTitle();
                        } else if (MainActivity.languageType == 1) {
                            title = dance.getTitleTw();
                        } else if (MainActivity.languageType == 2) {
                            title = dance.getTitleEn();
                        }

                        // Opens the editor prefilled with the entry's id, localized title and
                        // action text, so the edit targets that stored row.
                        AddDanceDialog.createDialog(context,product, width, height * 2 / 3, type, dance.getId(), title, String.valueOf(dance.getAction()), new AddDanceDialog.OnAddDanceDialogClickListener() {
                            @Override
                            public void onAddDanceDialogClick(boolean isclalled) {

                            }
                        }).showDialog();
                    } else {

                        CommandDAO commandDAO = new CommandDAO(context,product);
                        // Deletes the row by id, and the toast reports whether the DAO returned
                        // success.
                        if (!commandDAO.delete(dance.getId())) {
                            Toast.makeText(context,"删除失败",Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context,"删除成功",Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }).showDialog();

            // Closes the list while the choice dialog stays open; the edit or delete then runs
            // from that dialog's callback.
            this.dismiss();
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dance_add:
                // Passing id 0 with a null title and action opens the editor for a new entry of
                // this type rather than an existing one.
                AddDanceDialog.createDialog(context,product, width, height * 2 / 3, type,0, null,null, new AddDanceDialog.OnAddDanceDialogClickListener() {
                    @Override
                    public void onAddDanceDialogClick(boolean isclalled) {

                    }
                }).showDialog();
                this.dismiss();
                break;
            case R.id.dance_cancel:
                this.dismiss();
                break;
        }
    }
}
