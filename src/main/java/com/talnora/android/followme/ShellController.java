/*
 * Relays show-list and shell-refresh requests to whichever handlers were registered last. Each
 * call does nothing while its handler is unset, and setting a handler replaces the previous one.
 */
package com.talnora.android.followme;

import java.util.List;

public class ShellController {
	ShowListHandler showListHandler;
	ShellFragmentHandler shellFragmentHandler;

	public void setShowListHandler(ShowListHandler handler) {
		showListHandler = handler;
	}

	public void setShellFragmentHandler(ShellFragmentHandler handler) {
		shellFragmentHandler = handler;
	}


	public void displayShowList(List<FMShow> showList) {
		if (showListHandler != null) {
			showListHandler.displayShowList(showList);
		}
	}

	public void refreshShell(boolean fetchNotices) {
		if (shellFragmentHandler != null) {
			shellFragmentHandler.refreshShell(fetchNotices);
		}
	}


	public interface ShowListHandler {
		public void displayShowList(List<FMShow> showList);
	}

	public interface ShellFragmentHandler {
		public void refreshShell(boolean fetchNotices);
	}
}
