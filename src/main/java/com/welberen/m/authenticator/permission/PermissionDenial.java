package com.welberen.m.authenticator.permission;

/**
 * A request that was refused before: resume() asks the system again, cancel() reports the denial.
 */
public interface PermissionDenial {

	void resume();

	void cancel();
}
