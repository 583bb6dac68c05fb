package com.allafen.app.SocketChat.messageforward;

import com.allafen.app.ContactSync.ContactsSocketPojo;

import java.util.Comparator;

/**
 * Orders the contacts to forward to: the latest chat first (GMT timestamps compare as text),
 * contacts without a chat last.
 */
public class ForwardContactSorter implements Comparator<ContactsSocketPojo> {

    @Override
    public int compare(ContactsSocketPojo a, ContactsSocketPojo b) {
        String ta = a.getLastMessageTime() == null ? "" : a.getLastMessageTime();
        String tb = b.getLastMessageTime() == null ? "" : b.getLastMessageTime();
        return tb.compareTo(ta);
    }
}
