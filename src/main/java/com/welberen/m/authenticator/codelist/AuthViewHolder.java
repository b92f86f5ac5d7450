/*
 * Binds one AuthItem to a row. The part of the label before its last comma is shown as the user,
 * the code goes to AuthCodeView, and the countdown text and progress bar come from
 * remainingMillis.
 */
package com.welberen.m.authenticator.codelist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welberen.m.authenticator.AuthCodeView;
import com.welberen.m.authenticator.R;
import com.welberen.m.authenticator.ripple.LollipopDrawablesCompat;

/**
 * 验证码条目
 */
public class AuthViewHolder extends RecyclerView.ViewHolder {

	private final TextView userText;
	private final TextView countdownText;
	private final ProgressBar progressBar;
	private final AuthCodeView authCodeView;

	public AuthViewHolder(View itemView) {
		super(itemView);
		userText = ((TextView) itemView.findViewById(R.id.item_tv_count));
		progressBar = ((ProgressBar) itemView.findViewById(R.id.item_progress));
		countdownText = ((TextView) itemView.findViewById(R.id.item_tv_countdown));
		authCodeView = ((AuthCodeView) itemView.findViewById(R.id.item_authview));
		LollipopDrawablesCompat.setBackground(itemView, R.drawable.ripple_rect_bg, null);
	}

	public void bind(AuthItem item) {
		if (item != null) {
			// A max of 30000 matches the millisecond scale used for remainingMillis and in
			// AuthListAdapter.updateCountdown.
			progressBar.setMax(30000);
			// 显示用户
			int index = item.label.lastIndexOf(",");
			if (index != -1) {
				userText.setText(itemView.getContext().getString(R.string.user_token, item.label.substring(0, index)));
			} else {
				userText.setText("");
			}
			authCodeView.setAuthText(String.valueOf(item.authCode));
			countdownText.setText(itemView.getContext()
					.getString(R.string.auth_code_update, String.valueOf(item.remainingMillis / 1000)));
			progressBar.setProgress(item.remainingMillis);
		}
	}
}
