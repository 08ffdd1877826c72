/*
 * Builds each row from the stock select_dialog_item TextView and fills it from the ResolveInfo at
 * that position, with the app's label as text and its icon drawn to the left.
 */
package com.minevia.journeyplanner.view;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Lists the apps that can share (ResolveInfo items), each row with the app's label and icon.
 */
public class ShareIntentListAdapter extends ArrayAdapter<Object> {
	private final PackageManager package_manager;

	public ShareIntentListAdapter(Activity context, Object[] items) {
		super(context, android.R.layout.select_dialog_item, android.R.id.text1, items);
		package_manager = context.getPackageManager();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		// Every item must be a ResolveInfo, or this cast fails.
		ResolveInfo info = (ResolveInfo) getItem(position);
		row.setText(info.loadLabel(package_manager));
		Drawable icon = info.loadIcon(package_manager);
		// 32 dp in pixels: at density 2.0 the icon is drawn 64 by 64, with 16 pixels (size / 4)
		// between it and the label.
		int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
		icon.setBounds(0, 0, size, size);
		row.setCompoundDrawables(icon, null, null, null);
		row.setCompoundDrawablePadding(size / 4);
		return row;
	}
}
