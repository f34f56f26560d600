package com.allalin.twixlreader.shared.networking;

import com.allalin.twixlreader.shared.model.TWXNotification;

import java.util.Observable;

/**
 * The app-wide observable: reader screens observe it to hear of finished downloads.
 */
public final class TWXObservableObject extends Observable {

    private static final TWXObservableObject instance = new TWXObservableObject();

    private TWXObservableObject() {
    }

    public static TWXObservableObject getInstance() {
        return instance;
    }

    public void postNotification(TWXNotification notification) {
        // notifyObservers does nothing unless the object is first marked changed, so setChanged
        // must come before it.
        setChanged();
        notifyObservers(notification);
    }
}
