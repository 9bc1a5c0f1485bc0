package com.app.tasks;

import shared.MobileVoip.MobileApplication;

/**
 * Fetches the notibox (push) messages off the main thread: the stored messages are read again
 * (PUSH_MESSAGES_LOADED tells the notibox screen) and the unread count goes to the badge.
 */
public class PushMessagesTask {
    private final MobileApplication application;

    public PushMessagesTask(MobileApplication application) {
        this.application = application;
    }

    public void execute() {
        // Both requests run one after the other on this new thread, in that order. execute()
        // returns at once and reports nothing back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                application.notiboxService.requestPushMessages();
                application.notiboxService.requestUnreadPushCount(true);
            }
        }, "PushMessagesTask").start();
    }
}
