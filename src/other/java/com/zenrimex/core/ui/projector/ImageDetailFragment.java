/*
 * A fragment that shows one image at full size, with its data string and an int id taken from its
 * arguments Bundle. onCreate reads the data string, and onCreateView inflates the layout and keeps
 * the image view. onActivityCreated then borrows the image fetcher of a hosting
 * ImageDetailActivity and starts the load into that view, so it depends on onCreateView having run
 * first. onDestroyView cancels any pending work on the view and drops its drawable.
 */
package com.zenrimex.core.ui.projector;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenrimex.bitmaputil.ImageFetcher;
import com.zenrimex.bitmaputil.ImageWorker;
import com.zenrimex.ui.ImageViewEx;

import res.LayoutIds;
import res.ViewIds;

public final class ImageDetailFragment extends Fragment {
    public static final Companion Companion = new Companion();

    private String imageData;
    private ImageViewEx imageView;
    private ImageFetcher bitmapController;

    public ImageDetailFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays null when the fragment has no arguments; the null is still passed to loadImage
        // later.
        imageData = getArguments() != null ? getArguments().getString("extra_image_data") : null;

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View       v          = inflater.inflate(LayoutIds.fragment_image_detail, container, false);

        // The root view takes the id given to newInstance, or 0 when there are no arguments.
        v.setId(getArguments() != null ? getArguments().getInt("extra_image_id") : 0);
        ImageViewEx imageView = v.findViewById(ViewIds.image_detail_view);
        this.imageView = imageView;

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        final ImageViewEx imageView = this.imageView;
        if (imageView != null) {
            // Cancels any load still queued for this view so it does not finish into a view that
            // is being torn down.
            ImageWorker.cancelWork(imageView);

            imageView.setImageDrawable(null);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reuse the image fetcher of the hosting ImageDetailActivity
        if (ImageDetailActivity.class.isInstance(getActivity())) {
            // If the host is not an ImageDetailActivity, the field keeps its earlier value, which
            // is null on first creation, and nothing is loaded.
            this.bitmapController = getActivity() instanceof ImageDetailActivity ?((ImageDetailActivity) getActivity()).getImageCache() : null;

        }
        ImageFetcher bitmapController = this.bitmapController;

        if (bitmapController != null) {
            bitmapController.loadImage(0, imageData, imageView);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Packs both values under the keys that onCreate and onCreateView read back.
         */
        public final ImageDetailFragment newInstance(String imageData, int id) {
            final ImageDetailFragment f = new ImageDetailFragment();
            final Bundle args = new Bundle();
            args.putString("extra_image_data", imageData);
            args.putInt("extra_image_id", id);
            f.setArguments(args);
            return f;
        }
    }
}
