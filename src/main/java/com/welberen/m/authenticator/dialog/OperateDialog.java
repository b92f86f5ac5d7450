/*
 * Shows a one-action dialog from the dialog_operate layout, centered at 90% of the display width,
 * whose whole content_layout area is the single clickable target. A click notifies the
 * ClickListener and then dismisses. MainFragment opens it on a long press and chains its click
 * into the delete confirmation.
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

import com.welberen.m.authenticator.R;
import com.welberen.m.authenticator.ripple.LollipopDrawablesCompat;

public class OperateDialog extends Dialog implements View.OnClickListener {

    private View contentView;

    /**
     * Null until setListener; a click with no listener only dismisses.
     */
    private ClickListener listener;
    protected Context context;

    public OperateDialog(@NonNull Context context) {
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
        setContentView(R.layout.dialog_operate);

        Window window = this.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // 宽度取屏幕宽度的90%
        int width = getScreenWidth(this.getContext());
        // A 1440 px display yields (int)(1440 * 0.9) = 1296 px.
        wl.width = (int) (width * 0.9);

        contentView = findViewById(R.id.content_layout);

        contentView.setOnClickListener(this);
        // Gives the content area the ripple_rect_bg background through LollipopDrawablesCompat,
        // after its click listener is set.
        LollipopDrawablesCompat.setBackground(contentView, R.drawable.ripple_rect_bg, null);
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    // 窗口提示功能*************************************************************************************************
    public interface ClickListener {

        void onContentClick();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.content_layout:
                if (listener != null) {
                    listener.onContentClick();
                }
                // Dismiss runs after the callback, so a dialog opened by the listener shows while
                // this one closes.
                dismiss();
                break;
            default:
                break;
        }
    }
}
