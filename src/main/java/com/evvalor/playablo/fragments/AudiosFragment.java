package com.evvalor.playablo.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalor.playablo.R;
import com.evvalor.playablo.activities.StreamAudioActivity;
import com.evvalor.playablo.data.LearningVault;
import com.cyterix.decider.base.utils.NetworkUtils;

import java.util.ArrayList;

/**
 * Audio Fragment of Learning Vault
 */
public class AudiosFragment extends Fragment {

    //region - Variables
    private static final String ARG_AUDIO_DATA = "audioData";
    private Context context;
    private AudioAdapter mAdapter;
    private TextView tvEmptyView;

    private ArrayList<LearningVault> dataset = new ArrayList<>();

    private OnFragmentInteractionListener mListener;

    private boolean isTablet;
    //endregion

    //region - Constructors
    public AudiosFragment() {
    }

    // The list argument is not stored; data is pulled from the listener in onResume
    public static AudiosFragment newInstance(ArrayList<LearningVault> myDataset) {
        AudiosFragment fragment = new AudiosFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    //endregion

    //region - LifeCycle Methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audios, container, false);
        context = getActivity();
        isTablet = getResources().getBoolean(com.cyterix.decider.base.R.bool.isTablet);

        //RecyclerView
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.video_recycler_view);
        recyclerView.setHasFixedSize(true);

        tvEmptyView = (TextView) view.findViewById(R.id.empty_view);

        //Layout Manager
        GridLayoutManager layoutManager = new GridLayoutManager(context, isTablet ? 4 : 3);
        recyclerView.setLayoutManager(layoutManager);

        //adapter
        mAdapter = new AudioAdapter(dataset);
        recyclerView.setAdapter(mAdapter);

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
        if (mListener != null) {
            dataset.clear();
            dataset.addAll(mListener.updateAudioData());

            if (dataset.isEmpty()) {
                tvEmptyView.setVisibility(View.VISIBLE);
                if (!NetworkUtils.isConnected(context)) {
                    tvEmptyView.setText("No internet connection");
                } else {
                    tvEmptyView.setText("No data available");
                }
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
        ArrayList<LearningVault> updateAudioData();
    }
    //endregion

    //region - Adapter
    public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.MyViewHolder> {

        // Provide a suitable constructor (depends on the kind of dataset)
        public AudioAdapter(ArrayList<LearningVault> myDataset) {
            mDataset = myDataset;
        }

        private ArrayList<LearningVault> mDataset;

        // Create new views (invoked by the layout manager)
        @Override
        public AudioAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                            int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.audio_learning_vault_adapter, parent, false);
            MyViewHolder vh = new MyViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            String name = mDataset.get(position).getName();
            holder.tvAudioName.setText(name);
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
            public TextView tvAudioName;
            //endregion

            //region - Constructors
            public MyViewHolder(View v) {
                super(v);
                tvAudioName = (TextView) v.findViewById(R.id.tvAudioName);
                v.setOnClickListener(this);
            }
            //endregion

            //region - Override Methods
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                new Handler().postDelayed(() -> v.setEnabled(true), 1000);
                int adapterPosition = getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    LearningVault learningVault = mDataset.get(adapterPosition);
                    String url = learningVault.getUrl();
                    Intent intent = new Intent(context, StreamAudioActivity.class);
                    intent.putExtra("TITLE", learningVault.getName());
                    intent.putExtra("URL", url);
                    startActivity(intent);
                }
            }
            //endregion
        }
    }
    //endregion
}
