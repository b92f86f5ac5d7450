package com.welberen.m.authenticator.permission;

/**
 * Called where the permissions were refused before, in place of asking the system again.
 */
public interface PermissionDeniedListener {

	/**
	 * denial.resume() asks the system again; denial.cancel() reports the permissions still missing
	 * to the callback.
	 */
	void onDenied(int requestCode, PermissionDenial denial);
}
