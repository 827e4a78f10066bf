/*
 * Hosts FragmentParentReportPopUp in the activity's fragment container. It passes the skill data
 * list along with the selected index, subject name and section name from the launching intent. The
 * list is handed over through the static arrSelectedData rather than the intent, so a caller must
 * assign it before starting this activity.
 */
package com.evvalor.playablo.activities;

import android.os.Bundle;

import com.evvalor.playablo.R;
import com.evvalor.playablo.data.SubjectReportSkillData;
import com.evvalor.playablo.fragments.FragmentParentReportPopUp;
import com.cyterix.decider.base.BaseActivity;

import java.util.ArrayList;

public class ActivityParentReportPopUp extends BaseActivity {
    public static final String EXTRA_SUBJECT_NAME = "item.subject.name";
    public static final String EXTRA_SECTION_NAME = "item.section.name";
    public static final String EXTRA_SELECT_INDEX = "item.index";
    /**
     * Static hand-off from the caller; read once in bindFragment and not cleared here.
     */
    public static ArrayList<SubjectReportSkillData> arrSelectedData;
    private FragmentParentReportPopUp popupFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_subject_reports_popup);
        bindFragment();
    }

    private void bindFragment() {
        // The index defaults to 0 when the extra is missing; absent subject or section names
        // arrive as null.
        int selectIndex = getIntent().getIntExtra(EXTRA_SELECT_INDEX, 0);
        String subjectName = getIntent().getStringExtra(EXTRA_SUBJECT_NAME);
        String sectionName = getIntent().getStringExtra(EXTRA_SECTION_NAME);
        popupFragment = new FragmentParentReportPopUp(arrSelectedData, selectIndex, subjectName, sectionName);
        // replace removes any fragment already in the container before adding this one.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, popupFragment).commit();
    }

}
