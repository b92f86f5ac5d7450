/*
 * Confirms binding a scanned account, using user_id, request_url and user_name from the launching
 * intent. Confirming calls AccountApi.bind, which answers through onBindFailed or onBindSuccess.
 * On success the returned secret is stored as a TOTP account, an EventBus event is posted, the
 * finish action is broadcast and the screen closes. Closing, declining or pressing back instead
 * reports a clear action and broadcasts the same finish action once the report answers, whatever
 * its result.
 */
package com.welberen.m.authenticator.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welberen.m.authenticator.AccountApi;
import com.welberen.m.authenticator.AccountStore;
import com.welberen.m.authenticator.BindAction;
import com.welberen.m.authenticator.BindStatusReporter;
import com.welberen.m.authenticator.EventBus;
import com.welberen.m.authenticator.R;
import com.welberen.m.authenticator.app.AppServices;
import com.welberen.m.authenticator.ripple.LollipopDrawablesCompat;

public class ScanResultActivity extends AppCompatActivity
		implements View.OnClickListener, AccountApi.AccountBindCallback {

	/**
	 * These empty defaults are replaced in onCreate by getStringExtra, which returns null for a
	 * missing extra.
	 */
	private String userId = "";
	private String requestUrl = "";
	private String userName = "";
	private Button bindButton;
	private View cancelView;
	private TextView tipsText;
	private boolean bindDone; //是否绑定成功

	/**
	 * Both names get the resolved base URL appended after a comma: title alice with base U is
	 * stored as alice,U. AuthViewHolder later shows the text before the last comma as the user. A
	 * null secret stores nothing, shows an error toast and returns false.
	 */
	private boolean saveAccount(Context context, String title, String secret, String originalTitle, Integer counter) {
		if (originalTitle == null) {
			originalTitle = title;
		}
		boolean saved = false;
		if (secret != null) {
			String baseUrl = AccountApi.resolveUrl(requestUrl);
			Log.d("-----", title + ", requestUrl = " + baseUrl);
			AccountStore accountStore = AppServices.getAccountStore();
			accountStore.save(title + "," + baseUrl, secret, originalTitle + "," + baseUrl, AccountStore.OtpType.TOTP, counter);
			Toast.makeText(context, R.string.secret_saved, Toast.LENGTH_LONG).show();
			saved = true;
		} else {
			Toast.makeText(context, R.string.error_empty_secret, Toast.LENGTH_LONG).show();
		}
		return saved;
	}

	private void initViews() {
		tipsText = ((TextView) findViewById(R.id.tv_bind_tips));
		bindButton = (Button) findViewById(R.id.bind_btn);
		cancelView = findViewById(R.id.tv_cancel_bind);
		View closeBtn = findViewById(R.id.close_btn);
		TextView titleText = ((TextView) findViewById(R.id.title_text));
		titleText.setText(getString(R.string.bind_ensure));
		closeBtn.setOnClickListener(this);
		bindButton.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		LollipopDrawablesCompat.setBackground(cancelView, R.drawable.ripple_rect_bg, null);
		LollipopDrawablesCompat.setBackground(closeBtn, R.drawable.ripple_rect_bg, null);
	}

	private void cancelBind() {
		// Reports the clear action with the same resolved base URL used when saving. The activity
		// finishes in the callback whether or not the report succeeded.
		BindStatusReporter.report(AccountApi.resolveUrl(requestUrl), userId, BindAction.BindActionType.clear.name(),
				new BindStatusReporter.StatusCallback() {
					@Override public void onStatusResult(boolean success) {
						sendBroadcast(new Intent("com.welberen.authenticator.finish"));
						finish();
					}
				});
	}

	private void startBind() {
		AccountApi.bind(requestUrl, userId, this);
	}

	@Override
	public void onBindFailed() {
		Toast.makeText(this, "添加账号失败", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBindSuccess(String secret) {
		Log.d("-----", "当前线程 = " + Thread.currentThread().getName());
		// With no original title given, saveAccount uses the user name for both names.
		saveAccount(this, userName, secret, null, AccountStore.DEFAULT_PERIOD);
		EventBus.getInstance().post();
		finish();
		sendBroadcast(new Intent("com.welberen.authenticator.finish"));
	}

	@Override
	public void onBackPressed() {
		cancelBind();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.close_btn: // 关闭
			case R.id.tv_cancel_bind: // 不添加
				cancelBind();
				break;
			case R.id.bind_btn: // 确认绑定
				// Once bindDone is true the bind button only closes the screen; otherwise each
				// press sends a new bind request.
				if (bindDone) {
					finish();
				} else {
					startBind();
				}
				break;
		}
	}

	@Override
	protected void onCreate(@ Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_result);
		initViews();
		Intent intent = getIntent();
		if (intent != null) {
			userId = intent.getStringExtra("user_id");
			requestUrl = intent.getStringExtra("request_url");
			userName = intent.getStringExtra("user_name");
		}
	}
}
