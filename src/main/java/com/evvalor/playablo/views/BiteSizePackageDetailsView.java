/*
 * Shows the title of one membership package option, chosen by its length in months. setDisplay
 * maps 1, 3, 6 and 12 to labels such as "3 Months" or "1 Year" and calls the matching price getter
 * on the details object.
 */
package com.evvalor.playablo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.BiteSizeMembershipDetails;

public class BiteSizePackageDetailsView extends RelativeLayout {

    private TextView tvTitle;

    public BiteSizePackageDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.micro_view_package_details, this);
        tvTitle = (TextView) findViewById(R.id.mtvTitle);
    }

    public void setDisplay(BiteSizeMembershipDetails membershipDetails, int month) {
        // Null details leave the view unchanged.
        if(membershipDetails==null)return;
        try {
            // Any other month value matches no case, so the title keeps whatever text it held
            // before.
            switch (month) {
                case 1:
                    tvTitle.setText("1 Month");
                    membershipDetails.getM1Price();

                    break;
                case 3:
                    tvTitle.setText("3 Months");
                    membershipDetails.getM3Price();

                    break;
                case 6:
                    tvTitle.setText("6 Months");
                    membershipDetails.getM6Price();

                    break;
                case 12:
                    tvTitle.setText("1 Year");
                    membershipDetails.getM12Price();

                    break;
            }
        } catch (Exception e) {

        }

    }
}
