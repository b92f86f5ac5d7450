/*
 * Hosts the main screen: a drawer with a menu fragment, a content fragment that supplies the
 * toolbar, and the app-update flow. onCreate applies the saved language, adds the fragments,
 * starts an update check and registers a download observer whose progress messages reach the
 * handler. A found update shows a choice dialog. Confirming it while online requests storage
 * permissions, and a grant starts the APK download with a progress dialog. The progress dialog's
 * cancel callback opens the installer, and back presses in these dialogs go through keyListener.
 */
package com.welberen.m.authenticator.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.welberen.m.authenticator.LanguagePrefs;
import com.welberen.m.authenticator.NetworkUtils;
import com.welberen.m.authenticator.R;
import com.welberen.m.authenticator.app.AppServices;
import com.welberen.m.authenticator.dialog.ChoiceDialog;
import com.welberen.m.authenticator.dialog.ProgressDialog;
import com.welberen.m.authenticator.dialog.UpdateDialog;
import com.welberen.m.authenticator.fragment.MainFragment;
import com.welberen.m.authenticator.fragment.MenuFragment;
import com.welberen.m.authenticator.permission.PermissionCallback;
import com.welberen.m.authenticator.permission.PermissionDenial;
import com.welberen.m.authenticator.permission.PermissionDeniedListener;
import com.welberen.m.authenticator.permission.PermissionManager;
import com.welberen.mobile.authenticator.update.ApkDownloader;
import com.welberen.mobile.authenticator.update.DownloadProgressObserver;
import com.welberen.mobile.authenticator.update.UpdateChecker;
import com.welberen.mobile.authenticator.update.UpdateConfig;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements ChoiceDialog.ChoiceListener,
		ProgressDialog.CancelListener, UpdateChecker.UpdateCallback {

	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle barDrawerToggle;
	private MainFragment contentFragment;
	private Resources resources; // 获取要更改的句柄
	private Locale locale;
	private ChoiceDialog confirmDialog;
	private ProgressDialog progressDialog;
	private UpdateDialog cancelDialog;
	private DownloadProgressObserver downloadObserver;

	/**
	 * msg.what is treated as a download percentage. While the progress dialog shows, it sets the
	 * progress and enables cancelling only at 100. Otherwise a new progress dialog is created and
	 * shown, and this message's value is not applied to it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d("----", "正在更新 " + msg.what);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.setProgress(msg.what);
				progressDialog.setCancelEnabled(msg.what == 100);
			} else {
				progressDialog = new ProgressDialog(MainActivity.this);
				progressDialog.setTitleText(getString(R.string.update));
				progressDialog.setListener(MainActivity.this);
				progressDialog.setOnKeyListener(keyListener);
				progressDialog.show();
			}
		}
	};

	/**
	 * Maps the stored index to a locale: 0 follows the system, 1 is simplified Chinese, 2 is
	 * traditional Chinese and 3 is US English. Any other index leaves locale at its previous
	 * value, which is null on the first call, and that value is still written into the app
	 * configuration.
	 */
	private void applyLanguage() {
		resources = getResources();
		LanguagePrefs prefs = new LanguagePrefs(this);
		switch (prefs.getLanguage()) {
			case 0:
				locale = Resources.getSystem().getConfiguration().locale;
				break;
			case 1:
				locale = Locale.SIMPLIFIED_CHINESE;
				break;
			case 2:
				locale = Locale.TRADITIONAL_CHINESE;
				break;
			case 3:
				locale = Locale.US;
				break;
		}
		DisplayMetrics dm = resources.getDisplayMetrics();//获取当前应用的屏幕的数字
		Configuration config = resources.getConfiguration();//获取设置对象
		config.locale = locale;
		resources.updateConfiguration(config, dm);//更新配置
	}

	/**
	 * Runs on every resume and needs the content fragment's toolbar to exist by then. The old
	 * toggle is removed before a new one is added, so repeated resumes do not stack drawer
	 * listeners. syncState matches the drawer icon to the drawer's current state.
	 */
	private void setupToolbar() {
		toolbar = contentFragment.getToolbar();
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		drawerLayout.removeDrawerListener(barDrawerToggle);
		barDrawerToggle =
				new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close) {
				};
		barDrawerToggle.syncState();
		drawerLayout.addDrawerListener(barDrawerToggle);
	}

	/**
	 * After recreation the fragment manager has already restored both fragments, so the existing
	 * content fragment is reused and nothing is added twice.
	 */
	private void setupFragments() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// 重建时保留恢复的 Fragment
		contentFragment = (MainFragment) fragmentManager.findFragmentById(R.id.activity_main_content);
		if (contentFragment != null) {
			return;
		}
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		contentFragment = new MainFragment();
		transaction.add(R.id.activity_main_menu, new MenuFragment());
		transaction.add(R.id.activity_main_content, contentFragment);
		transaction.commit();
	}

	/**
	 * 申请权限
	 */
	private void requestPermissions() {
		// Request code 10 links this request to the case 10 branches in permissionCallback.
		String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		PermissionManager.with(this)
				.requestCode(10)
				.permissions(permissions)
				.callback(permissionCallback)
				.deniedListener(new PermissionDeniedListener() {
					@Override public void onDenied(int requestCode, PermissionDenial denial) {
						PermissionManager.denialDialog(MainActivity.this, denial).show();
					}

				}).request();
	}

	private PermissionCallback permissionCallback = new PermissionCallback() {
		@Override public void onGranted(int requestCode, @ NonNull final List<String> permissions) {
			switch (requestCode) {
				case 10:
					startDownload();
					break;
			}
		}

		// A denial still leads to a download if a re-check finds the permissions held. Otherwise a
		// toast is shown and content gets the explanation. A permanent denial then opens a
		// settings dialog (code 30) with that message, which stays empty if the re-check passed.
		@Override public void onDenied(int requestCode, @NonNull List<String> permissions) {
			String content = "";
			switch (requestCode) {
				case 10:
					if (PermissionManager.hasPermissions(AppServices.getContext(), permissions)) {
						startDownload();
					} else {
						Toast.makeText(AppServices.getContext(), R.string.fail_obtain_sdcard_permission, Toast.LENGTH_SHORT)
								.show();
						content = getString(R.string.allow_permission, getString(R.string.read_local));
					}
					break;
			}
			if (PermissionManager.isPermanentlyDenied(MainActivity.this, permissions)) {
				PermissionManager.settingsDialog(MainActivity.this, 30).setMessage(content).show();
			}
		}
	};

	/**
	 * Does nothing until the update check has set a download URL. For example, latest version 2.1
	 * gives welberen_auth_v2.1.apk. After downloadApk returns, the observer is pointed at
	 * ApkDownloader.downloadId, so progress for that download reaches the handler.
	 */
	private void startDownload() {
		if (!TextUtils.isEmpty(UpdateChecker.downloadUrl)) {
			String fileName = "welberen_auth_v" + UpdateChecker.latestVersion + ".apk";
			ApkDownloader.downloadApk(this, UpdateChecker.downloadUrl, fileName, getString(R.string.update));
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitleText(getString(R.string.update));
			progressDialog.setListener(MainActivity.this);
			progressDialog.setOnKeyListener(keyListener);
			progressDialog.show();
			downloadObserver.setQueryId(ApkDownloader.downloadId);
		}
	}

	@Override
	public void onConfirm() {
		if (NetworkUtils.isOnline(this)) {
			requestPermissions();
		}
	}

	@Override
	public void onUpdateFound(UpdateConfig config) {
		confirmDialog = new ChoiceDialog(MainActivity.this);
		confirmDialog.setListener(MainActivity.this);
		confirmDialog.setTitleText(getString(R.string.update));
		confirmDialog.setContentText(config.getReleaseNotes());
		confirmDialog.setOnKeyListener(keyListener);
		confirmDialog.show();
	}

	@Override public void onDecline() {
		finish();
	}

	@Override
	public void onCancel() {
		// Opens the system installer for the downloaded APK. From API 24 the file is shared as a
		// FileProvider content URI with a read grant, because file URIs cannot be handed to other
		// apps there; older versions use a plain file URI.
		if (ApkDownloader.filePath != null) {
			Intent install = new Intent(Intent.ACTION_VIEW);
			if (Build.VERSION.SDK_INT >= 24) {
				Uri uri =
						FileProvider.getUriForFile(MainActivity.this, "com.mydomain.fileprovider", new File(ApkDownloader.filePath));
				install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				install.setDataAndType(uri, "application/vnd.android.package-archive");
			} else {
				install.setDataAndType(Uri.parse("file://" + ApkDownloader.filePath),
						"application/vnd.android.package-archive");
			}
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(install);
		}
	}

	/**
	 * Consumes the first back press, ignoring key repeats, in each dialog it is attached to, so
	 * back never dismisses them directly. Only while the progress dialog shows does it open a
	 * single confirmation dialog, and confirming that dialog finishes the activity.
	 */
	DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		@ Override
		public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.getRepeatCount() == 0)) {
				if (progressDialog != null && progressDialog.isShowing()) {
					if ((cancelDialog == null) || !cancelDialog.isShowing()) {
						Log.d("-----", "弹出对话框");
						cancelDialog = new UpdateDialog(MainActivity.this);
						cancelDialog.setTitleText(getString(R.string.tips));
						cancelDialog.setContentText(getString(R.string.cancel_download_install));
						cancelDialog.setConfirmListener(new UpdateDialog.ConfirmListener() {
							@ Override public void onConfirm() {
								MainActivity.this.finish();
							}
						});
						if (!cancelDialog.isShowing()) {
							cancelDialog.show();
						}
					}
				}
				return true;
			}
			return false;
		}
	};

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawers();
		} else {
			finish();
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		drawerLayout = (DrawerLayout) findViewById(R.id.acticity_main_drawerlayout);
		// The locale is set before the fragments are added, so their views inflate with the chosen
		// language's resources.
		applyLanguage();
		setupFragments();
		UpdateChecker.checkUpdate(this, this); // 检测App是否需要更新
		// The observer starts with whatever id ApkDownloader holds now. It watches the whole
		// downloads provider tree (descendants included) and posts to handler.
		long queryId = ApkDownloader.downloadId;
		downloadObserver = new DownloadProgressObserver(handler, this, queryId);
		getContentResolver().registerContentObserver(Uri.parse("content://downloads/"), true, downloadObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any recorded download (-1 means none) and unregisters the observer, so it stops
		// posting to this activity's handler.
		if (ApkDownloader.downloadId != -1) {
			ApkDownloader.cancelDownload(this, ApkDownloader.downloadId);
		}
		if (downloadObserver != null) {
			getContentResolver().unregisterContentObserver(downloadObserver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setupToolbar();
	}
}
