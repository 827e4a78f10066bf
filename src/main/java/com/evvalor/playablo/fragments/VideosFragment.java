/*
 * Shows learning videos in a two-column grid and opens the one the user taps. The host activity
 * must implement OnFragmentInteractionListener, which onAttach enforces. onResume pulls a fresh
 * list from the host into dataset, and updateVideoFragmentData can also replace it from outside.
 * The adapter holds the same list object, so each refill is followed by notifyDataSetChanged and
 * an empty-state message that depends on connectivity. A tap sends S3-hosted URLs to
 * StreamVideoActivity and treats other URLs as YouTube embed links, opened in a native player or a
 * web fallback.
 */
package com.evvalor.playablo.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.R;
import com.evvalor.playablo.activities.StreamVideoActivity;
import com.evvalor.playablo.activities.YoutubeWebActivity;
import com.evvalor.playablo.data.LearningVault;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.cyterix.decider.base.utils.DisplayUtils;
import com.cyterix.decider.base.utils.NetworkUtils;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link
 * OnFragmentInteractionListener} interface.
 */
public class VideosFragment extends Fragment {
  private static final String ARG_VIDEO_DATA = "videoData";
  private OnFragmentInteractionListener mListener;

  /**
   * A single list instance shared with the adapter; it is only cleared and refilled in place, so
   * the adapter always sees the current contents.
   */
  private ArrayList<LearningVault> dataset = new ArrayList<>();
  /**
   * Set from getActivity() in onCreateView; the adapter, Glide and the connectivity checks all use
   * it, so they depend on the view having been created.
   */
  private Context context;

  private VideoAdapter mAdapter;
  private TextView tvEmptyView;

  private RecyclerView recyclerView;

  /**
   * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g.
   * upon screen orientation changes).
   */
  public VideosFragment() {
  }

  @SuppressWarnings("unused")
  public static VideosFragment newInstance(final ArrayList<LearningVault> videoList) {
    // The arguments bundle stays empty; videos reach the fragment later through onResume or
    // updateVideoFragmentData.
    VideosFragment fragment = new VideosFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_videos, container, false);
    context = getActivity();
    recyclerView = view.findViewById(R.id.video_recycler_view);
    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView.setHasFixedSize(true);

    tvEmptyView = view.findViewById(R.id.empty_view);

    // use a grid layout manager with two columns
    GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
    recyclerView.setLayoutManager(gridLayoutManager);

    mAdapter = new VideoAdapter(dataset);
    recyclerView.setAdapter(mAdapter);

    // The empty-state text tells the user why the grid is blank: no connection versus no data
    // returned.
    if (dataset.isEmpty()) {
      tvEmptyView.setVisibility(View.VISIBLE);
      if (!NetworkUtils.isConnected(context)) {
        tvEmptyView.setText("No internet connection");
      } else {
        tvEmptyView.setText("No data available");
      }
    } else {
      tvEmptyView.setVisibility(View.GONE);
    }

    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Throwing here guarantees that mListener is non-null from onAttach until onDetach clears it.
    if (context instanceof OnFragmentInteractionListener) {
      mListener = (OnFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(
          context.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // mListener is null only after onDetach; the refresh is then skipped, and the early return
    // keeps the stale views untouched.
    if (mListener != null) {
      dataset.clear();
      dataset.addAll(mListener.updateVideoData());
    } else {
      return;
    }
    if (dataset.isEmpty()) {
      mAdapter.notifyDataSetChanged();
      tvEmptyView.setVisibility(View.VISIBLE);
      if (!NetworkUtils.isConnected(context)) {
        tvEmptyView.setText("No internet connection");
      } else {
        tvEmptyView.setText("No data available");
      }
    } else {
      tvEmptyView.setVisibility(View.GONE);
      mAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Dropping the reference keeps the fragment from holding on to an activity it no longer
    // belongs to.
    mListener = null;
  }

  /**
   * This interface must be implemented by activities that contain this fragment to allow an
   * interaction in this fragment to be communicated to the activity and potentially other fragments
   * contained in that activity.
   * <p/>
   * See the Android Training lesson <a href= "http://developer.android
   * .com/training/basics/fragments/communicating.html" >Communicating with Other Fragments</a> for
   * more information.
   */
  public interface OnFragmentInteractionListener {
    ArrayList<LearningVault> updateVideoData();
  }

  /**
   * If called before onCreateView, mAdapter is still null, so only the list is stored and the
   * adapter built later from it shows the data. A following onResume still replaces it with the
   * listener's list.
   */
  public void updateVideoFragmentData(final ArrayList<LearningVault> videoList) {
    dataset.clear();
    dataset.addAll(videoList);
    if (mAdapter == null) {
      return;
    }

    if (dataset.isEmpty()) {
      mAdapter.notifyDataSetChanged();
      tvEmptyView.setVisibility(View.VISIBLE);
      if (!NetworkUtils.isConnected(context)) {
        tvEmptyView.setText("No internet connection");
      } else {
        tvEmptyView.setText("No data available");
      }
    } else {
      tvEmptyView.setVisibility(View.GONE);
      mAdapter.notifyDataSetChanged();
    }
  }

  /**
   * An inner class, so it can use the fragment's context and startActivity directly.
   */
  public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.MyViewHolder> {
    private ArrayList<LearningVault> mDataset;

    public VideoAdapter(ArrayList<LearningVault> myDataset) {
      mDataset = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public VideoAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
      // create a new view
      View v;
      v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.video_learning_vault_adapter, parent, false);
      VideoAdapter.MyViewHolder vh = new MyViewHolder(v);
      return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final VideoAdapter.MyViewHolder holder, final int position) {
      final LearningVault learningVault = mDataset.get(position);
      final String videoURL = learningVault.getUrl();
      // S3-hosted files have no thumbnail address to derive, so a fixed drawable is shown instead.
      if (videoURL.contains("s3-ap-southeast-1.amazonaws.com")) {
        final Drawable drawable =
            ContextCompat.getDrawable(context, R.drawable.video_background_drawable);
        holder.ivVideo.setImageDrawable(drawable);
      } else {
        // The ID is the text after the last "/embed/" (7 characters). For example,
        // .../embed/abc123?rel=0 gives abc123?rel=0, and cutting at the last ? leaves abc123.
        // Without "/embed/", lastIndexOf gives -1, so the ID starts at index 6 of the URL.
        String videoIDStr = videoURL.substring(videoURL.lastIndexOf("/embed/") + 7);
        if (videoIDStr.contains("?")) {
          videoIDStr = videoIDStr.substring(0, videoIDStr.lastIndexOf("?"));
        }
        // The thumbnail address is built from the video ID, and Glide loads it asynchronously into
        // the reused image view.
        final String videoThumbnailUrl = "https://img.youtube.com/vi/" + videoIDStr + "/0.jpg";
        Glide.with(context)
            .load(videoThumbnailUrl)
            .into(holder.ivVideo);
      }

      holder.tvVideoName.setText(learningVault.getName());
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
      return mDataset.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

      public TextView tvVideoName;
      public ImageView ivVideo;

      public MyViewHolder(View v) {
        super(v);
        tvVideoName = v.findViewById(R.id.tvVideoName);
        ivVideo = v.findViewById(R.id.ivVideo);
        v.setOnClickListener(this);
      }

      @Override
      public void onClick(View view) {
        // Disabling the item for one second ignores quick repeat taps, so one tap cannot open the
        // video twice.
        view.setEnabled(false);
        new Handler().postDelayed(() -> view.setEnabled(true), 1000);
        // NO_POSITION is returned while the item is being removed or rebound; such taps are
        // ignored.
        int position = getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
          final LearningVault item = mDataset.get(position);
          final String videoUrlStr = item.getUrl();

          if (videoUrlStr.contains("s3-ap-southeast-1.amazonaws.com")) {
            Intent streamVideoIntent = new Intent(context, StreamVideoActivity.class);
            streamVideoIntent.putExtra("TITLE", item.getName());
            streamVideoIntent.putExtra("URL", videoUrlStr);
            startActivity(streamVideoIntent);
          } else {
            String videoIDStr = videoUrlStr.substring(videoUrlStr.lastIndexOf("/embed/") + 7);
            if (videoIDStr.contains("?")) {
              videoIDStr = videoIDStr.substring(0, videoIDStr.lastIndexOf("?"));
            }
            // The native player is used only when the YouTube API service reports SUCCESS;
            // otherwise the full embed URL goes to a web activity.
            if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context)
                .equals(YouTubeInitializationResult.SUCCESS)) {
              ActivityInvoker.launchVideoActivity(context, videoIDStr);
            } else {
              // An empty URL shows a toast instead of opening an activity with nothing to play.
              if (!TextUtils.isEmpty(videoUrlStr)) {
                Intent intent = new Intent(context, YoutubeWebActivity.class);
                intent.putExtra("youtube.url", videoUrlStr);
                context.startActivity(intent);
              } else {
                DisplayUtils.showToast(context, "Video Not Found");
              }
            }
          }
        }
      }
    }
  }
}
