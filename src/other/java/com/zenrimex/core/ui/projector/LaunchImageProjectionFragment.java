/*
 * Lets the user pick an image folder from a spinner and shows its images as a thumbnail grid.
 * Tapping a thumbnail opens ImageDetailActivity when a connection exists and no screen projection
 * is running. onCreate scans MediaStore once and builds two parallel lists of folder paths and
 * image counts, then picks a start folder. Choosing a folder closes the current cursor and
 * restarts the loader; onCreateLoader builds a WHERE clause for that folder, and onLoadFinished
 * hands the cursor to the adapter, which reads rows by position. The clause is kept in a field so
 * onClick can pass it to the detail screen.
 */
package com.zenrimex.core.ui.projector;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrimex.bitmaputil.ImageCache;
import com.zenrimex.bitmaputil.ImageFetcher;
import com.zenrimex.core.ui.main.MainActivity;
import com.zenrimex.network.ConnectionMaintainService;

import res.DimenIds;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public final class LaunchImageProjectionFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final Companion Companion = new Companion();

    /**
     * Parallel to folderCounts: index i of both lists describes the same folder, and spinner
     * positions use the same indexes.
     */
    private final ArrayList<String> folderPaths = new ArrayList<>();
    private final ArrayList<Integer> folderCounts = new ArrayList<>();
    /**
     * Index into folderPaths of the folder shown. It is set in onCreate and then replaced by each
     * spinner selection.
     */
    private int selectedIndex;
    /**
     * Result of the latest load; it is closed when another folder is chosen.
     */
    private Cursor cursor;
    private ImageFetcher imageLoader;
    private ImageAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * The last WHERE clause built by onCreateLoader, sent to the detail activity under "sqlsel".
     */
    private String selection;


    /**
     * Shows a snackbar only when the host is a MultiProjectorActivity; otherwise the call does
     * nothing.
     */
    private void sendToProjector(int title, int message) {
        MultiProjectorActivity activity = getActivity() instanceof MultiProjectorActivity ? (MultiProjectorActivity) getActivity() : null;
        if (activity != null) {
            activity.showSnackbar(title, message);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity != null) {

            final int width = getResources().getDimensionPixelSize(DimenIds.image_thumbnail_size);

            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(activity, "thumbs");

            // The thumbnail memory cache is given the fraction 0.15 through the cache params.
            cacheParams.setMemCacheSizePercent(0.15f);

            imageLoader = new ImageFetcher(activity, width);
            imageLoader.setLoadingImage(DrawableIds.image_placeholder);
            imageLoader.addImageCache(activity.getSupportFragmentManager(), cacheParams);

            // Collect every image folder and how many images it holds
            String[] folderColumns = {MediaStore.Images.Media.DATA};
            // Reads only the file path of every external image, with no filter, so each image
            // counts toward its folder.
            Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    folderColumns, null, null, null);

            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        String path = c.getString(0);
                        // The separator is kept in the folder key: "/sdcard/DCIM/Camera/a.jpg"
                        // gives "/sdcard/DCIM/Camera/". Paths without '/' are skipped.
                        int separator = path.lastIndexOf('/');
                        if (separator != -1) {
                            separator++;
                            String folderPath = path.substring(0, separator);
                            // Linear search, so folders stay in the order of first appearance and
                            // a repeated folder only raises its count.
                            int index = folderPaths.indexOf(folderPath);
                            if (index == -1) {
                                folderPaths.add(folderPath);
                                folderCounts.add(1);
                            } else {
                                folderCounts.set(index, folderCounts.get(index) + 1);
                            }
                        }
                    } while (c.moveToNext());
                }

                c.close();
            }


            // The loop does not stop early, so the last folder whose path contains the DCIM
            // directory name wins; if none matches, selectedIndex keeps its value.
            for (int i = 0; i < folderPaths.size(); i++) {
                if (folderPaths.get(i).contains(Environment.DIRECTORY_DCIM)) {
                    selectedIndex = i;
                }
            }

            if (selectedIndex == -1) selectedIndex = 0;
        }

    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(LayoutIds.fragment_launch_image_projection, container, false);

        recyclerView = view.findViewById(ViewIds.image_grid);
        Spinner spinner = view.findViewById(ViewIds.folder_spinner);

        List<String> folderNames = new ArrayList<>();
        for (int i = 0; i < folderPaths.size(); i++) {
            // Drops the trailing slash and keeps the last segment, so "/sdcard/DCIM/Camera/" with
            // 12 images becomes "Camera(12)".
            String name = folderPaths.get(i).substring(0, folderPaths.get(i).length() - 1);
            name = name.substring(name.lastIndexOf("/") + 1);
            name += "(" + folderCounts.get(i) + ")";
            folderNames.add(name);
        }


        Context context = getActivity();
        if (context != null) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, folderNames);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    // Closing the old cursor makes getItemCount return 0, so the refresh empties
                    // the grid until the new load arrives.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // For an ArrayAdapter the item id equals the position, so it indexes
                    // folderPaths directly.
                    selectedIndex = (int) id;
                    // This is the only place the loader is started, so the grid stays empty until
                    // a selection is delivered.
                    LoaderManager.getInstance(LaunchImageProjectionFragment.this).restartLoader(0, null, LaunchImageProjectionFragment.this);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            spinner.setSelection(selectedIndex);

            // Six columns on large screens, four otherwise.
            if (ScreenUtils.isLargeScreen(context)) {
                if (recyclerView != null) {
                    recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 6));
                }
            } else {
                if (recyclerView != null) {
                    recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
                }

            }

            adapter = new ImageAdapter();
            if (recyclerView != null) {
                recyclerView.setAdapter(adapter);
            }

            if (recyclerView != null) {
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // Loading pauses while a fling settles and resumes for idle or dragging
                        // states.
                        if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                            ImageFetcher imageLoader = LaunchImageProjectionFragment.this.imageLoader;
                            if (imageLoader == null) return;
                            imageLoader.setPauseWork(true);
                        } else {
                            ImageFetcher imageLoader = LaunchImageProjectionFragment.this.imageLoader;
                            if (imageLoader == null) return;
                            imageLoader.setPauseWork(false);
                        }
                    }
                });
            }
        }

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (imageLoader != null) {
            imageLoader.closeCache();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases paused work, makes running tasks exit early, then flushes and clears the cache;
        // onResume resets only the exit flag.
        if (imageLoader != null) {
            imageLoader.setPauseWork(false);
        }
        if (imageLoader != null) {
            imageLoader.setExitTasksEarly(true);
        }
        if (imageLoader != null) {
            imageLoader.flushCache();
        }
        if (imageLoader != null) {
            imageLoader.clearCache();
        }

    }

    @Override
    public void onResume() {

        super.onResume();

        if (imageLoader != null) {
            imageLoader.setExitTasksEarly(false);
        }

    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
        // The loader's cursor becomes the data that the adapter reads rows from.
        cursor = arg1;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }


    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // Quotes in folder names are doubled so they stay inside the SQL literal
        String folderPath = folderPaths.get(selectedIndex).replace("'", "''");
        // LIKE keeps paths under the folder, and NOT LIKE drops paths in subfolders. For
        // "/sdcard/DCIM/", "/sdcard/DCIM/a.jpg" stays and "/sdcard/DCIM/Camera/b.jpg" is excluded.
        selection = MediaStore.Images.Media.DATA + " LIKE '" +
                folderPath + "%' AND " +
                MediaStore.Images.Media.DATA + " NOT LIKE '" +
                folderPath + "%/%'";
        // Rows come newest first by date taken; column 1 holds the _ID read in onBindViewHolder.
        CursorLoader cursorLoader = new CursorLoader(requireContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                QUERY_COLUMNS, selection, null, QUERY_COLUMNS[0] + " DESC");
        return cursorLoader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {

    }


    public final class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.PhotoViewHolder> implements View.OnClickListener {


        @NonNull
        @Override
        public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int pos) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.image_grid_item, parent, false);
            // One listener serves every cell; onClick finds the row from the clicked view.
            view.setOnClickListener(this);
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoViewHolder holder, int pos) {
            if (cursor != null) {
                // Positions the cursor on the bound row, and the image _ID from column 1 is then
                // passed as a Long load key.
                cursor.moveToPosition(pos);
            }
            if (imageLoader != null) {
                imageLoader.loadImage(1, cursor != null ? Long.valueOf(cursor.getLong(1)) : null, holder.getPhotoView());
            }
        }

        @Override
        public int getItemCount() {
            // A closed or absent cursor counts as an empty grid.
            return cursor == null ? 0 : cursor.isClosed() ? 0 : cursor.getCount();
        }

        @Override
        public void onClick(@NonNull View view) {
            Context context = getActivity();
            if (context != null) {
                RecyclerView recyclerView = getRecyclerView();
                // Adapter position of the tapped cell, sent to the detail screen as "extra_image".
                Integer imagePosition = recyclerView != null ? recyclerView.getChildAdapterPosition(view) : null;


                // Without a connection the user is asked to connect through MainActivity. With
                // one, a running projection shows a snackbar and stops here; otherwise the detail
                // screen opens.
                if (!ConnectionMaintainService.Companion.isConnected()) {
                    MainActivity activity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
                    if (activity != null) activity.promptConnection();
                } else {
                    if (ScreenProjectorService.Companion.isRunning()) {
                        sendToProjector(StringIds.screen_projection_running, 0);
                        return;
                    }

                    if (imageLoader != null) {
                        // Empties the thumbnail cache before leaving for the detail screen.
                        imageLoader.clearCache();
                    }
                    // On click we then display the image in a bigger view for the detail fragment
                    final Intent i = new Intent(getActivity(), ImageDetailActivity.class);
                    i.putExtra("extra_image", imagePosition);
                    i.putExtra("sqlsel", selection);

                    // The detail screen scales up from the bounds of the tapped cell.
                    context.startActivity(i, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(),
                            view.getHeight()).toBundle());
                }

            }


        }

        public final class PhotoViewHolder extends RecyclerView.ViewHolder {

            private final ImageView photoView;

            public PhotoViewHolder(@NonNull final View v) {
                super(v);
                View photo = v.findViewById(ViewIds.photo);
                photoView = (ImageView) photo;
            }


            public final ImageView getPhotoView() {
                return photoView;
            }

        }
    }

    /**
     * Null until onCreateView has run; onClick reads it to map a view to its position.
     */
    public final RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Order matters: index 0 sorts the query and index 1 is the _ID used as the load key.
     */
    private static final String QUERY_COLUMNS[] = {MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media._ID};

    public static final class Companion {
        private Companion() {
        }
    }
}
