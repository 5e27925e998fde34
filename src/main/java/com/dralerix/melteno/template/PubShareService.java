package com.dralerix.melteno.template;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the share and save jobs off the caller's (Unity's) thread, on the UI thread, where the
 * activity, the chooser and the media scanner are used.
 */
public class PubShareService {
    private static final PubShareService sInstance = new PubShareService();

    private final GameHandler mGameHandler = new GameHandler();

    public static PubShareService getInstance() {
        return sInstance;
    }

    public GameHandler getGameHandler() {
        return mGameHandler;
    }

    public static class GameHandler extends Handler {
        GameHandler() {
            // Bound to the main looper, so posted jobs run on the UI thread whatever thread posts
            // them.
            super(Looper.getMainLooper());
        }

        public void loadHandlerPostMethod(Runnable r) {
            // Only queues the job, even on the UI thread; it runs after this call returns.
            post(r);
        }
    }
}
