/*
 * Lets the user pick a video stored on the device and project it to the connected remote host.
 * When the fragment is created, a one-time MediaStore scan groups video paths by folder and counts
 * them. The spinner lists those folders, and each selection starts a loader whose cursor feeds the
 * thumbnail grid; the adapter reads the shared cursor field directly. Tapping a thumbnail while
 * connected, with no screen projection running, hands the video path and thumbnail to
 * VideoProjectorService and runs a background task that sends a start packet. If the send
 * succeeds, the task starts the service and the playback activity, then finishes the host
 * activity.
 */
package com.zenrimex.core.ui.projector;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.DimenIds;
import app.DrawableIds;
import app.LayoutIds;
import app.ViewIds;

import com.zenrimex.bitmaputil.ImageCache;
import com.zenrimex.bitmaputil.VideoThumbnailFetcher;
import com.zenrimex.core.ui.main.MainActivity;
import com.zenrimex.network.ConnectionMaintainService;

import connection.Connection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import util.UiUtils;

/**
 * Implements the loader callbacks itself, so the loader started with id 1 from the spinner
 * listener calls back into this instance.
 */
public final class LaunchVideoProjectionFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Column order matters: the adapter reads index 1 as the video id for thumbnails and index 2
     * as the file path, while index 0 is not read by this class.
     */
    private static final String[] PROJECTION_COLUMNS = new String[]{MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA};
    /**
     * The folder scan needs only the file path, which it reads as column 0.
     */
    private static final String[] DATA_COLUMNS = new String[]{MediaStore.Video.Media.DATA};

    /**
     * Holds the current loader result and is shared with the adapter; onLoadFinished replaces it,
     * and the spinner listener closes it before switching folders.
     */
    private Cursor cursor;

    private VideoThumbnailFetcher imageFetcher;

    private RecyclerView recyclerView;

    private ThumbnailAdapter adapter;

    /**
     * Index into videoPaths of the folder on show; it is chosen at creation, then set by the
     * spinner, and read by onCreateLoader.
     */
    private int selectedIndex;

    /**
     * Distinct folder paths, each with its trailing slash, in the order first seen; videoCounts
     * holds the matching counts at the same index.
     */
    private final ArrayList<String> videoPaths = new ArrayList<>();

    /**
     * At each index, the number of videos found in the folder at the same index of videoPaths.
     */
    private final ArrayList<Integer> videoCounts = new ArrayList<>();

    @Override
    public void E0(Bundle savedInstanceState) {
        super.E0(savedInstanceState);

        FragmentActivity activity = x();
        if (activity == null) {
            return;
        }
        int thumbnailSize = a0().getDimensionPixelSize(DimenIds.thumb_size);

        // The cache is named thumbs_video, given a memory share of 0.15 and attached to the
        // fetcher below.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(activity, "thumbs_video");
        cacheParams.setMemCacheSizePercent(0.15F);

        imageFetcher = new VideoThumbnailFetcher(activity, thumbnailSize);
        imageFetcher.setLoadingImage(DrawableIds.default_thumbnail);
        imageFetcher.addImageCache(activity.V(), cacheParams);

        // This query runs once, on the calling thread, and only gathers folder names and counts;
        // the per-folder listing comes later from the loader.
        Cursor cursorStores = activity.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                DATA_COLUMNS,
                null, null, null);

        if (cursorStores != null) {
            if (cursorStores.getCount() > 0) {
                // The count check above guarantees a first row for the do-while loop.
                cursorStores.moveToFirst();
                do {
                    String p = cursorStores.getString(0);
                    // only take the folder portion of the path
                    int index = p.lastIndexOf('/');
                    if (index != -1) {
                        // For /storage/emulated/0/DCIM/Camera/clip.mp4 this gives
                        // /storage/emulated/0/DCIM/Camera/, keeping the slash so the later LIKE
                        // patterns cannot also match a sibling folder such as Camera2.
                        String s = p.substring(0, index + 1);
                        // A linear lookup, so a second video in the same folder increments that
                        // folder's count instead of adding a duplicate entry.
                        int existingIndex = videoPaths.indexOf(s);
                        if (existingIndex == -1) {
                            videoPaths.add(s);
                            videoCounts.add(1);
                        } else {
                            videoCounts.set(existingIndex, videoCounts.get(existingIndex) + 1);
                        }
                    }
                } while (cursorStores.moveToNext());
            }

            cursorStores.close();
        }

        // Each folder whose path contains the DCIM directory name is checked, so when several
        // match, the last one in the list wins; when none match, selectedIndex keeps its earlier
        // value, which is 0 for a new instance.
        for (int i = 0; i < videoPaths.size(); i++) {
            if (videoPaths.get(i).contains(Environment.DIRECTORY_DCIM)) {
                selectedIndex = i;
            }
        }

        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_video_project, container, false);

        final FragmentActivity activity = x();
        if (activity == null) {
            return view;
        }
        recyclerView = (RecyclerView) view.findViewById(ViewIds.recyclerView);
        Spinner videoChooseSpinner = (Spinner) view.findViewById(ViewIds.spinner);

        ArrayList<String> spinnerArray = new ArrayList<>();

        for (int i = 0; i < videoPaths.size(); i++) {
            // strip the trailing slash
            String entry = videoPaths.get(i).substring(0, videoPaths.get(i).length() - 1);
            // only display the last part of the dir
            entry = entry.substring(entry.lastIndexOf("/") + 1);
            // For /storage/emulated/0/DCIM/Camera/ holding 3 videos, the label is Camera(3);
            // labels keep the same index as videoPaths, which the listener relies on.
            spinnerArray.add(entry + "(" + videoCounts.get(i) + ")");
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
                activity,
                android.R.layout.simple_spinner_item, spinnerArray);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        videoChooseSpinner.setAdapter(spinnerAdapter);
        videoChooseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                // reload the cursor based on the setting changed
                if (cursor != null && !cursor.isClosed()) {
                    // Closing first makes getItemCount report 0, so the notify below empties the
                    // grid rather than binding rows from the old folder while the new one loads.
                    cursor.close();
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // ArrayAdapter item ids equal positions, so the id maps straight to an index in
                // videoPaths.
                selectedIndex = (int) id;
                // This fragment is passed as the callbacks for loader id 1 with no arguments;
                // onCreateLoader then reads the selectedIndex set just above.
                activity.W().e(1, null, LaunchVideoProjectionFragment.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        videoChooseSpinner.setSelection(selectedIndex);

        // Six columns on large screens, four otherwise.
        if (UiUtils.isLargeScreen(activity)) {
            if (recyclerView != null) {
                recyclerView.setLayoutManager(new GridLayoutManager(E(), 6));
            }
        } else {
            if (recyclerView != null) {
                recyclerView.setLayoutManager(new GridLayoutManager(E(), 4));
            }
        }

        ThumbnailAdapter a = new ThumbnailAdapter();
        // Kept in a field because the spinner listener and onLoadFinished both notify it.
        adapter = a;
        if (recyclerView != null) {
            recyclerView.setAdapter(a);
        }

        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (imageFetcher == null) {
                        return;
                    }
                    // pause thumbnail loading while the list settles after a fling
                    if (newState == 2) {
                        imageFetcher.setPauseWork(true);
                    } else {
                        imageFetcher.setPauseWork(false);
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void J0() {
        super.J0();
        if (imageFetcher != null) {
            imageFetcher.closeCache();
        }
    }

    @Override
    public void U0() {
        super.U0();
        if (imageFetcher != null) {
            // Clears any pause left by a fling; the exit-early flag set next is reset to false in
            // the method below.
            imageFetcher.setPauseWork(false);
        }
        if (imageFetcher != null) {
            imageFetcher.setExitTasksEarly(true);
        }
        if (imageFetcher != null) {
            imageFetcher.flushCache();
        }
        if (imageFetcher != null) {
            imageFetcher.clearCache();
        }
    }

    @Override
    public void Z0() {
        super.Z0();
        if (imageFetcher != null) {
            imageFetcher.setExitTasksEarly(false);
        }
    }

    /**
     * The adapter's click handler uses this to map a tapped view back to its position.
     */
    public final RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // selectedIndex must be a valid index into videoPaths at this point.
        String targetFolder = videoPaths.get(selectedIndex);

        // only files directly in the folder, not in its sub-folders
        String selection = MediaStore.Video.Media.DATA + " LIKE ? AND " + MediaStore.Video.Media.DATA + " NOT LIKE ?";
        // For /storage/emulated/0/DCIM/Camera/ the patterns are /storage/emulated/0/DCIM/Camera/%
        // and /storage/emulated/0/DCIM/Camera/%/%, so Camera/a.mp4 matches while Camera/old/b.mp4
        // is excluded.
        String[] selectionArgs = new String[]{targetFolder + "%", targetFolder + "%/%"};

        // Sorted newest first by date taken, so grid position 0 is the most recent video.
        return new CursorLoader(x(),
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                PROJECTION_COLUMNS, selection, selectionArgs, MediaStore.Video.Media.DATE_TAKEN + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
        // Stored for the adapter, which binds rows by position straight from this cursor.
        cursor = arg1;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    /**
     * Registered as the click listener on every item view; it reads the fragment's cursor and
     * imageFetcher rather than keeping data of its own.
     */
    public final class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailHolder> implements View.OnClickListener {

        @Override
        public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_photo, parent, false);
            view.setOnClickListener(this);
            return new ThumbnailHolder(view);
        }

        @Override
        public void onBindViewHolder(ThumbnailHolder holder, int position) {
            if (cursor != null) {
                // Positions line up with cursor rows because getItemCount returns the cursor's row
                // count.
                cursor.moveToPosition(position);
            }

            // media type 2: video thumbnail
            if (imageFetcher != null) {
                // Column 1 is the video _ID from PROJECTION_COLUMNS; with no cursor, a null id is
                // passed instead.
                imageFetcher.loadImage(2, cursor != null ? Long.valueOf(cursor.getLong(1)) : null, holder.getImageView());
            }
        }

        @Override
        public int getItemCount() {
            // A closed cursor counts as empty; the spinner listener relies on this to clear the
            // grid.
            if (cursor == null || cursor.isClosed()) {
                return 0;
            }

            return cursor.getCount();
        }

        public final class ThumbnailHolder extends RecyclerView.ViewHolder {
            private final ImageView imageView;

            public ThumbnailHolder(View view) {
                super(view);
                imageView = (ImageView) view.findViewById(ViewIds.photo);
            }

            public final ImageView getImageView() {
                return imageView;
            }
        }

        @Override
        public void onClick(View view) {
            RecyclerView list = getRecyclerView();
            if (list == null) {
                return;
            }
            int itemPosition = list.getChildAdapterPosition(view);
            // NO_POSITION is returned for a view that is no longer bound to an item, so such a tap
            // is ignored.
            if (itemPosition == RecyclerView.NO_POSITION) {
                return;
            }

            // When not connected, a prompt is shown only if the host is MainActivity; otherwise
            // the tap does nothing.
            if (!ConnectionMaintainService.runningInstance.isConnected()) {
                FragmentActivity activity = LaunchVideoProjectionFragment.this.x();

                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).showConnectPrompt();
                }

            } else if (!ScreenProjectorService.Companion.isProjecting()) {
                // Reached only when connected and no screen projection is active; if a projection
                // is active, the tap is ignored.
                if (cursor != null) {
                    cursor.moveToPosition(itemPosition);
                    // Column 2 is the file path from PROJECTION_COLUMNS.
                    VideoProjectorService.singleInstance.setVideoPath(cursor.getString(2));
                    // This ImageView is never placed in a layout; it only receives a drawable from
                    // the fetcher, and whatever drawable it holds once loadImage returns goes to
                    // the service.
                    ImageView iv = new ImageView(LaunchVideoProjectionFragment.this.E());
                    if (imageFetcher != null) {
                        imageFetcher.loadImage(2, cursor.getLong(1), iv);
                    }
                    VideoProjectorService.singleInstance.setThumbnail(iv.getDrawable());

                    // the task starts VideoProjectActivity once it is able to send the init packet
                    new ProjectorStartTask(LaunchVideoProjectionFragment.this).execute();
                }
            }
        }
    }

    /**
     * A static class holding a weak reference, so the running task does not keep the fragment
     * alive; each callback rechecks the fragment and its view before using them.
     */
    private static final class ProjectorStartTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<LaunchVideoProjectionFragment> fragmentRef;

        public ProjectorStartTask(LaunchVideoProjectionFragment projectionFragment) {
            super();
            fragmentRef = new WeakReference<>(projectionFragment);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            byte[] initPacket = {0x18, 0};
            Connection connection = ConnectionMaintainService.runningInstance.getConnection();
            if (connection != null) {
                // The send result becomes the task result, which onPostExecute acts on.
                return connection.send(initPacket);
            }
            // Null rather than false marks that no connection existed.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            LaunchVideoProjectionFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            View view = fragment.l0();
            if (view == null) {
                return;
            }
            ((ProgressBar) view.findViewById(ViewIds.progressBar)).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // A null result, meaning no connection, returns at once.
            if (result == null) {
                return;
            }
            LaunchVideoProjectionFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            View view = fragment.l0();
            if (view == null) {
                return;
            }
            ((ProgressBar) view.findViewById(ViewIds.progressBar)).setVisibility(View.GONE);

            // Only a true send result moves on; false just hides the progress bar.
            if (result) {
                // start the projection UI
                if (fragment.imageFetcher != null) {
                    fragment.imageFetcher.clearCache();
                }

                FragmentActivity activity = fragment.x();
                if (activity == null) {
                    return;
                }
                // The service is started before the playback activity, and finishing the host
                // activity removes the picker from the back stack.
                activity.startService(new Intent(activity, VideoProjectorService.class));

                fragment.b2(new Intent(activity, VideoProjectActivity.class));
                activity.finish();
            }
        }
    }
}
