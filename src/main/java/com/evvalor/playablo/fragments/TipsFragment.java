/*
 * Shows one tip as HTML in a WebView, or an empty-state text when the tip is empty. The tip goes
 * from newInstance into the fragment's arguments bundle, which lets it survive the fragment being
 * recreated. onCreate copies it into mTip, and onCreateView reads mTip to choose which view to
 * show.
 */
package com.evvalor.playablo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvalor.playablo.R;

public class TipsFragment extends Fragment {

  // the fragment initialization parameters, e.g. TIP
  private static final String ARG_TIP = "tip";

  private String mTip;

  public TipsFragment() {
    // Required empty public constructor
  }

  public static TipsFragment newInstance(final String tip) {
    TipsFragment fragment = new TipsFragment();
    Bundle args = new Bundle();
    args.putString(ARG_TIP, tip);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      mTip = getArguments().getString(ARG_TIP);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_tips, container, false);
    WebView tipsWebView = view.findViewById(R.id.tips);
    TextView tvEmptyView = view.findViewById(R.id.tv_empty_view);

    // Relies on mTip having been read from the arguments in onCreate; an empty string switches to
    // the empty-state view instead.
    if (!mTip.isEmpty()) {
      // Load tips data
      tipsWebView.loadDataWithBaseURL(null, mTip, "text/html", "UTF-8", null);
      // Consuming every long click and disabling long-click and haptics stops the WebView's own
      // press-and-hold handling, such as text selection.
      tipsWebView.setOnLongClickListener(v -> true);
      tipsWebView.setLongClickable(false);
      tipsWebView.setHapticFeedbackEnabled(false);
    } else {
      tipsWebView.setVisibility(View.GONE);
      tvEmptyView.setVisibility(View.VISIBLE);
    }

    return view;
  }

}
