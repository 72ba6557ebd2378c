// Stand-in for AppMetrica's UserProfile: the user's profile attributes, built with a builder.
package com.yandex.metrica.profile;

import java.util.HashMap;
import java.util.Map;

/**
 * The builder puts each update into one map by key, so a later update to the same key replaces an
 * earlier one.
 */
public class UserProfile {
    public final Map<String, Object> attributes;

    private UserProfile(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<String, Object> attributes = new HashMap<>();

        public Builder apply(UserProfileUpdate update) {
            attributes.put(update.key, update.value);
            return this;
        }

        public UserProfile build() {
            return new UserProfile(attributes);
        }
    }
}
