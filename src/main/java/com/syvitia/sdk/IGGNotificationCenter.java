/*
 * Lazily created singleton that keeps, for each notification name, an ordered list of observers.
 * postNotification calls them in registration order with the IGGNotification, and names that have
 * no entry are ignored.
 */
package com.syvitia.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class IGGNotificationCenter {
    private static IGGNotificationCenter instance;
    private HashMap<String, ArrayList<Observer>> observers;

    public IGGNotificationCenter() {
        this.observers = new HashMap();
    }

    public static IGGNotificationCenter sharedInstance() {
        if (instance == null) {
            instance = new IGGNotificationCenter();
        }

        return instance;
    }

    /**
     * Creates the list for a name on first use. An observer already in the list, judged by equals,
     * is not added again, so each observer is notified at most once per post.
     */
    public void addObserver(String name, Observer observer) {
        if (!this.observers.containsKey(name)) {
            this.observers.put(name, new ArrayList());
        }

        if (!this.observers.get(name).contains(observer)) {
            this.observers.get(name).add(observer);
        }

    }

    /**
     * Drops the whole list, so observers added later under the same name start a new list.
     */
    public void clearObservers(String name) {
        if (this.observers.containsKey(name)) {
            this.observers.remove(name);
        }

    }

    public void postNotification(IGGNotification notification) {
        if (this.observers.containsKey(notification.getName())) {
            // Iterates a copy, so an observer may add or remove observers under the same name from
            // onNotification; the change applies from the next notification.
            Iterator<Observer> iterator = new ArrayList<Observer>(this.observers.get(notification.getName())).iterator();

            while (iterator.hasNext()) {
                Observer observer = iterator.next();
                observer.onNotification(notification);
            }
        }

    }

    /**
     * Removes only the first equal entry. The name's list stays in the map even after it becomes
     * empty.
     */
    public void removeObserver(String name, Observer observer) {
        if (this.observers.containsKey(name) && this.observers.get(name).contains(observer)) {
            this.observers.get(name).remove(observer);
        }

    }

    public interface Observer {
        void onNotification(IGGNotification notification);
    }
}
