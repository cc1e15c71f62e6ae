/*
 * Describes one show and answers two per-show questions from preferences. The questions are
 * whether the show is unlocked and whether it is out of preview. Both read the "Prefs" store
 * opened through ShellUtils, scoped by the show's abbreviation.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class FMShow {
    public String abbreviation;
    public String name;
    public String location;
    public String description;
    public String icon;
    public String group;
    public String previewCode;
    public boolean locked;
    public boolean featured;
    public Calendar startDate;
    public Calendar endDate;
    public long size;
    public String requiredVersion;
    
    public FMShow(String abbreviation, String name) {
        this.abbreviation = abbreviation;
        this.name = name;
    }
    
    /**
     * Copies field by field, but the two Calendar fields are shared references, so changing the
     * copy's startDate or endDate also changes the original.
     */
    public FMShow(FMShow show) {
        this.abbreviation = show.abbreviation;
        this.name = show.name;
        this.location = show.location;
        this.description = show.description;
        this.icon = show.icon;
        this.group = show.group;
        this.previewCode = show.previewCode;
        this.featured = show.featured;
        this.locked = show.locked;
        this.startDate = show.startDate;
        this.endDate = show.endDate;
        this.size = show.size;        
        this.requiredVersion = show.requiredVersion;
    }
    
    public boolean isUnlocked(Context ctx) {
        if (!locked) {
            // if show is not locked, it is always unlocked
            return true;
        }
        
        // The preference scope is the abbreviation with underscores turned into hyphens, so
        // "ab_cd" reads the scope "ab-cd". The flag defaults to false until something stores it.
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE, abbreviation.replace("_", "-"));
        return prefs.getBoolean("unlocked", false);
    }
    
    public boolean isOutOfPreview(Context ctx) {
        // A null or empty previewCode returns true without touching preferences; only shows with a
        // code depend on the stored "outOfPreview" flag.
        if (previewCode == null || previewCode.length() == 0) {
            // if show does not have a previewCode, consider it to be "out of preview"
            return true;
        }
        
        SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE, abbreviation.replace("_", "-"));
        return prefs.getBoolean("outOfPreview", false);
    }
}
