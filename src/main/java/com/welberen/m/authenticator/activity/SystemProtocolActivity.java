/*
 * Shows the bundled sysprotocol.html page in a WebView, with a back button that closes the screen.
 */
package com.welberen.m.authenticator.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import com.welberen.m.authenticator.R;
import com.welberen.m.authenticator.ripple.LollipopDrawablesCompat;

public class SystemProtocolActivity extends AppCompatActivity {

	private WebView webView;

	private void loadProtocolPage() {
		String url = "file:///android_asset/sysprotocol.html";
		webView.loadUrl(url);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_protocol);
		webView = (WebView) findViewById(R.id.webview);
		final View backButton = findViewById(R.id.return_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		LollipopDrawablesCompat.setBackground(backButton, R.drawable.ripple_circle_bg, null);
		loadProtocolPage();
	}
}
