package app.fentatix.routines;

import app.fentatix.shared.Push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Receives push tokens and push messages. */
public class PushService extends FirebaseMessagingService {

    @Override public void onNewToken(String token) {
        Push.save(this, token);
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        // Every push message leads to Watch.now(), whatever it carries. The message content is
        // never read here.
        Watch.now(this);
        // Let the page know, if it is open.
        Push.tell("pushArrived");
    }
}
