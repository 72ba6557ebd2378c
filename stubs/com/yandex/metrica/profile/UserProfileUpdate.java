// Stand-in for AppMetrica's UserProfileUpdate: one attribute value to set in a user profile.
package com.yandex.metrica.profile;

public class UserProfileUpdate {
    final String key;
    final Object value;

    UserProfileUpdate(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
