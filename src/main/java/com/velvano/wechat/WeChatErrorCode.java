/*
 * Integer error codes; WeChatApi passes the first three to onFailed.
 */
package com.velvano.wechat;

public interface WeChatErrorCode {
    int UnInit = 1;
    int NoInstallation = 2;
    int InvalidImagePath = 3;

    int ERR_USER_CANCEL = -2;
    int ERR_AUTH_DENIED = -4;
}
