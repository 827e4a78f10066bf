/*
 * Feeds a list of video rows from a JSON array, each row showing the entry's VideoName and a
 * thumbnail loaded with Glide from the id that getVideoId pulls out of VideoUrl. Missing or
 * non-object entries read as empty names and no id.
 */
package com.evvalor.playablo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evvalor.playablo.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The YouTube videos of a skill: a thumbnail and the video's name per row.
 */
public class AdapterSkillVideo extends BaseAdapter {

    private Context mContext;
    private JSONArray videos;

    public AdapterSkillVideo(Context context, JSONArray videos) {
        this.mContext = context;
        this.videos = videos;
    }

    @Override
    public int getCount() {
        return videos.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject returns null for non-object entries rather than throwing.
        return videos.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The YouTube id in the item's VideoUrl (the last path part of ".../embed/ID?..."), or "" if it has none.
     */
    public String getVideoId(int position) {
        JSONObject item = videos.optJSONObject(position);
        // The id is the text after the last slash, cut before any query; e.g. .../embed/X1?rel=0
        // gives X1. A URL without a slash is taken whole, and a missing entry or URL gives an
        // empty id.
        String url = item == null ? "" : item.optString("VideoUrl", "").trim();
        String id = url.substring(url.lastIndexOf("/") + 1);
        if (id.contains("?")) {
            id = id.substring(0, id.indexOf("?"));
        }
        return id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.skill_video_item, parent, false);
        }
        TextView tvVideoName = view.findViewById(R.id.tvVideoName);
        ImageView ivVideo = view.findViewById(R.id.ivVideo);
        JSONObject item = videos.optJSONObject(position);
        tvVideoName.setText(item == null ? "" : item.optString("VideoName", ""));
        String videoId = getVideoId(position);
        // No thumbnail request is made without an id.
        if (!videoId.isEmpty()) {
            Glide.with(mContext).load("https://img.youtube.com/vi/" + videoId + "/0.jpg").into(ivVideo);
        }
        return view;
    }
}
