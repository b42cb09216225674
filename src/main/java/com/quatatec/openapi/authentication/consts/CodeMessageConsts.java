/*
 * Client-error CodeMessages raised while tokens are issued or refreshed. The message string is the
 * key that the JSON error body carries, and the tests compare responses against these same
 * instances.
 */
package com.quatatec.openapi.authentication.consts;

import com.quatatec.openapi.common.consts.CodeConsts;
import com.quatatec.openapi.common.response.CodeMessage;

public interface CodeMessageConsts {

	/**
	 * <ul>
	 * <li>发生在令牌的获取和刷新</li>
	 * </ul>
	 */
	public interface Authentication extends CodeConsts {
		/**
		 * Each one takes CLIENT_ERROR from CodeConsts, so its response status is 400.
		 */
		CodeMessage APP_KEY_EMPTY = CodeMessage.newInstance(CLIENT_ERROR, "Empty.AppKey");

		CodeMessage APP_SECRET_EMPTY = CodeMessage.newInstance(CLIENT_ERROR, "Empty.AppSecret");

		CodeMessage INVALID_APP_KEY = CodeMessage.newInstance(CLIENT_ERROR, "Invalid.AppKey");

		CodeMessage APPKEY_APPSECRET_MISMATCH = CodeMessage.newInstance(CLIENT_ERROR, "AppKey.AppSecret.Don'tMatch");

		CodeMessage INVALID_REFRESH_TOKEN = CodeMessage.newInstance(CLIENT_ERROR, "Invalid.RefreshToken");
	}
}
