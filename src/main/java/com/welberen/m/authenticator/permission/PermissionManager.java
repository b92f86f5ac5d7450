/*
 * Collects a request code, the permissions, a callback and an optional denied listener through
 * chained setters, and request then picks the path. If every permission is held, onGranted is
 * called. If one was refused before and a listener is set, that listener gets this object as a
 * PermissionDenial. Otherwise resume adds a RequestFragment that asks the system. permissions and
 * callback must be set before request, resume or cancel, since each reads them.
 */
package com.welberen.m.authenticator.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.welberen.m.authenticator.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks for runtime permissions for an activity or a fragment. A headless fragment receives the
 * system's answer and hands it to the callback, so callers need not override
 * onRequestPermissionsResult.
 */
public class PermissionManager implements PermissionDenial {

	private final Activity activity;
	private final FragmentManager fragmentManager;
	/**
	 * Stays 0 unless requestCode is called, and is passed back unchanged in every callback.
	 */
	private int requestCode;
	private String[] permissions;
	private PermissionCallback callback;
	private PermissionDeniedListener deniedListener;

	private PermissionManager(Activity activity, FragmentManager fragmentManager) {
		this.activity = activity;
		this.fragmentManager = fragmentManager;
	}

	/**
	 * The fragment must be attached, since its activity is used for every permission check; its
	 * child fragment manager hosts the request fragment.
	 */
	public static PermissionManager with(Fragment fragment) {
		return new PermissionManager(fragment.getActivity(), fragment.getChildFragmentManager());
	}

	public static PermissionManager with(FragmentActivity activity) {
		return new PermissionManager(activity, activity.getSupportFragmentManager());
	}

	public PermissionManager requestCode(int requestCode) {
		this.requestCode = requestCode;
		return this;
	}

	public PermissionManager permissions(String[] permissions) {
		this.permissions = permissions;
		return this;
	}

	public PermissionManager callback(PermissionCallback callback) {
		this.callback = callback;
		return this;
	}

	public PermissionManager deniedListener(PermissionDeniedListener deniedListener) {
		this.deniedListener = deniedListener;
		return this;
	}

	/**
	 * All held: the callback is told at once. Refused before: the denied listener decides. Else
	 * the system is asked.
	 */
	public void request() {
		List<String> denied = deniedOf(activity, Arrays.asList(permissions));
		if (denied.isEmpty()) {
			callback.onGranted(requestCode, Arrays.asList(permissions));
		} else if (deniedListener != null && showsRationale(activity, denied)) {
			deniedListener.onDenied(requestCode, this);
		} else {
			resume();
		}
	}

	@Override
	public void resume() {
		RequestFragment fragment = new RequestFragment();
		fragment.manager = this;
		// commitNow attaches the fragment before requestPermissions runs, which a detached
		// fragment can't do.
		fragmentManager.beginTransaction().add(fragment, RequestFragment.class.getName()).commitNow();
		fragment.requestPermissions(permissions, requestCode);
	}

	@Override
	public void cancel() {
		// The permissions are checked again here, so the callback gets only those still refused at
		// this moment.
		callback.onDenied(requestCode, deniedOf(activity, Arrays.asList(permissions)));
	}

	public static boolean hasPermissions(Context context, List<String> permissions) {
		return deniedOf(context, permissions).isEmpty();
	}

	public static boolean isPermanentlyDenied(Fragment fragment, List<String> permissions) {
		return isPermanentlyDenied(fragment.getActivity(), permissions);
	}

	/**
	 * Refused, and the system would not show a rationale: it won't ask again.
	 */
	public static boolean isPermanentlyDenied(Activity activity, List<String> permissions) {
		// Only refused permissions are examined, and the first one with no rationale returns true.
		// Before any request the system also shows no rationale, so a permission that was never
		// asked counts here too.
		for (String permission : deniedOf(activity, permissions)) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				return true;
			}
		}
		return false;
	}

	public static AlertDialog.Builder denialDialog(Context context, final PermissionDenial denial) {
		// Not cancelable, so back or an outside touch can't dismiss it; it closes only through its
		// buttons, which run resume or cancel.
		return new AlertDialog.Builder(context)
				.setMessage(R.string.permission_rationale)
				.setCancelable(false)
				.setPositiveButton(R.string.ask_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						denial.resume();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						denial.cancel();
					}
				});
	}

	public static AlertDialog.Builder settingsDialog(Fragment fragment, int requestCode) {
		return settingsDialog(fragment.getActivity(), requestCode);
	}

	/**
	 * Offers the app's settings screen, where refused permissions can be allowed.
	 */
	public static AlertDialog.Builder settingsDialog(final Activity activity, final int requestCode) {
		return new AlertDialog.Builder(activity)
				.setPositiveButton(R.string.go_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens this app's own details screen. The request code lets the activity
						// check the permissions again in onActivityResult when the user returns.
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.fromParts("package", activity.getPackageName(), null));
						activity.startActivityForResult(intent, requestCode);
					}
				})
				.setNegativeButton(R.string.cancel, null);
	}

	/**
	 * Keeps the input order. An empty input gives an empty list, which request treats as all
	 * granted.
	 */
	private static List<String> deniedOf(Context context, List<String> permissions) {
		List<String> denied = new ArrayList<>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		return denied;
	}

	private static boolean showsRationale(Activity activity, List<String> permissions) {
		for (String permission : permissions) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks the system and hands its answer to the manager's callback.
	 */
	public static class RequestFragment extends Fragment {

		/**
		 * Set by resume before the fragment is added; it carries the callback that the answer goes
		 * to.
		 */
		private PermissionManager manager;

		@Override
		public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
				@NonNull int[] grantResults) {
			// commitAllowingStateLoss lets the removal go through even if the answer arrives after
			// the activity saved its state, where commit would throw.
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			List<String> denied = new ArrayList<>();
			// permissions and grantResults are parallel arrays. Any entry not granted turns the
			// whole answer into a denial that lists just those entries.
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					denied.add(permissions[i]);
				}
			}
			if (denied.isEmpty()) {
				manager.callback.onGranted(requestCode, Arrays.asList(permissions));
			} else {
				manager.callback.onDenied(requestCode, denied);
			}
		}
	}
}
