/*
 * Per-user settings stored under "preferences"/<own phone>: quick-reply texts, two flags and a map
 * of tutorial tips already shown. getDefault builds a fresh set, validate fills in a list or map
 * missing from a loaded copy and saves it, getNextEvent picks the next unshown tip once enough
 * time has passed since lastShown, and markTip records a tip as shown and saves the whole object.
 */
package com.pelvabex.herd.model;

import android.content.res.Resources;

import com.pelvabex.herd.App;
import com.pelvabex.herd.R;
import com.pelvabex.herd.constants.C;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Preferences {
    
    /**
     * 15 × 60 × 1000 = 900000 ms between tips.
     */
    public static final long TUT_THRESHOLD = 15 * 60 * 1000; //15min
    
    public static final String KEY = "key";
    public static final String QUICKRESPONSES = "quickResponses";
    public static final String SHOWUNKNOWN = "showUnknown";
    public static final String BUSY = "busy";

    public String key;
    public ArrayList<String> quickResponses;
    public boolean showUnknown;
    public boolean busy;
    public Map<String, Boolean> mEvents;
    
    public long lastShown;

    /**
     * All five tips start false, so while lastShown is still 0 the first getNextEvent call returns
     * C.E_INVITE.
     */
    public static Preferences getDefault(String phone)
    {
        Preferences newPrefs = new Preferences();

        newPrefs.key = phone;
        newPrefs.quickResponses = new ArrayList<>();
        newPrefs.showUnknown = true;
        newPrefs.busy = false;

        Resources r = App.gi().getResources();
        newPrefs.quickResponses.add(r.getString(R.string.custom_message1));
        newPrefs.quickResponses.add(r.getString(R.string.custom_message2));
        newPrefs.quickResponses.add(r.getString(R.string.custom_message3));
        newPrefs.quickResponses.add(r.getString(R.string.custom_message4));
        
        newPrefs.mEvents = new HashMap<>();
        newPrefs.mEvents.put("invite", false);
        newPrefs.mEvents.put("profile", false);
        newPrefs.mEvents.put("options", false);
        newPrefs.mEvents.put("photo", false);
        newPrefs.mEvents.put("location", false);


        return newPrefs;
    }
    
    public int getNextEvent()
    {
        if(mEvents == null)
            return C.E_NONE;
        
        if(mEvents.size() == 0)
            return C.E_NONE;

       // With lastShown 10 minutes ago, 600000 < 900000 and no tip is offered. Past the threshold,
       // tips are tried in fixed order and the first false one wins: invite true and profile false
       // gives C.E_PROFILE; keys missing from the map are skipped.
       if(System.currentTimeMillis() - lastShown >= TUT_THRESHOLD) {
            if(mEvents.containsKey("invite") && !mEvents.get("invite"))
                return C.E_INVITE;
            if(mEvents.containsKey("profile") && !mEvents.get("profile"))
                return C.E_PROFILE;
            if(mEvents.containsKey("options") && !mEvents.get("options"))
                return C.E_OPTIONS;
            if(mEvents.containsKey("photo") && !mEvents.get("photo"))
                return C.E_PHOTO;
            if(mEvents.containsKey("location") && !mEvents.get("location"))
                return C.E_LOCATION;
        }
        return C.E_NONE;
    }
    
    /**
     * Any name is accepted, so an unknown name adds a new true entry that getNextEvent never
     * checks.
     */
    public void markTip(String name)
    {
        if(mEvents == null)
            return;

        mEvents.put(name, true);
        App.gif().fReference.child("preferences").child(App.gu().phone).setValue(this);
    }

    /**
     * An empty but non-null list or map is left as it is; the database write happens only when a
     * default was filled in.
     */
    public void validate()
    {
        boolean needsUpdate = false;
        if (quickResponses == null)
        {
            quickResponses = new ArrayList<>();
            Resources r = App.gi().getResources();
            quickResponses.add(r.getString(R.string.custom_message1));
            quickResponses.add(r.getString(R.string.custom_message2));
            quickResponses.add(r.getString(R.string.custom_message3));
            quickResponses.add(r.getString(R.string.custom_message4));
            needsUpdate = true;
        }
        
        if(mEvents == null)
        {
            mEvents = new HashMap<>();
            mEvents.put("invite", false);
            mEvents.put("profile", false);
            mEvents.put("options", false);
            mEvents.put("photo", false);
            mEvents.put("location", false);
            needsUpdate = true;
        }
        
        if(needsUpdate)
        App.gif().fReference.child("preferences").child(App.gu().phone).setValue(this);
    }
}
