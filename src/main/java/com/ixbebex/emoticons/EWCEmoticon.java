package com.ixbebex.emoticons;

import android.graphics.drawable.Drawable;

/**
 * One item of a QuickAction popup: an emoticon, or an attach choice with its title.
 */
public class EWCEmoticon {

	private int actionId;
	private String title;
	private Drawable icon;

	public EWCEmoticon(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public EWCEmoticon(int actionId, Drawable icon) {
		this(actionId, null, icon);
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
