/*
 * Feeds a sticky-header photo grid from a cursor of group photos, and outside star mode puts a
 * live camera preview cell in front of them. When that cell is shown, every grid position is
 * shifted by one: position 0 is the camera cell and position n maps to cursor row n-1. getCount,
 * getItem, getView and getHeaderId all apply that shift. notifyDataSetChanged rebuilds the header
 * list by grouping positions by date header id, and the header callbacks read that list. A camera
 * arrives through setCamera, getView wires it to a GPU-filtered GLSurfaceView on the main thread,
 * and the host forwards onPause, onResume and stopPreview.
 */
package com.pritatix.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pritatix.PritaTix;
import com.pritatix.R;
import com.pritatix.camera.easycamera.EasyCamera;
import com.pritatix.event.OnGroupPhotoCameraReopenEvent;
import com.pritatix.model.HeaderData;
import com.pritatix.model.Size;
import com.pritatix.provider.PritatixContract;
import com.pritatix.utils.GPUImageFilterFactory;
import com.pritatix.utils.PritaTixGPUImage;
import com.pritatix.utils.UIUtils;
import com.pritatix.view.UploadIndicatorView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Also acts as the click listener for photo cells and as the surface callback added to the preview
 * holder; the three surface callbacks do nothing.
 */
public class GroupPhotoAdapter extends CursorAdapter implements
        StickyGridHeadersBaseAdapter, View.OnClickListener, SurfaceHolder.Callback {
    /**
     * Bound to the main looper, so the camera setup posted from getView runs later on the UI
     * thread, after the current getView call has returned.
     */
    private final Handler handler;
    private final String groupId;
    private final boolean isStar;
    private final LayoutInflater layoutInflater;
    /**
     * Photo ids whose upload has just finished; bindView shows the finished state of the upload
     * indicator for these. The caller's list is kept by reference, so its later changes are seen
     * on the next bind.
     */
    private final ArrayList<String> recentlyUploadedPhotos;
    /**
     * Rebuilt on every notifyDataSetChanged; while it is null the header count and per-header
     * counts report zero.
     */
    private List<HeaderData> mHeaders;

    private final Context context;
    private EasyCamera camera;
    private int cameraId;
    /**
     * True once stopPreview has been sent and no startPreview has followed, so a second stop is
     * never issued.
     */
    private boolean isCameraStopped;
    /**
     * Set only when the hosting context implements OnCameraListener; it receives taps on the
     * camera cell.
     */
    private OnCameraListener listener;

    // For gpu image
    private GPUImageFilter mFilter;
    private PritaTixGPUImage mGPUImage;
    /**
     * -1 means no filter has been built yet, so the first prepareGPUImage call creates one unless
     * the stored filter type is also -1.
     */
    private int mFilterType = -1;
    public GroupPhotoAdapter(Context context, String groupId, boolean isStar,
            ArrayList<String> recentlyUploadedPhotos) {
        // Starts with a null cursor and no flags, so the grid shows only the camera cell, if any,
        // until a cursor is supplied.
        super(context, null, 0);
        this.groupId = groupId;
        this.isStar = isStar;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.recentlyUploadedPhotos = recentlyUploadedPhotos;
        this.context = context;
        handler = new Handler(Looper.getMainLooper());

        if (context instanceof OnCameraListener) {
            this.listener = (OnCameraListener) context;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two view types only while the camera cell exists, so the grid never recycles a camera
        // view into a photo cell or the reverse.
        return needShowCameraIcon()? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return needShowCameraIcon() && isCameraIconPosition(position) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (needShowCameraIcon()) {
            if (isCameraIconPosition(position)) {
                view = convertView;
                if (convertView == null) {
                    view = layoutInflater.inflate(R.layout.grid_item_camera, parent, false);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onCameraClicked();
                        }
                    });
                }

                // Any running preview is stopped before the GPU image and surface are rewired to
                // this cell; the flag blocks a repeated stop.
                if (camera != null) {
                    if (!isCameraStopped) {
                        camera.stopPreview();
                        isCameraStopped = true;
                    }

                    final GLSurfaceView glSurfaceView = (GLSurfaceView) view.findViewById(R.id.preview);
                    prepareGPUImage(glSurfaceView);
                    // Posting defers the work until the surface view has been attached and can
                    // report a measured width and height.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SurfaceHolder holder = glSurfaceView.getHolder();
                                holder.addCallback(GroupPhotoAdapter.this);
                                holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

                                // The first measured size is cached in the tag because the layout
                                // params set below change the view's own size; later rebinds must
                                // keep scaling from the cell size, not the enlarged one.
                                Size size = (Size) glSurfaceView.getTag();
                                if (size == null) {
                                    size = new Size(glSurfaceView.getWidth(), glSurfaceView.getHeight());
                                    glSurfaceView.setTag(size);
                                }

                                Camera.Parameters parameters = camera.getParameters();
                                // When no supported size is reported, the camera keeps its current
                                // preview size.
                                Camera.Size preferredSize = getPreferredPreviewSize(parameters, size.getWidth(), size.getHeight());
                                if (preferredSize != null) {
                                    parameters.setPreviewSize(preferredSize.width, preferredSize.height);
                                    camera.setParameters(parameters);
                                }
                                camera.startPreview(holder);
                                isCameraStopped = false;
                                // Scales the preview to cover the cell. Example: cell 1080x1080,
                                // preview 1280x720 gives ratioX 0.84375 and ratioY 1.5; the
                                // larger, 1.5, yields 1920x1080.
                                if (camera != null) {
                                    Camera.Size previewSize = camera.getParameters().getPreviewSize();

                                    float ratioX = (float) size.getWidth() / previewSize.width;
                                    float ratioY = (float) size.getHeight() / previewSize.height;
                                    float ratio = Math.max(ratioX, ratioY);
                                    int newWidth = (int) (previewSize.width * ratio);
                                    int newHeight = (int) (previewSize.height * ratio);

                                    // The scaled dimensions are swapped when applied; in the
                                    // example the view becomes 1080 wide and 1920 tall, with
                                    // leftMargin 0 and topMargin -420, so the overflow is cut
                                    // evenly from both ends.
                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newHeight, newWidth);
                                    params.leftMargin = (size.getWidth() - newHeight) / 2;
                                    params.topMargin = (size.getHeight() - newWidth) / 2;
                                    glSurfaceView.setLayoutParams(params);

                                    camera.alignCameraAndDisplayOrientation((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                PritaTix.getEventBus().post(new OnGroupPhotoCameraReopenEvent());
                            } catch(NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                // Photo cells use the cursor row one before the grid position, because position 0
                // is the camera cell.
                view = super.getView(position - 1, convertView, parent);
            }
        } else {
            view = super.getView(position, convertView, parent);
        }

        return view;
    }

    /**
     * Scans the supported sizes from last to first and returns the first one at least as large as
     * the cell in both dimensions, or the last entry if none is. Example: sizes 1920x1080,
     * 1280x720, 640x480 and a 1000x700 cell give 1280x720; a 2000x1200 cell gives 640x480.
     */
    private Camera.Size getPreferredPreviewSize(Camera.Parameters parameters, int width, int height) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes.size() == 0) {
            return null;
        }

        int endIndex = sizes.size() - 1;
        for (int i = endIndex; i >= 0; i--) {
            Camera.Size size = sizes.get(i);
            if (size.width >= width && size.height >= height) {
                return size;
            }
        }

        return sizes.get(endIndex);
    }

    /**
     * Requires a camera to have been set, since its raw camera and cameraId are read here.
     */
    public void prepareGPUImage(GLSurfaceView glSurfaceView) {
        // The GPU image is created once and stays bound to the first surface view passed in; the
        // EGL context is preserved across pauses so it survives onPause and onResume.
        if (mGPUImage == null) {
            mGPUImage = new PritaTixGPUImage(context);
            glSurfaceView.setPreserveEGLContextOnPause(true);
            mGPUImage.setGLSurfaceView(glSurfaceView);
        }

        // Re-create the filter only when the selected filter type has changed
        int filterType = PritaTix.get(context).getCameraFilterType();
        if (mFilterType != filterType) {
            mFilterType = filterType;
            mFilter = GPUImageFilterFactory.createFilterFromType(context, mFilterType);
            mGPUImage.setFilter(mFilter);
        }

        // Front-facing cameras are flipped vertically; the sensor orientation is passed on so the
        // GPU image can rotate the frames.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        boolean needFlipVertical = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        mGPUImage.setUpCamera(camera.getRawCamera(), cameraInfo.orientation, false, needFlipVertical);
        try {
            // Camera frames go to the GPU image's texture, so the filtered image is what the
            // surface view shows.
            camera.getRawCamera().setPreviewTexture(mGPUImage.getSurfaceTexture());
        } catch (IOException e) {
            e.printStackTrace();
        }

        mGPUImage.onResume();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return layoutInflater.inflate(R.layout.grid_item_group_photo, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder is cached in the view tag on first bind, and the click listener is attached
        // only then; recycled views reuse both.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();

            holder.thumbView = (ImageView) view.findViewById(R.id.thumb);
            holder.starsView = (TextView) view.findViewById(R.id.stars_count);
            holder.starsIconView = (ImageView) view.findViewById(R.id.stars_icon);
            holder.unreadIndicatorView = view.findViewById(R.id.unread_indicator);
            holder.commentsView = (TextView) view.findViewById(R.id.comments_count);
            holder.commentsIconView = view.findViewById(R.id.comments_icon);
            holder.wrapperView = view.findViewById(R.id.info_wrapper);
            holder.descriptionView = (TextView) view.findViewById(R.id.description);
            holder.uploadIndicator = (UploadIndicatorView) view.findViewById(R.id.upload_indicator);

            view.setTag(holder);
            view.setOnClickListener(this);
        }

        String photoId = cursor.getString(GroupPhotosQuery._ID);
        // The cursor row, not the grid position, is stored; onClick passes it on unchanged.
        holder.position = cursor.getPosition();
        String thumbnailUrl = cursor.getString(GroupPhotosQuery.THUMBNAIL_URL);

        if (thumbnailUrl != null) {
            String imageUrl = thumbnailUrl;
            // Any url not starting with http is treated as a local file path and given a file
            // scheme.
            if (!thumbnailUrl.startsWith("http") && !thumbnailUrl.startsWith("https")) {
                imageUrl = "file://" + thumbnailUrl;
            }

            // Don't reload the image if the view already shows this photo
            if (!photoId.equals(holder.photoId)) {
                ImageLoader.getInstance().displayImage(imageUrl, holder.thumbView);
            }
        } else {
            // A recycled view drops the previous photo's thumbnail.
            ImageLoader.getInstance().displayImage(null, holder.thumbView);
        }

        // Column index 5 is the star count in both query projections.
        int starsCount = cursor.getInt(GroupStarPhotosQuery.STARS_COUNT);
        if (starsCount > 0) {
            holder.starsView.setText(String.valueOf(starsCount));
            holder.starsView.setVisibility(View.VISIBLE);
            holder.starsIconView.setVisibility(View.VISIBLE);
            int selfStarred = cursor.getInt(GroupPhotosQuery.SELF_STARRED);
            // A value of 1 marks a photo the current user has starred, shown with the active star
            // icon.
            if (selfStarred == 1) {
                holder.starsIconView.setImageResource(R.drawable.ic_star_count_active);
            } else {
                holder.starsIconView.setImageResource(R.drawable.ic_star_count);
            }
        } else {
            holder.starsView.setVisibility(View.GONE);
            holder.starsIconView.setVisibility(View.GONE);
        }

        int commentsCount = cursor.getInt(GroupPhotosQuery.COMMENTS_COUNT);
        if (commentsCount > 0) {
            holder.commentsView.setText(String.valueOf(commentsCount));
            holder.commentsView.setVisibility(View.VISIBLE);
            holder.commentsIconView.setVisibility(View.VISIBLE);

        } else {
            holder.commentsView.setVisibility(View.GONE);
            holder.commentsIconView.setVisibility(View.GONE);
        }

        // The info strip is hidden only when both the star count and the comment count are zero.
        if (starsCount > 0 || commentsCount > 0) {
            holder.wrapperView.setVisibility(View.VISIBLE);
        } else {
            holder.wrapperView.setVisibility(View.GONE);
        }

        int uploaded = cursor.getInt(GroupPhotosQuery.UPLOADED);
        // An uploaded photo hides the indicator unless it is in the recently uploaded list, in
        // which case it shows the finished state.
        if (uploaded == 1) {
            holder.uploadIndicator.setVisibility(View.GONE);

            if (recentlyUploadedPhotos.contains(cursor.getString(GroupPhotosQuery.PHOTO_ID))) {
                holder.uploadIndicator.setVisibility(View.VISIBLE);
                holder.uploadIndicator.uploadFinish();
            }
        } else {
            // A photo still uploading ties the indicator to its id and keeps it animating.
            holder.uploadIndicator.setPhotoBaseId(photoId);
            holder.uploadIndicator.startAnimating();
        }

        // Read status
        int readStatus = cursor.getInt(GroupPhotosQuery.READ_STATUS);
        int frameReadStatus = cursor.getInt(GroupPhotosQuery.FRAMES_READ_STATUS);
        // The unread dot stays hidden only when both the photo and its frames have a read status
        // of zero; INVISIBLE keeps the cell layout stable.
        if (readStatus == 0 && frameReadStatus == 0) {
            holder.unreadIndicatorView.setVisibility(View.INVISIBLE);
        } else {
            holder.unreadIndicatorView.setVisibility(View.VISIBLE);
        }

        // Description
        String description = cursor.getString(GroupPhotosQuery.DESCRIPTION);
        if (description != null) {
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.descriptionView.setText(description);
        } else {
            // INVISIBLE rather than GONE keeps the cell height the same whether or not there is a
            // description.
            holder.descriptionView.setVisibility(View.INVISIBLE);
        }

        // Stored last so the thumbnail check above compares against the previous photo.
        holder.photoId = photoId;
    }

    @Override
    public void onClick(View v) {
        // holder.position is already a cursor row, so no camera-cell shift is applied before it
        // goes into the intent.
        ViewHolder holder = (ViewHolder) v.getTag();
        String photoId = holder.photoId;
        if (photoId != null) {
            Uri photoUri = PritatixContract.Groups.buildGroupPhotoUri(groupId, photoId);
            Intent intent = new Intent(Intent.ACTION_VIEW, photoUri);
            intent.putExtra("com.pritatix.extra.star", isStar);
            intent.putExtra("com.pritatix.extra.position", holder.position);
            mContext.startActivity(intent);
        }
    }

    @Override
    public int getCount() {
        // With the camera cell, ten cursor rows give eleven grid positions.
        return needShowCameraIcon() ? super.getCount() + 1 : super.getCount();
    }

    @Override
    public Object getItem(int position) {
        // The camera cell has no cursor item and returns null; other positions return the cursor
        // moved to the shifted row.
        return needShowCameraIcon() ?
                (isCameraIconPosition(position) ? null : super.getItem(position - 1))
                : super.getItem(position);
    }

    /**
     * Positions past the end and the camera cell get the header id of the current time in seconds,
     * the same unit passed for DATE_TAKEN, so the camera cell joins today's header.
     */
    public long getHeaderId(int position) {
        if ((position >= 0 && !needShowCameraIcon()) ? position >= getCount() : position >= getCount() + 1) {
            return UIUtils.date(System.currentTimeMillis() / 1000);
        }

        Object item;

        if (needShowCameraIcon()) {
            if (isCameraIconPosition(position)) {
                return UIUtils.date(System.currentTimeMillis() / 1000);
            }

            item = getItem(position);
        } else {
            item = getItem(position);
        }

        // Rows with a null DATE_TAKEN fall under header id 0.
        long headerId = 0;
        if (item != null) {
            Cursor cursor = (Cursor) item;

            if (!cursor.isNull(GroupPhotosQuery.DATE_TAKEN)) {
                long date = cursor.getLong(GroupPhotosQuery.DATE_TAKEN);
                headerId = UIUtils.date(date);
            }
        }

        return headerId;
    }

    @Override
    public int getCountForHeader(int position) {
        // The position here is a header index, not a grid position.
        return mHeaders != null ? mHeaders.get(position).getCount() : 0;
    }

    @Override
    public int getNumHeaders() {
        return mHeaders != null ? mHeaders.size() : 0;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // refPosition is the first grid position that belongs to this header.
        int refPosition = mHeaders.get(position).getRefPosition();

        long date = 0;

        // The camera cell's header shows the current time.
        if (isCameraIconPosition(refPosition)) {
            date = System.currentTimeMillis() / 1000;
        } else if (super.getCount() > 0) {
            Object item = getItem(refPosition);
            if (item == null) {
                return null;
            }
            Cursor cursor = (Cursor) item;
            if (!cursor.isNull(GroupPhotosQuery.DATE_TAKEN)) {
                date = cursor.getLong(GroupPhotosQuery.DATE_TAKEN);
            }
        }

        HeaderViewHolder holder;
        if (convertView == null ||
                !"date_header".equals(convertView.getTag(R.id.header_type))) {
            convertView = layoutInflater.inflate(
                    R.layout.grid_item_group_photo_header, parent, false);
            holder = new HeaderViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.date);
            convertView.setTag(holder);
            convertView.setTag(R.id.header_type, "date_header");
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // Each header has its own merged flag; only the first header is ever merged.
        holder.textView.setText(UIUtils.formatDate(context, date, mHeaders.get(position).isMerged()));
        // The header id is also stored on the view under its own tag key.
        convertView.setTag(R.id.header_id, getHeaderId(refPosition));

        return convertView;
    }

    /**
     * Each index constant must match the position of its column in PROJECTION.
     */
    public interface GroupStarPhotosQuery {
        String[] PROJECTION = {
                "_id",
                "photo_id",
                "photo_thumbnail_url",
                "photo_date_taken",
                "photo_location",
                "photo_star_count",
        };
        int _ID = 0;
        int _TOKEN = 2;
        int PHOTO_ID = 1;
        int THUMBNAIL_URL = 2;
        int DATE_TAKEN = 3;
        int LOCATION = 4;
        int STARS_COUNT = 5;
    }

    /**
     * Column indices for PROJECTION; bindView, getHeaderId and getHeaderView read cursor columns
     * only through these constants.
     */
    public interface GroupPhotosQuery {
        String[] PROJECTION = {
                "_id",
                "photo_id",
                "photo_thumbnail_url",
                "photo_date_taken",
                "photo_location",
                "photo_star_count",
                "photo_comment_count",
                "photo_uploaded",
                "photo_orientation",
                "photo_read_status",
                "photo_owner_id",
                "photo_description",
                "photo_frames_read_status",
                "photo_self_starred",
        };
        int _ID = 0;
        int _TOKEN = 1;
        int PHOTO_ID = 1;
        int THUMBNAIL_URL = 2;
        int DATE_TAKEN = 3;
        int LOCATION = 4;
        int STARS_COUNT = 5;
        int COMMENTS_COUNT  = 6;
        int UPLOADED = 7;
        int ORIENTATION = 8;
        int READ_STATUS = 9;
        int OWNER = 10;
        int DESCRIPTION = 11;
        int FRAMES_READ_STATUS = 12;
        int SELF_STARRED = 13;
    }

    static class HeaderViewHolder {
        TextView textView;
    }

    /**
     * photoId and position are refreshed on every bind; photoId also serves as the key that avoids
     * reloading the same thumbnail.
     */
    static class ViewHolder {
        ImageView thumbView;
        String photoId;
        int position;
        TextView starsView;
        TextView commentsView;
        View unreadIndicatorView;
        View commentsIconView;
        ImageView starsIconView;
        View wrapperView;
        TextView descriptionView;
        UploadIndicatorView uploadIndicator;
    }

    /**
     * Implemented by the hosting context to react to taps on the camera cell.
     */
    public interface OnCameraListener {
        public void onCameraClicked();
    }

    /**
     * Headers are rebuilt before the super call, so the grid reads the new header list when it
     * redraws.
     */
    @Override
    public void notifyDataSetChanged() {
        mHeaders = generateHeaderList();
        super.notifyDataSetChanged();
    }

    /**
     * Returns header groups in order of first appearance, each starting at the first grid position
     * with its header id.
     */
    protected List<HeaderData> generateHeaderList() {
        List<HeaderData> headerList;

        if (isCameraIconPosition(getCount())) {
            headerList = null;
        } else {
            // Group positions by header id
            Map<Long, HeaderData> map = new HashMap<Long, HeaderData>();
            headerList = new ArrayList<HeaderData>();
            // Positions with the same header id join one header wherever they appear, and each
            // adds one to its count.
            for (int i = 0; i < getCount(); i++) {
                long headerId = getHeaderId(i);
                HeaderData header = map.get(headerId);
                if (header == null) {
                    header = new HeaderData(i);
                    headerList.add(header);
                }
                header.incrementCount();
                map.put(headerId, header);
            }

            // Merge first two headers until first one's count >= 12 (or 13 if camera shows);
            while (headerList.size() > 1 && headerList.get(0).getCount() < (needShowCameraIcon() ? 13 : 12)) {
                HeaderData first = headerList.get(0);
                first.merge(headerList.remove(1));
            }
        }

        return headerList;
    }

    /**
     * Passing null stops and closes the current camera and deletes the GPU image's picture; a
     * non-null camera replaces the field directly.
     */
    public void setCamera(EasyCamera camera, int cameraId) {
        if (camera == null) {
            if (this.camera != null) {
                this.camera.setPreviewCallback(null);
                if (!isCameraStopped) {
                    this.camera.stopPreview();
                    isCameraStopped = true;
                }
                this.camera.close();
            }

            if (mGPUImage != null) {
                mGPUImage.deleteImage();
            }
        }
        this.camera = camera;
        this.cameraId = cameraId;

        // Redraws the grid so getView reaches the camera cell again and attaches the new camera.
        notifyDataSetChanged();
    }

    private boolean isCameraIconPosition(int position) {
        return position == 0 && needShowCameraIcon();
    }

    /**
     * The camera cell is shown only when the adapter is not in star mode.
     */
    private boolean needShowCameraIcon() {
        return !isStar;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Forwards the host's pause so GPU rendering stops; nothing happens before the GPU image is
     * created.
     */
    public void onPause() {
        if (mGPUImage != null) {
            mGPUImage.onPause();
        }
    }

    /**
     * Resumes GPU rendering after a pause; nothing happens before the GPU image is created.
     */
    public void onResume() {
        if (mGPUImage != null) {
            mGPUImage.onResume();
        }
    }

    /**
     * Stops the preview only if a camera is set and still running; repeated calls do nothing.
     */
    public void stopPreview() {
        if (camera != null && !isCameraStopped) {
            camera.stopPreview();
            isCameraStopped = true;
        }
    }
}
