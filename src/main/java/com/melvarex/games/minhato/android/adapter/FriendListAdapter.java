/*
 * Fills a list of users with one row each, showing the user's text and a profile icon. getView
 * renders rows through ArrayAdapter and, for users whose image URL is not yet in
 * AppState.imageCache, passes the row's ImageView to loadImage. A pool of worker threads downloads
 * and decodes the bitmap, and an ImageLoadHandler posts it back to the thread that built the row.
 * There it is cached, and shown only if the view still carries the same user id. refresh clears
 * the list and refills it from the repository field.
 */
package com.melvarex.games.minhato.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.games.minhato.R;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.data.api.GameRepository;
import com.melvarex.games.minhato.data.model.User;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FriendListAdapter extends ArrayAdapter<User> {

    /**
     * Shared by every row of this adapter; at most five downloads run at once and further ones
     * wait in the pool's queue.
     */
    private final ThreadPoolExecutor executor;
    private final Context context;
    private GameRepository repository = null;

    public FriendListAdapter(Context context, List<User> data) {
        // Passing android.R.id.text1 lets ArrayAdapter fill that TextView of friend_item with each
        // User's toString text.
        super(context, R.layout.friend_item, android.R.id.text1, data);
        this.context = context;
        this.executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(5);
        // Idle threads end, so the pools of adapters made for each screen do not pile up.
        this.executor.setKeepAliveTime(60, TimeUnit.SECONDS);
        this.executor.allowCoreThreadTimeOut(true);
    }

    // Helper method to load images dynamically
    private void loadImage(final int userId, final ImageView imageView, final String imageUrl) {

        // The handler is built here, on the calling thread, so handleMessage later runs on that
        // thread rather than on the worker.
        final Handler handler = new ImageLoadHandler(userId, imageView);
        // This id replaces the position tag set in getView; the handler drops the bitmap if the
        // view's tag no longer equals it, as when the row was reused for another user.
        imageView.setTag(userId);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream is = new URL(imageUrl).openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();

                    Bundle bundle = new Bundle();
                    bundle.putString("url", imageUrl);
                    bundle.putParcelable("image", bitmap);

                    Message message = new Message();
                    message.setData(bundle);
                    handler.sendMessage(message);
                } catch (Exception e) {
                    // A failed download or decode only prints the trace; the view keeps the
                    // placeholder and nothing is cached.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Appends every repository user and reports whether the adapter then holds any rows; with no
     * repository nothing is added.
     */
    private boolean reloadFromRepository() {
        if (this.repository != null) {
            for (User user : this.repository.getUsers()) {
                this.add(user);
            }
        }
        return this.getCount() > 0;
    }

    public void refresh() {

        if (this.repository != null && this.getCount() > 0) {
            this.clear();
            this.notifyDataSetChanged();
        }

        if (reloadFromRepository()) {
            this.notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get default view
        convertView = super.getView(position, convertView, parent);
        ImageView imageView = convertView.findViewById(R.id.friend_icon);

        // Show the placeholder icon until the real one is known
        imageView.setImageDrawable(android.support.v4.content.res.ResourcesCompat.getDrawable(
                imageView.getResources(), R.drawable.generic_profile, null));
        imageView.setTag(position);

        User user = this.getItem(position);

        if (user.getImageUrl() != null && user.getImageUrl().length() > 0) {
            // Cache hits are shown at once; misses start a download for this view.
            if (!AppState.imageCache.contains(user.getImageUrl())) {
                loadImage(user.getId(), imageView, user.getImageUrl());
            } else {
                imageView.setImageBitmap(AppState.imageCache.get(user.getImageUrl()));
            }
        } else {
            imageView.setImageDrawable(android.support.v4.content.res.ResourcesCompat.getDrawable(
                    this.context.getResources(), R.drawable.generic_profile, null));
        }

        TextView details = convertView.findViewById(R.id.friend_details);
        details.setText(user.getDetails());

        return convertView;
    }
}
