// Stand-in for Firebase's Unity listener, which no registry serves. It is the served
// FirebaseMessagingService; the Unity listener's hand-off to the game's native code is left out.
package com.google.firebase.messaging.cpp;

import com.google.firebase.messaging.FirebaseMessagingService;

public class ListenerService extends FirebaseMessagingService {
}
