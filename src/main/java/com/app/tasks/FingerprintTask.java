package com.app.tasks;

import phonebook.sync.ContactBookProvider;

import shared.MobileVoip.MobileApplication;

/**
 * Started at logon: reads the address book in the background, so that the contact list the
 * engine asks for (the server builds its contact fingerprints from it, see the client settings
 * NumberOfFingerprints and ContactsPerFingerprint) is ready. The user control gets the book when
 * it is read; it hands it to the engine only once the engine has asked.
 */
public class FingerprintTask {
    private final MobileApplication application;

    public FingerprintTask(MobileApplication application) {
        this.application = application;
    }

    public void execute() {
        // userAccountHandler is read when execute runs, so a handler set after construction is the
        // one that gets the book.
        ContactBookProvider.getInstance().getContactBook(application.userAccountHandler, application);
    }
}
