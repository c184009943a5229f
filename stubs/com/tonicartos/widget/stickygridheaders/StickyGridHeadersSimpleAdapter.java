// Stands in for StickyGridHeaders' StickyGridHeadersSimpleAdapter (com.tonicartos.widget.stickygridheaders), not served on Maven.
package com.tonicartos.widget.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adjacent items with the same header id form one section under one header.
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

    long getHeaderId(int position);

    /**
     * position is that of the first item of the section.
     */
    View getHeaderView(int position, View convertView, ViewGroup parent);
}
