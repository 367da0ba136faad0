package com.google.firebase.iid;

/**
 * Stand-in for Firebase's instance-id result (Firebase can't run on this host).
 */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
