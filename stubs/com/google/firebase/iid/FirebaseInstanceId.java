// Stand-in for Firebase Instance ID (obfuscated names: a() is getInstance, c() is getToken): the token is a random UUID kept for the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId a() {
        return INSTANCE;
    }

    public String c() {
        return token;
    }
}
