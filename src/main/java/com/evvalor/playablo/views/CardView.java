/*
 * A card showing a text label with an icon loaded from a URL; displayDetail sets both.
 */
package com.evvalor.playablo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evvalor.playablo.R;

public class CardView extends RelativeLayout {

    private ImageView ivIcon;
    private TextView tvName;

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_card, this);
        ivIcon = (ImageView) findViewById(R.id.ivIcon);
        tvName = (TextView) findViewById(R.id.tvName);
    }

    public void displayDetail(String label, String iconUrl) {
        setLabel(label);
        setIcon(iconUrl);
    }

    public void setLabel(String label) {
        tvName.setText(label);
    }

    public void setIcon(String iconUrl) {
        // Glide fetches and decodes the image asynchronously and sets it on ivIcon when it is
        // ready, tied to this view's context.
        Glide.with(getContext()).load(iconUrl).into(ivIcon);
    }
}
