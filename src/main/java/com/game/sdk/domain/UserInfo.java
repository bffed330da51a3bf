/*
 * Account record of a username, password and package name.
 */
package com.game.sdk.domain;

/**
 * 帐号信息
 */
public class UserInfo {
	public String username;
	public String password;
	public String packageName;
}
