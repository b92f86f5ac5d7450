/*
 * Names the bind statuses; AccountApi sends confirm's name as a report status.
 */
package com.welberen.m.authenticator;

public class BindAction {

	public enum BindActionType {
		scan, confirm, clear
	}

	public BindAction() {
	}

}
