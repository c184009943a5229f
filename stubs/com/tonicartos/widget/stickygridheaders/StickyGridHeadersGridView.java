// Stands in for StickyGridHeaders' StickyGridHeadersGridView (com.tonicartos.widget.stickygridheaders), not served on Maven.
package com.tonicartos.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView that puts a header row above each section of its adapter (a
 * StickyGridHeadersSimpleAdapter or StickyGridHeadersBaseAdapter). Each cell of a header row shows
 * its own slice of a full-width header view, and empty cells close a section's last row. The
 * headers scroll with the items. Item clicks report the adapter's own position and id.
 */
public class StickyGridHeadersGridView extends GridView {
    private static final int FILLER = -1;

    /**
     * Headers exist only as rows of this wrapped adapter and scroll away with their items; the
     * library also keeps the current section's header pinned at the top of the grid.
     */
    private HeaderAdapter headerAdapter;
    private OnItemClickListener onItemClickListener;
    private OnHeaderClickListener onHeaderClickListener;
    private OnScrollListener onScrollListener;

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int entry = headerAdapter.entries.get(position);
                if (entry >= 0) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(parent, view, entry, headerAdapter.adapter.getItemId(entry));
                    }
                } else if (entry != FILLER && onHeaderClickListener != null && ((ViewGroup) view).getChildCount() > 0) {
                    onHeaderClickListener.onHeaderClick(parent, ((ViewGroup) view).getChildAt(0),
                            headerAdapter.headerId(-2 - entry));
                }
            }
        });
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (onScrollListener != null) {
                    onScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (onScrollListener != null) {
                    onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (headerAdapter != null) {
            headerAdapter.adapter.unregisterDataSetObserver(headerAdapter.observer);
        }
        headerAdapter = adapter == null ? null : new HeaderAdapter(adapter);
        super.setAdapter(headerAdapter);
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * The listener is kept for the grid's next scroll; unlike a plain GridView it is not called at once.
     */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        onHeaderClickListener = listener;
    }

    /**
     * Headers here scroll with the grid and never lie over the items, so there is nothing to make
     * translucent.
     */
    public void setStickyHeaderIsTranscluent(boolean translucent) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The rows depend on the column count, which is known only after measuring.
        if (headerAdapter != null && headerAdapter.columns != Math.max(1, getNumColumns())) {
            headerAdapter.rebuild();
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public interface OnHeaderClickListener {
        void onHeaderClick(AdapterView<?> parent, View view, long id);
    }

    /**
     * Each entry is an adapter position, FILLER, or -2 - section for a header cell.
     */
    private class HeaderAdapter extends BaseAdapter {
        final ListAdapter adapter;
        final List<Integer> entries = new ArrayList<Integer>();
        final List<Integer> sectionStarts = new ArrayList<Integer>();
        int columns;
        final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuild();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(observer);
            build();
        }

        void rebuild() {
            build();
            notifyDataSetChanged();
        }

        private void build() {
            columns = Math.max(1, getNumColumns());
            entries.clear();
            sectionStarts.clear();
            int count = adapter.getCount();
            for (int pos = 0; pos < count; ) {
                int size = count - pos;
                boolean hasHeader = true;
                if (adapter instanceof StickyGridHeadersSimpleAdapter) {
                    StickyGridHeadersSimpleAdapter simple = (StickyGridHeadersSimpleAdapter) adapter;
                    long id = simple.getHeaderId(pos);
                    size = 1;
                    while (pos + size < count && simple.getHeaderId(pos + size) == id) {
                        size++;
                    }
                } else if (adapter instanceof StickyGridHeadersBaseAdapter
                        && sectionStarts.size() < ((StickyGridHeadersBaseAdapter) adapter).getNumHeaders()) {
                    size = Math.min(size, ((StickyGridHeadersBaseAdapter) adapter).getCountForHeader(sectionStarts.size()));
                } else {
                    hasHeader = false;
                }
                if (hasHeader) {
                    for (int c = 0; c < columns; c++) {
                        entries.add(-2 - sectionStarts.size());
                    }
                    sectionStarts.add(pos);
                }
                for (int i = 0; i < size; i++) {
                    entries.add(pos++);
                }
                while (entries.size() % columns != 0) {
                    entries.add(FILLER);
                }
            }
        }

        long headerId(int section) {
            return adapter instanceof StickyGridHeadersSimpleAdapter
                    ? ((StickyGridHeadersSimpleAdapter) adapter).getHeaderId(sectionStarts.get(section)) : section;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            int entry = entries.get(position);
            return entry >= 0 ? adapter.getItem(entry) : null;
        }

        @Override
        public long getItemId(int position) {
            int entry = entries.get(position);
            return entry >= 0 ? adapter.getItemId(entry) : entry == FILLER ? -1 : headerId(-2 - entry);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int entry = entries.get(position);
            return entry >= 0 ? adapter.isEnabled(entry) : entry != FILLER;
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int entry = entries.get(position);
            return entry >= 0 ? adapter.getItemViewType(entry)
                    : adapter.getViewTypeCount() + (entry == FILLER ? 1 : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int entry = entries.get(position);
            if (entry >= 0) {
                return adapter.getView(entry, convertView, parent);
            }
            if (entry == FILLER) {
                return convertView != null ? convertView : new Filler(getContext());
            }
            HeaderCell cell = convertView != null ? (HeaderCell) convertView : new HeaderCell(getContext());
            int section = -2 - entry;
            View old = cell.getChildAt(0);
            View header = adapter instanceof StickyGridHeadersSimpleAdapter
                    ? ((StickyGridHeadersSimpleAdapter) adapter).getHeaderView(sectionStarts.get(section), old, cell)
                    : ((StickyGridHeadersBaseAdapter) adapter).getHeaderView(section, old, cell);
            if (header != old) {
                cell.removeAllViews();
                if (header != null) {
                    cell.addView(header);
                }
            }
            if (cell.column != position % columns) {
                // The grid only moves a reused cell; one that changes column is laid out again.
                cell.column = position % columns;
                cell.requestLayout();
            }
            return cell;
        }
    }

    /**
     * Holds a header view as wide as the whole row and shows the part that lies over its column.
     */
    private class HeaderCell extends FrameLayout {
        int column;

        HeaderCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View header = getChildAt(0);
            int height = 0;
            if (header != null) {
                int columns = Math.max(1, getNumColumns());
                int rowWidth = columns * getColumnWidth() + (columns - 1) * getHorizontalSpacing();
                header.measure(MeasureSpec.makeMeasureSpec(rowWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = header.getMeasuredHeight();
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            View header = getChildAt(0);
            if (header != null) {
                int x = -column * (getColumnWidth() + getHorizontalSpacing());
                header.layout(x, 0, x + header.getMeasuredWidth(), header.getMeasuredHeight());
            }
        }
    }

    /**
     * An empty cell as high as the cell to its left, so the row keeps the items' height.
     */
    private class Filler extends View {

        Filler(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int index = StickyGridHeadersGridView.this.indexOfChild(this);
            View left = index > 0 ? StickyGridHeadersGridView.this.getChildAt(index - 1) : null;
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), left != null ? left.getMeasuredHeight() : 0);
        }
    }
}
