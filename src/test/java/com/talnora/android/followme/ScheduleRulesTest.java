/*
 * Checks schedule rules directly, without the server: trimming free meeting slots by busy time,
 * how the event filter cache counts, copies and saves filters, and how overlapping schedule
 * entries share width. Times are small hour counts since the epoch or minutes after the start of
 * today, so each expected value follows by arithmetic.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.RectF;

import com.talnora.android.followme.DataTypes.MeetingBlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {

	/**
	 * Maps each id to itself; being a HashMap, the order ids are given in does not matter, which
	 * the filter tests rely on when passing "b", "a".
	 */
	private static HashMap<String, String> tracks(String... ids) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String id : ids) {
			map.put(id, id);
		}
		return map;
	}

	@Test
	public void busyTimeTrimsOrDropsAFreeMeetingSlot() {
		ArrayList<MeetingBlock> free = new ArrayList<MeetingBlock>();
		free.add(block(9, 12));
		ArrayList<MeetingBlock> busy = new ArrayList<MeetingBlock>();
		busy.add(block(8, 10));
		// The 8-10 busy block cuts the 9-12 free slot to 10-12; when busy runs 8-13 it covers the
		// whole slot and nothing is left.
		List<MeetingBlock> slots = MeetingScheduleFragment.handleConflicts(free, busy, "a");
		assertEquals(1, slots.size());
		assertEquals(block(10, 12).start, slots.get(0).start);
		assertEquals(block(10, 12).end, slots.get(0).end);

		busy.set(0, block(8, 13));
		assertTrue(MeetingScheduleFragment.handleConflicts(free, busy, "a").isEmpty());
	}

	private static MeetingBlock block(int fromHour, int toHour) {
		// Hours count from the epoch, so block(9, 12) runs from 32400000 ms to 43200000 ms.
		MeetingBlock block = new MeetingBlock(new Date(fromHour * 3600000L), new Date(toHour * 3600000L));
		block.attendeeId = "a";
		return block;
	}

	@Test
	public void filterCacheCountsSelectionsPerTypeAndTreatsNullAsTrack() {
		Context ctx = RuntimeEnvironment.getApplication();
		EventFilterCache cache = EventFilterCache.getCache(ctx, "1", null, null, tracks("counts"));
		assertFalse(cache.hasFilters());

		// A null type is filed as "track", so t1 and t2 give "track" a count of 2 and the cache 3
		// filters over 2 types.
		cache.addFilter(null, "t1");
		cache.addFilter("track", "t2");
		cache.addFilter("room", "r1");
		assertTrue(cache.containsFilter("track", "t1"));
		assertTrue(cache.hasTypeFilters(null));
		assertEquals(2, cache.caches.get("track").filterCount());
		assertEquals(3, cache.filterCount());
		assertEquals(2, cache.cacheCount());

		// Removing a type's last filter drops the type entry itself, leaving one type.
		cache.removeFilter("room", "r1");
		assertFalse(cache.hasTypeFilters("room"));
		assertFalse(cache.caches.containsKey("room"));
		assertEquals(1, cache.cacheCount());

		cache.clearFilters(null);
		assertFalse(cache.hasFilters());
	}

	@Test
	public void filterCacheChangesCountOnlyOnceSavedAndOnlyForItsOwnList() {
		Context ctx = RuntimeEnvironment.getApplication();
		EventFilterCache saved = EventFilterCache.getCache(ctx, "2", "parent", null, tracks("a", "b"));
		saved.addFilter("level", "beginner");

		// The copy's changes must leave the original's filters untouched.
		EventFilterCache working = new EventFilterCache(saved);
		working.addFilter("level", "expert");
		working.clearFilters("level");
		assertTrue(saved.containsFilter("level", "beginner"));
		// Nothing is visible through getCache until saveCache runs.
		assertFalse(EventFilterCache.getCache(ctx, "2", "parent", null, tracks("b", "a")).hasFilters());

		EventFilterCache.saveCache(ctx, saved);
		// Clearing the in-memory object after saving does not change what is read back.
		saved.clearAllFilters();
		EventFilterCache reread = EventFilterCache.getCache(ctx, "2", "parent", "anyType", tracks("b", "a"));
		assertTrue(reread.containsFilter("level", "beginner"));
		reread.removeFilter("level", "beginner");
		// The removal on reread was never saved, so a fresh read still has the filter.
		assertTrue(EventFilterCache.getCache(ctx, "2", "parent", null, tracks("a", "b")).hasFilters());

		// A different id, a null parent or another track set gives a different saved list; the
		// type argument does not, as the "anyType" read above finds the filter.
		assertFalse(EventFilterCache.getCache(ctx, "3", "parent", null, tracks("a", "b")).hasFilters());
		assertFalse(EventFilterCache.getCache(ctx, "2", null, null, tracks("a", "b")).hasFilters());
		assertFalse(EventFilterCache.getCache(ctx, "2", "parent", null, tracks("a")).hasFilters());
	}

	private static ScheduleView.ScheduleEntry entry(Date day, int startMinute, int minutes) {
		ScheduleView.ScheduleEntry e = new ScheduleView.ScheduleEntry();
		// time is in seconds from the day's start plus the minutes; duration stays in minutes.
		e.time = day.getTime() / 1000 + startMinute * 60;
		e.duration = minutes;
		e.rect = new RectF();
		return e;
	}

	@Test
	public void overlappingEntriesShareTheWidthAndFreeColumnsWidenAnEntry() {
		Context ctx = RuntimeEnvironment.getApplication();
		Date day = FMDatabase.floorDateToDay(ctx, new Date());
		ScheduleView.ScheduleEntry nine = entry(day, 9 * 60, 60);
		ScheduleView.ScheduleEntry nineThirty = entry(day, 9 * 60 + 30, 60);
		ScheduleView.ScheduleEntry ten = entry(day, 10 * 60, 60);
		ScheduleView.ScheduleEntry one = entry(day, 13 * 60, 60);
		List<ScheduleView.ScheduleEntry> entries = new ArrayList<ScheduleView.ScheduleEntry>();
		entries.add(one);
		entries.add(ten);
		entries.add(nineThirty);
		entries.add(nine);

		ScheduleView.DrawingSettings settings = new ScheduleView.DrawingSettings();
		settings.timebarScaledWidth = 100;
		settings.screenWidth = 1000;
		List<ScheduleView.ScheduleEntry> laidOut = new ScheduleLayout(ctx).generateLayout(entries, settings, day);

		assertEquals(4, laidOut.size());
		// The 1000 px screen less the 100 px time bar leaves 900 px; two overlapping entries take
		// 450 px each, 100 to 550 and 550 to 1000.
		assertEquals(100f, nine.rect.left, 0.01);
		assertEquals(550f, nine.rect.right, 0.01);
		assertEquals(550f, nineThirty.rect.left, 0.01);
		assertEquals(1000f, nineThirty.rect.right, 0.01);
		// Ten starts when nine ends, so it reuses nine's column.
		assertEquals(100f, ten.rect.left, 0.01);
		assertEquals(550f, ten.rect.right, 0.01);
		// Nothing else runs at one, so it spans both columns.
		assertEquals(100f, one.rect.left, 0.01);
		assertEquals(1000f, one.rect.right, 0.01);
	}
}
