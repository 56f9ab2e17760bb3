/*
 * Holds map markers that share one drawable, and shows a marker's title in a short toast when it
 * is tapped; the base overlay reads the items through size and createItem.
 */
package com.ixbebex.maps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The markers of one kind on the map; a tap shows the marker's title.
 */
public class EWCItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Context mContext;

	public EWCItemizedOverlay(Drawable defaultMarker, Context context) {
		// boundCenterBottom places the marker's bottom centre on its map point.
		super(boundCenterBottom(defaultMarker));
		mContext = context;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// populate makes the overlay read the items again, so each added marker appears.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		Toast.makeText(mContext, mOverlays.get(index).getTitle(), Toast.LENGTH_SHORT).show();
		return true;
	}
}
