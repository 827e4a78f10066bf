/*
 * Shows one of two report fragments for the current child in R.id.fragmentContainer, and a two-tab
 * indicator switches between them. onCreate selects tab 0 and binds the progress fragment. The tab
 * listener then calls bindProgressReport for position 0 and bindSubjectReport for position 1. Both
 * bind methods return without touching the container when CommonData has no detail for the child
 * id from storageManager. Each fragment is kept in a field, so switching tabs back and forth
 * reuses the same two instances.
 */
package com.evvalor.playablo.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.fragments.AssessmentProgressFragment;
import com.evvalor.playablo.fragments.FragmentParentSubjectReport;
import com.evvalor.playablo.views.ParentIndicatorTabViews;
import com.cyterix.decider.base.BaseActivity;

public class ReportActivity extends BaseActivity
{
    private AssessmentProgressFragment fragmentProgressReport;
    private FragmentParentSubjectReport fragmentSubectReport;
    
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        ParentIndicatorTabViews parentIndicatorTabs = (ParentIndicatorTabViews)findViewById(R.id.parentIndicatorTabs);
        // Highlights the first tab so the indicator matches the progress report that onCreate
        // binds next.
        parentIndicatorTabs.setSelectedButton(0);
        parentIndicatorTabs.setTabListener(tabListener);
        bindProgressReport();
    }
    
    private void bindSubjectReport()
    {
        if(CommonData.getChildDetail(mContext,storageManager.getCurrentChildId())==null){
            return;
        }
        // Created on first use only; replace removes whichever fragment is showing, and this
        // instance is added again on later taps of tab 1.
        if (fragmentSubectReport == null) {
            fragmentSubectReport = new FragmentParentSubjectReport();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContainer, fragmentSubectReport);
        transaction.commit();    }
    
    private void bindProgressReport()
    {
        if(CommonData.getChildDetail(mContext,storageManager.getCurrentChildId())==null){
            return;
        }
        if (fragmentProgressReport == null) {
            fragmentProgressReport = new AssessmentProgressFragment();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContainer, fragmentProgressReport);
        // Unlike the commit in bindSubjectReport, commitAllowingStateLoss does not throw if the
        // activity state was already saved; the change may then be lost on restore.
        transaction.commitAllowingStateLoss();
    }
    
    
    private ParentIndicatorTabViews.QuizTypeTabListener tabListener = new ParentIndicatorTabViews.QuizTypeTabListener()
    {
        @Override public void onTabClicked(int position)
        {
            // Positions other than 0 and 1 change nothing.
            if (position == 0) {
                bindProgressReport();
            } else if (position == 1) {
                if(CommonData.getChildDetail(mContext,storageManager.getCurrentChildId())==null){
                    return;
                }
                bindSubjectReport();
            }
        }
    };
    
    
}
