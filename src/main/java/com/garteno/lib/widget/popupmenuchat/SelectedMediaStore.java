/*
 * Process-wide lists of selected images, videos and their paths, shared through static fields.
 * Nothing here keeps the four lists in step, so callers must add and clear them consistently.
 */
package com.garteno.lib.widget.popupmenuchat;

import java.util.ArrayList;

import app.messenger.MediaItem;
import app.messenger.PlaceSuggestion;

public class SelectedMediaStore {
    public static final ArrayList<PlaceSuggestion> images = new ArrayList<>();
    public static final ArrayList<MediaItem> videos = new ArrayList<>();
    public static final ArrayList<String> imagePaths = new ArrayList<>();
    public static final ArrayList<String> videoPaths = new ArrayList<>();
}
