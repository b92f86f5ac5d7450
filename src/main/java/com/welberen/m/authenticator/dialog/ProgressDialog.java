/*
 * Displays a centered, 90%-wide progress dialog (dialog_update_progress layout) with a bar, a
 * percentage label, a title and one cancel button. Callers push values through setProgress and can
 * lock the cancel button with setCancelEnabled. A cancel click only reports to the CancelListener
 * and leaves closing the dialog to the caller.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welberen.m.authenticator.R;

public class ProgressDialog extends Dialog implements View.OnClickListener {

    protected ProgressBar progressBar;
    protected TextView progressText;
    private TextView titleText;//标题

    private Button cancelButton;
    private CancelListener listener;
    protected Context context;

    public ProgressDialog(@NonNull Context context) {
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
        setContentView(R.layout.dialog_update_progress);

        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // 宽度取屏幕宽度的90%
        int width = getScreenWidth(this.getContext());
        wl.width = (int) (width * 0.9);

        // Outside touches do not close the window.
        setCanceledOnTouchOutside(false);

        progressBar= (ProgressBar) findViewById(R.id.app_download_progress);
        progressText = (TextView) findViewById(R.id.tv_download_progress);
        titleText = (TextView) findViewById(R.id.title_text);
        cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Writes the same value to the bar and to the label: 42 sets the bar to 42 and the text to
     * "42%". The bar keeps its own range, while the label shows the raw number.
     */
    public void setProgress(int progress){
        // Null checks keep the call harmless if a view id is missing from the layout, since
        // findViewById then returned null.
        if(progressBar!=null){
            progressBar.setProgress(progress);
        }

        if(progressText!=null){
            progressText.setText(progress+"%");
        }
    }


    public void setListener(CancelListener listener) {
        this.listener = listener;
    }

    public void setTitleText(String text) {
        titleText.setText(text);
    }

    public void setCancelEnabled(boolean enabled){
        // A disabled button delivers no clicks, so onCancel is not called while it is off.
        cancelButton.setEnabled(enabled);
    }

    // 窗口提示功能*************************************************************************************************
    public interface CancelListener {

        void onCancel();

    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onCancel();
        }
    }
}
