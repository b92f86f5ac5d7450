/*
 * Shows an about screen whose back button closes the activity and whose text view shows the
 * installed app's version. onCreate inflates the layout before initViews, which looks up the text
 * view that showVersion then writes into.
 */
package com.welberen.m.authenticator.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.welberen.m.authenticator.R;
import com.welberen.m.authenticator.ripple.LollipopDrawablesCompat;

public class AboutActivity extends AppCompatActivity {

	private TextView versionText;

	private void initViews() {
		final View backButton = findViewById(R.id.return_button);
		versionText = (TextView) findViewById(R.id.version_info_textview);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		LollipopDrawablesCompat.setBackground(backButton, R.drawable.ripple_circle_bg, null);
		showVersion();
	}

	private void showVersion() {
		try {
			String versionName = getVersionName();
			if (versionName != null) {
				// A version name of 1.2 is shown as the current-version string followed by v1.2.
				// When the package reports no version name, the text is left as the layout set it.
				versionText.setText(getString(R.string.current_version) + "v" + versionName);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取版本号
	 */
	public String getVersionName() throws PackageManager.NameNotFoundException {
		PackageInfo packageInfo =
				getPackageManager().getPackageInfo(getPackageName(), 0);
		return packageInfo.versionName;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initViews();
	}
}
