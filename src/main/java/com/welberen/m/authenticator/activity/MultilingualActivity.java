/*
 * Lets the user choose the app language from four radio buttons and save it. onCreate attaches the
 * radio listener before checking the stored choice, so that programmatic check also sets
 * selectedLanguage and selectedLocale. Saving stores the index, applies the locale to the app
 * resources and restarts the main screen in a cleared task.
 */
package com.welberen.m.authenticator.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welberen.m.authenticator.LanguagePrefs;
import com.welberen.m.authenticator.R;
import com.welberen.m.authenticator.ripple.LollipopDrawablesCompat;

import java.util.Locale;

public class MultilingualActivity extends AppCompatActivity implements View.OnClickListener {

	private RadioGroup languageGroup;

	/**
	 * Index stored through LanguagePrefs: 0 system, 1 simplified Chinese, 2 traditional Chinese, 3
	 * US English. MainActivity.applyLanguage reads the same numbering.
	 */
	public int selectedLanguage = 0;
	/**
	 * Set only by the radio listener, so it stays null if the stored index matches no button.
	 */
	private Locale selectedLocale;
	private Resources resources;
	private LanguagePrefs languagePrefs;

	private void bindViews() {
		languageGroup = (RadioGroup) findViewById(R.id.rg_language);
		View backView = findViewById(R.id.return_button);
		backView.setOnClickListener(this);
		View saveView = findViewById(R.id.save);
		saveView.setOnClickListener(this);
		LollipopDrawablesCompat.setBackground(backView, R.drawable.ripple_circle_bg, null);
		LollipopDrawablesCompat.setBackground(saveView, R.drawable.ripple_rect_bg, null);
	}

	private void initLanguageSelection() {
		resources = getResources();
		languagePrefs = new LanguagePrefs(this);
		switch (languagePrefs.getLanguage()) {
			case 0:
				((RadioButton) findViewById(R.id.system_language)).setChecked(true);
				break;
			case 1:
				((RadioButton) findViewById(R.id.chinese)).setChecked(true);
				break;
			case 2:
				((RadioButton) findViewById(R.id.complex)).setChecked(true);
				break;
			case 3:
				((RadioButton) findViewById(R.id.english)).setChecked(true);
				break;
		}
	}

	private void setupListeners() {
		languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@ Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				switch (checkedId) {
					case R.id.system_language:
						selectedLanguage = 0;
						selectedLocale = Resources.getSystem().getConfiguration().locale;
						break;
					case R.id.chinese:
						selectedLanguage = 1;
						selectedLocale = Locale.SIMPLIFIED_CHINESE;
						break;
					case R.id.complex:
						selectedLanguage = 2;
						selectedLocale = Locale.TRADITIONAL_CHINESE;
						break;
					case R.id.english:
						selectedLanguage = 3;
						selectedLocale = Locale.US;
						break;
				}
			}
		});
	}

	private void saveLanguage() {
		languagePrefs.setLanguage(selectedLanguage);
		//修改应用的语言
		DisplayMetrics dm = resources.getDisplayMetrics();//获取当前应用的屏幕的数字
		Configuration config = resources.getConfiguration();//获取设置对象
		config.locale = selectedLocale;
		resources.updateConfiguration(config, dm);//更新配置
		//回到主界面
		Intent mainIntent = new Intent(MultilingualActivity.this, MainActivity.class);
		// NEW_TASK together with CLEAR_TASK removes every existing activity, this one and the old
		// main screen included. MainActivity is then created fresh and runs applyLanguage with the
		// new setting.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(mainIntent);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.return_button:
				finish();
				break;
			case R.id.save:
				// 保存语言
				saveLanguage();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multilingual);
		bindViews();
		setupListeners();
		initLanguageSelection();
	}
}
