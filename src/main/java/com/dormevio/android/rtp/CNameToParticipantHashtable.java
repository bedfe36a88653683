/*
 * Maps CNAME strings to participants, storing each one in a HashTableEntry wrapper and unwrapping
 * it on the way out. add replaces any participant already stored under the same name, and get
 * returns null for an unknown name.
 */
package com.dormevio.android.rtp;

import java.util.ArrayList;
import java.util.Hashtable;

public class CNameToParticipantHashtable {
    private final Hashtable<String, HashTableEntry<RtpParticipant>> map       = new Hashtable<>();

    public void add(String cname, RtpParticipant participant) {
        this.map.put(cname, new HashTableEntry<RtpParticipant>(participant));
    }

    public boolean contains(String cname) {
        return this.map.containsKey(cname);
    }

    public void remove(String cname) {
        this.map.remove(cname);
    }

    public RtpParticipant get(String cname) {
        HashTableEntry<RtpParticipant> entry = this.map.get(cname);

        if (entry == null) {
            return null;
        }

        return entry.entry;
    }

    /**
     * Returns a new list, so later changes to the map do not alter it. Its order follows the
     * Hashtable and is unspecified.
     */
    public ArrayList<RtpParticipant> getValues() {
        ArrayList<RtpParticipant> participants = new ArrayList<>();

        for (HashTableEntry<RtpParticipant> it : this.map.values()) {
            participants.add(it.entry);
        }

        return participants;
    }

    public int getCount() {
        return this.map.size();
    }
}
