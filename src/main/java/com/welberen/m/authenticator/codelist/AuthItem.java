/*
 * One code row's data: label, code, flags and remaining milliseconds.
 */
package com.welberen.m.authenticator.codelist;

/**
 * 验证码条目对象
 */
public class AuthItem {

	public String label;
	public String authCode;
	public boolean pinned = false;
	public boolean checked;
	public int remainingMillis;
}
