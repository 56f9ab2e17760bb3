/*
 * Shows a row of icon items just above an anchor view and reports which one was tapped. After
 * newIstance, items come in through addEWCEmoticon, then an optional listener and animation are
 * set, then show is called. Each item's click handler captures its position, calls the listener if
 * one is set and dismisses the shared window.
 */
package com.ixbebex.emoticons;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixbebex.R;

/**
 * A popup row of EWCEmoticon items shown above an anchor view (layouts quickaction and
 * action_item).
 */
public class QuickAction {

	/**
	 * This is the only animStyle value that show acts on; any other value leaves the window's
	 * animation unchanged.
	 */
	public static final int ANIM_GROW_FROM_CENTER = 3;

	public interface OnEWCEmoticonClickListener {
		void onItemClick(QuickAction quickAction, int pos, int actionId);
	}

	private final PopupWindow window;
	private final View root;
	private final ViewGroup tracks;
	private final LayoutInflater inflater;
	private OnEWCEmoticonClickListener listener;
	private int animStyle;
	private int count = 0;

	private QuickAction(Context context) {
		inflater = LayoutInflater.from(context);
		root = inflater.inflate(R.layout.quickaction, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		window = new PopupWindow(root, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		window.setOutsideTouchable(true);
	}

	/** A new popup, or null when it cannot be built. */
	public static QuickAction newIstance(Context context) {
		// Callers must check for null, since any RuntimeException raised while building the popup
		// is swallowed here.
		try {
			return new QuickAction(context);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public void addEWCEmoticon(final EWCEmoticon item) {
		// pos is the item's index in the order of adding, 0 for the first, and it is what the
		// listener receives.
		final int pos = count++;
		View view = inflater.inflate(R.layout.action_item, tracks, false);
		((ImageView) view.findViewById(R.id.iv_icon)).setImageDrawable(item.getIcon());
		TextView title = (TextView) view.findViewById(R.id.tv_title);
		// The title is set to GONE rather than left empty, so an item without a title takes no
		// room.
		if (item.getTitle() != null)
			title.setText(item.getTitle());
		else
			title.setVisibility(View.GONE);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null)
					listener.onItemClick(QuickAction.this, pos, item.getActionId());
				// The popup closes on every item click, whether or not a listener is set.
				window.dismiss();
			}
		});
		tracks.addView(view);
	}

	public void setOnEWCEmoticonClickListener(OnEWCEmoticonClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		root.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (animStyle == ANIM_GROW_FROM_CENTER)
			window.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
		// y is the anchor's top minus the row's measured height, so an anchor at 800 with a 120 px
		// row puts the popup at 680, right above it.
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1] - root.getMeasuredHeight());
	}

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}
}
