/*
 * Builds a centered confirm-or-decline dialog from the dialog_update layout, sized to 90% of the
 * display width, whose two buttons report back through a ChoiceListener. The constructor inflates
 * and wires all views, so the title and content setters work straight after construction. Set the
 * listener before the user can click, since with no listener a click does nothing except the
 * dismiss that follows confirm.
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

public class ChoiceDialog extends Dialog implements View.OnClickListener {

    private TextView contentText;//显示内容
    private TextView titleText;//标题


    private Button cancelButton;
    /**
     * Null until setListener is called; onClick checks for null before every callback.
     */
    private ChoiceListener listener;
    protected Context context;

    public ChoiceDialog(@NonNull Context context) {
        super(context, R.style.dialog);
        this.context = context;
        initViews();
    }

    /**
     * 获取屏幕的宽度
     */
    public static int getScreenWidth(Context context) {
        // Returns the default display's width in pixels; the window width below is derived from
        // it.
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
        // Example: a 1080-pixel-wide display gives (int)(1080 * 0.9) = 972; the cast truncates any
        // fraction.
        wl.width = (int) (width * 0.9);

        contentText = (TextView) findViewById(R.id.content_text);
        titleText = (TextView) findViewById(R.id.title_text);
        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        Button enterButton = (Button) findViewById(R.id.enter);
        enterButton.setOnClickListener(this);


        // Touches outside the window do not close it, so the user has to pick a button.
        setCanceledOnTouchOutside(false);
    }

    public void setListener(ChoiceListener listener) {
        this.listener = listener;
    }

    public void setTitleText(String text) {
        titleText.setText(text);
    }

    public void setContentText(String text) {
        contentText.setText(text);
    }

    // 窗口提示功能*************************************************************************************************
    public interface ChoiceListener {

        void onConfirm();

        void onDecline();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Decline only notifies the listener; the dialog stays shown unless the listener
            // dismisses it.
            case R.id.cancel:
                if (listener != null) {
                    listener.onDecline();
                }
                break;
            case R.id.enter:
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
                break;
            default:
                break;
        }
    }
}
