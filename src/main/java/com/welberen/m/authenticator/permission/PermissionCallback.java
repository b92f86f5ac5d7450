package com.welberen.m.authenticator.permission;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Reports the outcome of one permission request, matched by requestCode.
 */
public interface PermissionCallback {

	void onGranted(int requestCode, @NonNull List<String> permissions);

	/** Gets the permissions that are still refused. */
	void onDenied(int requestCode, @NonNull List<String> permissions);
}
