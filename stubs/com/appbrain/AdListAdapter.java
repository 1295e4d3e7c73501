// Stand-in for AppBrain's offer-list adapter wrapper: one plain offer (placeholder texts, solid icon) before the wrapped rows.
package com.appbrain;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

public class AdListAdapter extends BaseAdapter {
    private static final int OFFERS = 1;

    private final Context context;
    private final ListAdapter adapter;
    private final int layoutId;
    private final int iconId;
    private final int titleId;
    private final int descriptionId;

    AdListAdapter(Context context, ListAdapter adapter, int layoutId, int iconId, int titleId, int descriptionId) {
        this.context = context;
        this.adapter = adapter;
        this.layoutId = layoutId;
        this.iconId = iconId;
        this.titleId = titleId;
        this.descriptionId = descriptionId;
    }

    @Override
    public int getCount() {
        // One fixed offer always comes first, even when the wrapped adapter is null or empty. With
        // 3 wrapped rows the count is 4, and wrapped row 0 sits at position 1.
        return OFFERS + (adapter == null ? 0 : adapter.getCount());
    }

    @Override
    public Object getItem(int position) {
        return position < OFFERS ? null : adapter.getItem(position - OFFERS);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1 + (adapter == null ? 0 : adapter.getViewTypeCount());
    }

    @Override
    public int getItemViewType(int position) {
        return position < OFFERS ? 0 : 1 + adapter.getItemViewType(position - OFFERS);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position >= OFFERS) {
            return adapter.getView(position - OFFERS, convertView, parent);
        }
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutId, parent, false);
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(0xFF6A1B9A);
        ((ImageView) view.findViewById(iconId)).setImageBitmap(icon);
        ((TextView) view.findViewById(titleId)).setText("Sample app");
        ((TextView) view.findViewById(descriptionId)).setText("Placeholder offer text");
        return view;
    }
}
