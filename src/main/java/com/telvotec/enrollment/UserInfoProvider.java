/*
 * Lazily created single instance holding a random UUID and its creation time in milliseconds. Both
 * stay fixed for the process and are sent as trace headers.
 */
package com.telvotec.enrollment;

import java.util.Date;
import java.util.UUID;

public final class UserInfoProvider {
    public final String uuid;
    public final long timestamp;

    public static UserInfoProvider userInfo;

    public UserInfoProvider() {
        uuid = generateUuid();
        timestamp = new Date().getTime();
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static UserInfoProvider getInstance() {
        if (userInfo == null) {
            userInfo = new UserInfoProvider();
        }
        return userInfo;
    }
}
