package com.syrerio.xtela.core.proto.security.basic;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * Builds an HTTP Basic Authorization header value.
 */
public class BasicHeader {

	private String userName = "";
	private String password = "";

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return "Basic " followed by the Base64 of "user:password" (UTF-8), on one line.
	 */
	public String construct() {
		String s = userName + ":" + password;
		try {
			return "Basic " + Base64.getEncoder().encodeToString(s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e.toString());
		}
	}
}
