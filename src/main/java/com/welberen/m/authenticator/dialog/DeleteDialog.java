/*
 * Shows a centered two-button delete confirmation from the dialog_delete layout at 90% of the
 * display width. Only the enter button reaches the DeleteListener, and both buttons close the
 * dialog. Views are looked up in the constructor, so the title and content setters can be called
 * right after construction. MainFragment uses it to remove an account once the user confirms.
 */
package com.welberen.m.authenticator.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.welberen.m.authenticator.R;

public class DeleteDialog extends Dialog implements View.OnClickListener {

    private TextView contentText;//显示内容
    private TextView titleText;//显示标题

    private Button cancelButton;
    private Button enterButton;
    /**
     * Optional; with none set, enter just dismisses the dialog.
     */
    private DeleteListener listener;
    protected Context context;

    public DeleteDialog(@NonNull Context context) {
        super(context, R.style.dialog);
        this.context = context;
        initViews();
    }

    /**
     * 获取屏幕的宽度
     */
    public static int getScreenWidth(Context context) {
        // Width in pixels of the default display, used to size this window.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return display.getWidth();
    }

    private void initViews() {
        setContentView(R.layout.dialog_delete);

        Window window = this.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // 宽度取屏幕宽度的90%
        int width = getScreenWidth(this.getContext());
        // For example 720 px becomes (int)(720 * 0.9) = 648; the fraction is truncated.
        wl.width = (int) (width * 0.9);

        contentText = (TextView) findViewById(R.id.content_text);
        titleText = (TextView) findViewById(R.id.title_text);
        cancelButton = (Button) findViewById(R.id.cancel);
        enterButton = (Button) findViewById(R.id.enter);

        cancelButton.setOnClickListener(this);
        enterButton.setOnClickListener(this);

    }

    public void setListener(DeleteListener listener) {
        this.listener = listener;
    }

    public void setTitleText(String text) {
        titleText.setText(text);
    }

    public void setContentText(String text) {
        contentText.setText(text);
    }

    // 窗口提示功能*************************************************************************************************
    public interface DeleteListener {

        void onConfirm();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                // Cancel closes without calling the listener, so nothing is deleted.
                dismiss();
                break;
            case R.id.enter:
                if (listener != null) {
                    // The listener runs first, and the dialog then closes whatever the listener
                    // did.
                    listener.onConfirm();
                }
                dismiss();
                break;
            default:
                break;
        }
    }
}
