/*
 * Data holder for one event group: ids, title, type, display colours and its items arranged in
 * rows, sorted by sortOrder and then by title.
 */
package com.talnora.android.followme.EventGrid;

import java.util.List;

public class EventGroup implements Comparable<EventGroup> {
    public String serverId;
    public int sortOrder;
    public String title;
    public String groupType;
    public String boothId;

    public int borderColor;
    public int backgroundColor;
    public int barBackgroundColor;
    public int defaultItemColor;
    public int defaultItemTextColor;
    public int headerColor;
    public int headerTextColor;

    /**
     * Each inner list is one lane; the grid view draws the lanes side by side within the group's
     * band.
     */
    public List<List<EventItem>> itemRows;

    public EventGroup() {
        // Groups with no sort order set get 999, which places them after groups with lower values.
        sortOrder = 999;
    }

    @Override
    public int compareTo(EventGroup other) {
        // Orders by ascending sortOrder; equal orders compare titles, so title must be set on both
        // groups.
        if (other.sortOrder > this.sortOrder)
            return -1;
        else if (other.sortOrder < this.sortOrder)
            return 1;
        else
            return this.title.compareTo(other.title);
    }
}
