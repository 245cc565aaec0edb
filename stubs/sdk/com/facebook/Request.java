// Stand-in for the Facebook SDK 3 Request (a sign-in service, not rebuilt): the "me" request of
// an opened session answers with that session's user.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = session.isOpened() ? new GraphUser() {
                    @Override
                    public String getId() {
                        return session.getAccessToken();
                    }
                } : null;
                callback.onCompleted(user, new Response());
            }
        });
    }
}
