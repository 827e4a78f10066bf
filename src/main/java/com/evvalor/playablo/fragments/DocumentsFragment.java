/*
 * Shows learning vault documents in a grid, four columns on tablets and three otherwise, and opens
 * a tapped document in an in-app browser tab. The host activity must implement
 * OnFragmentInteractionListener, or onAttach throws. On every onResume the list is refilled from
 * that listener's updateDocumentData into dataset, the same list object the adapter reads, and the
 * adapter is notified. When the list is empty, a text view reports either no connection or no
 * data, depending on network state. Word, PDF and PowerPoint links are wrapped in a viewer URL
 * before opening, with a plain ACTION_VIEW intent as the fallback.
 */
package com.evvalor.playablo.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evvalor.playablo.R;
import com.evvalor.playablo.customtab.CustomTabActivityHelper;
import com.evvalor.playablo.customtab.CustomTabsHelper;
import com.evvalor.playablo.data.LearningVault;
import com.cyterix.decider.base.utils.NetworkUtils;

import java.util.ArrayList;

/**
 * Document Fragment of Learning Vault
 */
public class DocumentsFragment extends Fragment {

    //region - Variables
    private static final String ARG_DOCUMENT_DATA = "documentData";
    /**
     * The host activity, captured in onCreateView and used by the adapter for image loading and
     * opening tabs.
     */
    private Context context;
    private DocumentAdapter mAdapter;
    private TextView tvEmptyView;

    /**
     * Shared by reference with the adapter, so it must be changed in place (clear and addAll)
     * rather than reassigned for the grid to see new data.
     */
    private ArrayList<LearningVault> dataset = new ArrayList<>();

    private OnFragmentInteractionListener mListener;

    private boolean isTablet;
    //endregion

    //region - Constructors
    public DocumentsFragment() {
    }

    // The list argument is not stored; data is pulled from the listener in onResume
    public static DocumentsFragment newInstance(ArrayList<LearningVault> myDataset) {
        DocumentsFragment fragment = new DocumentsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    //endregion

    //region - LifeCycle Methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_documents, container, false);
        context = getActivity();
        // Read from the base library's resources; true switches the grid to four columns.
        isTablet = getResources().getBoolean(com.cyterix.decider.base.R.bool.isTablet);

        //RecyclerView
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.document_recycler_view);
        // Item changes never resize the RecyclerView itself, so layout can skip re-measuring it.
        recyclerView.setHasFixedSize(true);

        tvEmptyView = (TextView) view.findViewById(R.id.empty_view);

        //Layout Manager
        GridLayoutManager layoutManager = new GridLayoutManager(context, isTablet ? 4 : 3);
        recyclerView.setLayoutManager(layoutManager);

        //adapter
        mAdapter = new DocumentAdapter(dataset);
        recyclerView.setAdapter(mAdapter);

        // On a first creation dataset is still empty, because it is only filled in onResume, so
        // the empty view starts visible and onResume hides it if data arrives; a view recreated
        // after a resume already has data.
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

        // Failing here makes sure mListener is set for onResume while the fragment is attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView in the lifecycle, so tvEmptyView and mAdapter already exist. The
        // listener's result must be non-null, since addAll throws on null.
        if (mListener != null) {
            dataset.clear();
            dataset.addAll(mListener.updateDocumentData());

            if (dataset.isEmpty()) {
                tvEmptyView.setVisibility(View.VISIBLE);
                if (!NetworkUtils.isConnected(context)) {
                    tvEmptyView.setText("No internet connection");
                } else {
                    tvEmptyView.setText("No data available");
                }
                // Notified in both branches so that a list which became empty also clears the
                // grid.
                mAdapter.notifyDataSetChanged();
            } else {
                tvEmptyView.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    //endregion

    //region - Interfaces
    public interface OnFragmentInteractionListener {
        /**
         * Supplies the current document list; called on each onResume, and its items are copied
         * into the fragment's own list.
         */
        ArrayList<LearningVault> updateDocumentData();
    }
    //endregion

    //region - Adapter
    public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.MyViewHolder> {

        // Provide a suitable constructor (depends on the kind of dataset)
        public DocumentAdapter(ArrayList<LearningVault> myDataset) {
            // Keeps the fragment's dataset reference, not a copy, so the changes made in onResume
            // show after notifyDataSetChanged.
            mDataset = myDataset;
        }

        private ArrayList<LearningVault> mDataset;

        // Create new views (invoked by the layout manager)
        @Override
        public DocumentAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.document_learning_vault_adapter, parent, false);
            MyViewHolder vh = new MyViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            LearningVault learningVault = mDataset.get(position);
            String name = learningVault.getName();
            holder.tvDocumentName.setText(name);

            // The doc icon is the default, so any type not matched below, including Documents_Ppt,
            // shows it; matching ignores case, so "documents_pdf" gets the PDF icon.
            int documentDrawable = R.drawable.lv_doc;
            if (learningVault.getType().equalsIgnoreCase("Documents_Word")) {
                documentDrawable = R.drawable.lv_doc;
            } else if (learningVault.getType().equalsIgnoreCase("Documents_Images")) {
                documentDrawable = R.drawable.lv_jpg;
            } else if (learningVault.getType().equalsIgnoreCase("Documents_Pdf")) {
                documentDrawable = R.drawable.lv_pdf;
            }
            // Glide loads the drawable resource id into the holder's image view.
            Glide.with(context)
                    .load(documentDrawable)
                    .into(holder.ivDocument);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            //region - Variables
            public ImageView ivDocument;
            public TextView tvDocumentName;
            //endregion

            //region - Constructors
            public MyViewHolder(View v) {
                super(v);
                ivDocument = (ImageView) v.findViewById(R.id.ivDocument);
                tvDocumentName = (TextView) v.findViewById(R.id.tvDocumentName);
                v.setOnClickListener(this);
            }
            //endregion

            //region - OnClick
            @Override
            public void onClick(View v) {
                // Disabling the item for 1000 ms stops a quick double tap from opening two tabs;
                // the Handler posts the re-enable on the looper of the thread handling the click.
                v.setEnabled(false);
                new Handler().postDelayed(() -> v.setEnabled(true), 1000);
                // NO_POSITION means the holder is no longer tied to a data position, for example
                // after removal, so the click is ignored.
                int adapterPosition = getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    LearningVault learningVault = mDataset.get(adapterPosition);
                    String url = learningVault.getUrl();
                    String type = learningVault.getType();
                    // Office and PDF documents are shown through the Google Docs viewer
                    if (type.equalsIgnoreCase("Documents_Word") ||
                            type.equalsIgnoreCase("Documents_Pdf") ||
                            type.equalsIgnoreCase("Documents_Ppt")) {
                        String frameStart = "https://docs.google.com/gview?embedded=true&url=";
                        // Surrounding spaces are trimmed and the rest is appended as is, so "
                        // docs/a.pdf " becomes the viewer prefix followed by docs/a.pdf.
                        String trimmedUrl = url.trim();
                        url = frameStart + trimmedUrl;
                    }
                    //Adding In-App Browser
                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                            .setToolbarColor(getResources().getColor(R.color.theme_light))
                            .setShowTitle(true)
                            .enableUrlBarHiding()
                            .build();
                    // The built intent, with the themed toolbar, the visible title and the URL bar
                    // that hides on scroll, gets the helper's keep-alive extra before it is
                    // launched.
                    CustomTabsHelper.addKeepAliveExtra(context, customTabsIntent.intent);
                    // The fallback passed here, when the helper invokes it, starts an ordinary
                    // ACTION_VIEW intent for the same uri.
                    CustomTabActivityHelper.openCustomTab(getActivity(), customTabsIntent, Uri.parse(url), new CustomTabActivityHelper.CustomTabFallback() {
                        @Override
                        public void openUri(Activity activity, Uri uri) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        }
                    });
                }
            }
            //endregion
        }
    }
    //endregion
}
