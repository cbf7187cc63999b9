/*
 * Stand-in for the Facebook Android SDK (com.facebook.login): no Facebook session is ever open
 * here, so logging out does nothing.
 */
package com.facebook.login;

public final class LoginManager {

	private static final LoginManager INSTANCE = new LoginManager();

	private LoginManager() {
	}

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	public void logOut() {
	}
}
