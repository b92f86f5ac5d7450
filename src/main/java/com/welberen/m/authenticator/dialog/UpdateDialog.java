/*
 * Shows a centered confirm dialog from the dialog_update layout at 90% of the display width, with
 * the enter button's text taken from the enter string resource. Either button closes the dialog,
 * and only enter calls the ConfirmListener. Touches outside the window do not close it.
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

public class UpdateDialog extends Dialog implements View.OnClickListener {

    private TextView contentText;//显示内容
    private TextView titleText;//标题


    private Button cancelButton;
    /**
     * Set through setConfirmListener; when null, enter just closes the dialog.
     */
    private ConfirmListener listener;
    protected Context context;

    public UpdateDialog(@NonNull Context context) {
        super(context, R.style.dialog);
        this.context = context;
        initViews();
    }

    /**
     * 获取屏幕的宽度
     */
    public static int getScreenWidth(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return display.getWidth();
    }

    private void initViews() {
        setContentView(R.layout.dialog_update);

        Window window = this.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // 宽度取屏幕宽度的90%
        int width = getScreenWidth(this.getContext());
        // A 1080 px display gives a 972 px window width after truncation.
        wl.width = (int) (width * 0.9);

        contentText = (TextView) findViewById(R.id.content_text);
        titleText = (TextView) findViewById(R.id.title_text);
        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        Button enterButton = (Button) findViewById(R.id.enter);
        // Overrides whatever text the layout gives this button with the enter string from the
        // stored context.
        enterButton.setText(context.getString(R.string.enter));
        enterButton.setOnClickListener(this);


        setCanceledOnTouchOutside(false);
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public void setTitleText(String text) {
        titleText.setText(text);
    }

    public void setContentText(String text) {
        contentText.setText(text);
    }

    // 窗口提示功能*************************************************************************************************
    public interface ConfirmListener {

        void onConfirm();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel falls to default and only reaches the dismiss below, without any callback.
            case R.id.enter:
                if (listener != null) {
                    listener.onConfirm();
                }
                break;
            default:
                break;
        }
        // Runs for every click, after the optional onConfirm, so the listener is called while the
        // dialog is still showing.
        dismiss();
    }
}
