// Stands in for StickyGridHeaders' StickyGridHeadersBaseAdapter (com.tonicartos.widget.stickygridheaders), not served on Maven.
package com.tonicartos.widget.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Header i heads the next getCountForHeader(i) items. Items past the last header have none.
 */
public interface StickyGridHeadersBaseAdapter extends ListAdapter {

    int getCountForHeader(int header);

    int getNumHeaders();

    View getHeaderView(int header, View convertView, ViewGroup parent);
}
