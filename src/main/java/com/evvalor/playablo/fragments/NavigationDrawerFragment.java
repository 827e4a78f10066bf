/*
 * Renders a navigation drawer that shows the current child, a horizontal list of the family's
 * other children to switch to, and entries for account, membership, calendar, timetable, rating,
 * sharing, refresh and logout. The host activity must implement NavigationDrawerCallbacks, which
 * onAttach enforces, and must call setUp after the view exists, because setUp fills the inflated
 * views. Refresh runs a chain: GetProfile fetches the parent profile, then one GetCitySchoolID
 * task per child profile resolves city and school ids and hands a work request to addToRequests.
 * When every profile has delivered its request, the requests are chained and enqueued, and once
 * all tagged work succeeds DoDummySignIn signs in again to reload the stored child details. Logout
 * posts to the server and, on success, clears the session and returns to the login screen.
 */
package com.evvalor.playablo.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evvalor.playablo.ActivityInvoker;
import com.evvalor.playablo.ApiCall;
import com.evvalor.playablo.R;
import com.evvalor.playablo.adapter.ChildSelectionAdapter;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.evvalor.playablo.data.EnumGender;
import com.evvalor.playablo.workmanager.AddClassKlapChild;
import com.evvalor.playablo.workmanager.UpdateClassKlapChild;
import com.cyterix.decider.base.Const;
import com.cyterix.decider.base.config.StorageManager;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.NetworkUtils;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationDrawerFragment extends Fragment {
    /**
     * Tag attached to every add and update request built in GetCitySchoolID; addToRequests
     * observes work carrying this tag to decide when the whole sync has finished. The requests in
     * deleteRequests do not carry it, so they are not counted.
     */
    @NonNull
    private String TAG_WORK = "work.requests";
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Preference key read in onCreate; when it was never written, mUserLearnedDrawer defaults to
     * false.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private ImageView childImage;
    private TextView childName;
    private TextView mobileNumber;
    private View mFragmentContainerView;
    private View mDrawerListView;
    private boolean mUserLearnedDrawer;
    private boolean mFromSavedInstanceState;
    private int mCurrentSelectedPosition = 0;
    private StorageManager storageManager;
    /**
     * Current child, looked up in displayChildrenDetails. The calendar and timetable listeners
     * read it, and GetCitySchoolID takes the family id for a new child from it, so setUp has to
     * run before any of them.
     */
    ChildDetail childDetail;
    private Button refreshDetails;
    private List<String> childIDs = new ArrayList<>();
    private List<EnumGender> childGender = new ArrayList<>();
    private List<String> mName = new ArrayList<>();
    /**
     * Number of child profiles in the last accepted profile response. addToRequests enqueues only
     * when arrRequests reaches this count. It is reset to 0 when the view is created and after
     * DoDummySignIn finishes.
     */
    private int totalProfile = 0;
    @NonNull
    private ArrayList<OneTimeWorkRequest> arrRequests = new ArrayList<>();
    @NonNull
    private ArrayList<OneTimeWorkRequest> deleteRequests = new ArrayList<>();
    private LinearLayout accountll;
    private LinearLayout membershipll;
    /**
     * Upper-cased uuids from the profile response. Local uuids are upper-cased before each lookup,
     * so the match ignores case.
     */
    private ArrayList<String> uuidArray = new ArrayList<>();
    private LinearLayout calendar;
    private LinearLayout timetable;
    private LinearLayout logout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the default shared preferences of the hosting activity.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            // Restores the position saved by onSaveInstanceState; the flag records that this
            // instance was recreated.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
        // The name, id and gender lists are filled only when more than one child is stored, and
        // the current child is skipped. With zero or one child the three lists stay empty.
        if (CommonData.getChildDetail(getActivity()) != null) {
            if (CommonData.getChildDetail(getActivity()).size() > 1) {
                String currentChildId = StorageManager.getInstance(getActivity()).getCurrentChildId();
                ArrayList<ChildDetail> childList = CommonData.getChildDetail(getActivity());
                if (childList != null) {
                    for (ChildDetail child : childList) {
                        if (!child.getChildId().equals(currentChildId)) {
                            mName.add(child.getFirstName());
                            childIDs.add(child.getChildId());
                            childGender.add(child.getGender());
                        }
                    }
                }
            }
        }
        // Reports the restored or default position to the activity. mDrawerLayout is still null at
        // this point, so no drawer is closed.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public void onActivityCreated(@NotNull Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @SuppressLint("WrongConstant")
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        mDrawerListView = inflater.inflate(R.layout.drawer_sliding, container, false);
        // Clears the sync counters so a new view does not count requests collected by an earlier
        // one.
        totalProfile = 0;
        arrRequests.clear();
        storageManager = StorageManager.getInstance(getActivity());
        mDrawerListView.findViewById(R.id.rateusLayout).setOnClickListener(onRateClicked);
        mDrawerListView.findViewById(R.id.shareLayout).setOnClickListener(onLikeClicked);

        accountll = (LinearLayout) mDrawerListView.findViewById(R.id.accountsettingsLayout);
        membershipll = (LinearLayout) mDrawerListView.findViewById(R.id.membershipLayout);
        mobileNumber = (TextView) mDrawerListView.findViewById(R.id.parentMobileNumber);
        logout = mDrawerListView.findViewById(R.id.logoutLayout);
        calendar = mDrawerListView.findViewById(R.id.calendarLayout);
        timetable = mDrawerListView.findViewById(R.id.timetableLayout);
        childName = (TextView) mDrawerListView.findViewById(R.id.tvSlideMenuName);
        childImage = (ImageView) mDrawerListView.findViewById(R.id.ivChildPhoto);

        refreshDetails = (Button) mDrawerListView.findViewById(R.id.refresh);

        // Each listener disables its own view and re-enables it 1000 ms later through a Handler,
        // which swallows rapid repeat taps.
        accountll.setOnClickListener(v -> {
            v.setEnabled(false);
            new Handler().postDelayed(() -> v.setEnabled(true), 1000);
            ActivityInvoker.launchEditProfileParent(getActivity());
        });
        membershipll.setOnClickListener(v -> {
            v.setEnabled(false);
            new Handler().postDelayed(() -> v.setEnabled(true), 1000);
            // The membership screen opens only when NetworkUtils reports a connection.
            if (NetworkUtils.isConnected(getActivity(), true)) {
                ActivityInvoker.launchMembershipDetails(getActivity());
            }
        });

        refreshDetails.setOnClickListener(v -> {
            v.setEnabled(false);
            new Handler().postDelayed(() -> v.setEnabled(true), 1000);
            AsyncTaskExecutor.executeConcurrently(new GetProfile());
        });

        logout.setOnClickListener(v -> {
            v.setEnabled(false);
            new Handler().postDelayed(() -> v.setEnabled(true), 1000);
            AsyncTaskExecutor.executeConcurrently(new ParentLogoutAsynch());
        });
        calendar.setOnClickListener(v -> {
            v.setEnabled(false);
            new Handler().postDelayed(() -> v.setEnabled(true), 1000);
            // The calendar opens when the current child has a usable uuid or a usable section id.
            // Both checks reject an empty value and the literal text "null". When neither holds,
            // the tap only disables the view for a second.
            if (!TextUtils.isEmpty(childDetail.getUuid()) && !childDetail.getUuid().equalsIgnoreCase("null")) {
                ActivityInvoker.launchCalendar(getActivity());
            } else if (!TextUtils.isEmpty(childDetail.getSectionId()) && !childDetail.getSectionId().equalsIgnoreCase("null")) {
                ActivityInvoker.launchCalendar(getActivity());
            }
        });
        timetable.setOnClickListener(v -> {
            v.setEnabled(false);
            new Handler().postDelayed(() -> v.setEnabled(true), 1000);
            // Same uuid-or-section rule as the calendar entry, applied to the timetable.
            if (!TextUtils.isEmpty(childDetail.getUuid()) && !childDetail.getUuid().equalsIgnoreCase("null")) {
                ActivityInvoker.launchTimetable(getActivity());
            } else if (!TextUtils.isEmpty(childDetail.getSectionId()) && !childDetail.getSectionId().equalsIgnoreCase("null")) {
                ActivityInvoker.launchTimetable(getActivity());
            }
        });
        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        // Returns false until setUp has supplied the drawer layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void openDrawer() {
        // Opens the drawer docked on the END edge; setUp places the shadow on that same edge.
        mDrawerLayout.openDrawer(Gravity.END);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(Gravity.END);
    }

    /**
     * Must be called by the host after onCreateView, because displayChildrenDetails writes into
     * views that onCreateView found. Until it runs, openDrawer and closeDrawer have no layout to
     * act on.
     */
    @SuppressLint("WrongConstant")
    public void setUp(int fragmentId, @NonNull DrawerLayout drawerLayout, @NonNull Toolbar toolbar) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.END);
        displayChildrenDetails();
    }

    private void selectItem(int position) {
        // Kept in a field so that onSaveInstanceState can store it across recreation.
        mCurrentSelectedPosition = position;
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(@NotNull Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails fast when the activity does not implement the callbacks, and it is
            // rethrown with a clearer message.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment keeps no reference to an activity it has left.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    /**
     * showLoader and hideLoader bracket the refresh sync; updateData asks the activity to reload
     * after a child switch or after the sync completes.
     */
    public interface NavigationDrawerCallbacks {
        void showLoader();

        void hideLoader();

        void onNavigationDrawerItemSelected(int position);

        void updateData();
    }

    private View.OnClickListener onLikeClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The share mode is stored as "Parent" before the share screen opens, so that screen
            // can read it.
            storageManager.setShareMode("Parent");
            ActivityInvoker.launchShareApp(getActivity());
        }
    };

    private void displayChildrenDetails() {
        // Looks up the current child by the stored id. When no child matches, the name and photo
        // keep their layout values, but the mobile number is still set.
        childDetail = CommonData.getChildDetail(getActivity(), StorageManager.getInstance(getActivity()).getCurrentChildId());
        if (childDetail != null) {
            childName.setText(childDetail.getFirstName());
        }
        if (childDetail != null) {
            // Every child is shown with the same bundled drawable.
            childImage.setImageDrawable(getResources().getDrawable(R.drawable.child_img));
        }
        mobileNumber.setText(storageManager.getParentMobileNumber());
        showOtherChildren();
    }

    /** The family's other children: tapping one makes it the current child and reloads the home page. */
    private void showOtherChildren() {
        ArrayList<ChildDetail> others = new ArrayList<>();
        ArrayList<ChildDetail> children = CommonData.getChildDetail(getActivity());
        // The null check in the loop condition lets a missing child list produce an empty adapter.
        // The current child is excluded by comparing ids.
        for (int i = 0; children != null && i < children.size(); i++) {
            if (!children.get(i).getChildId().equals(storageManager.getCurrentChildId())) {
                others.add(children.get(i));
            }
        }
        RecyclerView childList = mDrawerListView.findViewById(R.id.childList);
        childList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // The storage writes happen before updateData, so the activity already reads the newly
        // selected child id when it reloads.
        childList.setAdapter(new ChildSelectionAdapter(getActivity(), others, (parent, view, position, id) -> {
            ChildDetail child = others.get(position);
            storageManager.setCurrentLoginType(CommonData.LOGIN_TYPE.CHILD.getLogin());
            storageManager.setCurrentChildgender(child.getGender().getGenderName());
            storageManager.setCurrentChildId(child.getChildId());
            storageManager.incrementsChildLoginAttempt(child.getChildId());
            closeDrawer();
            mCallbacks.updateData();
        }));
    }

    public View.OnClickListener onRateClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A new dialog is built on each tap.
            final Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.sample_rate_app_dialog);
            Button later = (Button) dialog.findViewById(R.id.laterbtn);
            Button rateStar = (Button) dialog.findViewById(R.id.ratestarbtn);
            // Touching outside does not close the dialog; only its buttons dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            // A transparent window background lets the shape of the layout itself show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
            later.setOnClickListener(v1 -> dialog.dismiss());
            rateStar.setOnClickListener(v12 -> {
                // Stops the rating dialog being offered again once the user chooses to rate.
                storageManager.setShowDialog(false);
                try {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                }
                dialog.dismiss();
            });
        }
    };

    /**
     * Called once per profile from GetCitySchoolID.onPostExecute on the main thread. Each call
     * stores its request, and only the call that brings the size up to totalProfile builds the
     * chain. For example, with totalProfile 3 the first two calls just store; the third starts the
     * chain with all deleteRequests as one parallel stage, then runs the three stored requests one
     * after another. If a task never calls in, the count is never reached and nothing is enqueued.
     */
    void addToRequests(OneTimeWorkRequest request) {
        arrRequests.add(request);
        if (arrRequests.size() == totalProfile) {
            WorkContinuation continuation = null;
            if (deleteRequests.size() != 0) {
                continuation = WorkManager.getInstance(getContext()).beginWith(deleteRequests);
            }
            for (OneTimeWorkRequest request1 : arrRequests) {
                // When there are no delete requests, the first stored request begins the chain
                // instead.
                if (continuation == null) {
                    continuation = WorkManager.getInstance(getContext()).beginWith(request1);
                } else {
                    continuation = continuation.then(request1);
                }
            }
            if (continuation != null)
                continuation.enqueue();
            // The observer fires on every state change of work carrying TAG_WORK, and it is tied
            // to the view lifecycle. Any FAILED entry hides the loader. The sign-in starts only
            // when every returned entry has SUCCEEDED: with three entries, two succeeded and one
            // running, count is 2 against 3, so it waits. An empty list gives 0 against 0 and also
            // starts it.
            WorkManager.getInstance(getContext()).getWorkInfosByTagLiveData(TAG_WORK).observe(getViewLifecycleOwner(), new Observer<List<WorkInfo>>() {
                @Override
                public void onChanged(@Nullable List<WorkInfo> workInfos) {
                    int count = 0;
                    int workSize = workInfos.size();
                    for (int i = 0; i < workInfos.size(); i++) {
                        if (workInfos.get(i).getState() == WorkInfo.State.SUCCEEDED) {
                            count++;
                        } else if (workInfos.get(i).getState() == WorkInfo.State.FAILED) {
                            mCallbacks.hideLoader();
                        }
                    }

                    if (count == workSize) {
                        AsyncTaskExecutor.executeConcurrently(new DoDummySignIn(getContext()));
                    }
                }
            });
        }
    }

    /**
     * Signs the parent in again with the stored mobile number to fetch fresh child details after
     * the sync.
     */
    public class DoDummySignIn extends AsyncTask<Void, Void, Void> {
        Context mContext;

        public DoDummySignIn(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            StorageManager storageManager = StorageManager.getInstance(mContext);
            // The request is built from the mobile number held by the fragment's storageManager.
            JSONObject jsonObject = new RequestJsonCreator(mContext).createLoginUser(NavigationDrawerFragment.this.storageManager.getParentMobileNumber());
            InputStream is = WebServiceHandler.parentSignIn(mContext, jsonObject);
            if (is != null) {
                String stringResponse = StringUtils.convertStreamToString(is);
                try {
                    JSONObject mainJsonObject = new JSONObject(stringResponse);
                    if (WebServiceUtils.isSuccess(mainJsonObject)) {
                        JSONObject dataObj = mainJsonObject.getJSONObject("data");
                        JSONArray jsonArray = dataObj.getJSONArray("ChildDetails");
                        // Stores the returned ChildDetails array as text, then reads the child
                        // list back through CommonData.
                        storageManager.setCurrentChildrenDetails(jsonArray.toString());
                        List<ChildDetail> childDetails = CommonData.getChildDetail(mContext);
                        if (childDetails != null) {
                            // The first returned child becomes the current child, and an empty
                            // list starts a logout. When CommonData returns null, nothing changes.
                            if (childDetails.size() != 0) {
                                NavigationDrawerFragment.this.storageManager.setCurrentChildId(childDetails.get(0).getChildId());
                            } else {
                                AsyncTaskExecutor.executeConcurrently(new ParentLogoutAsynch());

                            }
                        }
                    }
                } catch (Exception exce) {
                    exce.printStackTrace();
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Resets the counters so the next refresh starts from zero. The activity reloads and
            // the loader hides whatever the sign-in outcome was.
            totalProfile = 0;
            arrRequests.clear();
            mCallbacks.updateData();
            mCallbacks.hideLoader();
        }
    }

    private class GetProfile extends AsyncTask<Void, Void, Boolean> {
        String profileResponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the loader on the main thread before the request. Each path in onPostExecute
            // that starts no tasks hides it again.
            mCallbacks.showLoader();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean isSuccess = false;
            OkHttpClient client = new OkHttpClient();
            // A GET request authorized with the bearer token held in storage.
            Request request = new Request.Builder()
                    .url(WebServiceHandler.getProfile(getContext()))
                    .addHeader("Authorization", "Bearer " + storageManager.getToken())
                    .build();

            Response responses = null;
            try {
                responses = client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Success means an HTTP 200 response. An IOException leaves responses null, so the
            // result is false.
            isSuccess = responses != null && responses.code() == 200 ? true : false;
            if (isSuccess) {
                try {
                    profileResponse = responses.body().string();
                    isSuccess = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                try {
                    JSONObject jsonObject = new JSONObject(profileResponse);
                    String str = jsonObject.getString("firstName");
                    JSONArray jsonArray = jsonObject.getJSONArray("childProfiles");
                    // The sync proceeds only when firstName is non-empty and there is at least one
                    // child profile; otherwise the loader is simply hidden.
                    if (!TextUtils.isEmpty(str) && jsonArray.length() != 0) {
                        // One addToRequests call is expected for each profile, so this count
                        // becomes the target.
                        totalProfile = jsonArray.length();
                        uuidArray.clear();
                        deleteRequests.clear();
                        HashMap<String, String> childUUIdMap = new HashMap<>();
                        ArrayList<ChildDetail> childArray = CommonData.getChildDetail(getContext());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject childUUIdObject = jsonArray.getJSONObject(i);
                            uuidArray.add(jsonArray.getJSONObject(i).getString("uuid").toUpperCase());
                        }

                        // A local child whose uuid is non-empty, is not the text "null" and is
                        // missing from the server list gets an edit request, with true as the last
                        // argument, queued in deleteRequests to run first.
                        for (int j = 0; j < childArray.size(); j++) {
                            ChildDetail detail = childArray.get(j);
                            if (!uuidArray.contains(detail.getUuid().toUpperCase()) &&
                                    (!TextUtils.isEmpty(detail.getUuid()) && !detail.getUuid().equalsIgnoreCase("null"))) {
                                if (uuidArray.size() == 0 && !detail.getChildId().equalsIgnoreCase(storageManager.getCurrentChildId())) {
                                    JSONObject editObj = new RequestJsonCreator(getContext()).createEditChild(
                                            detail.getChildId(), detail.getFirstName(), null, "F",
                                            4, detail.getGradeId(), detail.getFamilyId(), detail.getCityId(), detail.getSchoolId(),
                                            detail.getUuid(), detail.getSectionName(),
                                            detail.getSectionId(), detail.getSchoolCode(), true
                                    );
                                    Data req = new Data.Builder()
                                            .putString("jsonRequest", editObj.toString())
                                            .build();
                                    OneTimeWorkRequest updateRequest = new OneTimeWorkRequest.Builder(UpdateClassKlapChild.class)
                                            .setInputData(req)
                                            .build();
                                    deleteRequests.add(updateRequest);
                                } else if (uuidArray.size() > 0) {
                                    JSONObject editObj = new RequestJsonCreator(getContext()).createEditChild(
                                            detail.getChildId(), detail.getFirstName(), null, "F",
                                            4, detail.getGradeId(), detail.getFamilyId(), detail.getCityId(), detail.getSchoolId(),
                                            detail.getUuid(), detail.getSectionName(),
                                            detail.getSectionId(), detail.getSchoolCode(), true
                                    );
                                    Data req = new Data.Builder()
                                            .putString("jsonRequest", editObj.toString())
                                            .build();
                                    OneTimeWorkRequest updateRequest = new OneTimeWorkRequest.Builder(UpdateClassKlapChild.class)
                                            .setInputData(req)
                                            .build();
                                    deleteRequests.add(updateRequest);
                                }
                            }
                        }
                        // For each profile, the grade is the text of sectionClassName before the
                        // first '-'. For example, "Nursery-A" becomes "NUR" and "5-B" becomes "5".
                        // With no '-', the whole string is used.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject responseObject = new JSONObject();
                            JSONObject childObject = new JSONObject();
                            JSONObject mObject = jsonArray.getJSONObject(i);
                            String[] className = mObject.getString("sectionClassName").split("-");
                            String std = className[0];
                            if (std.equalsIgnoreCase("NUR") || std.equalsIgnoreCase("Nursery")) {
                                std = "NUR";
                            }
                            String cityName = mObject.getString("city");
                            String schoolName = mObject.getString("schoolName");
                            int isAdd = 0;
                            // Every local child whose uuid equals this profile's uuid, ignoring
                            // case, starts an update task carrying that child's ids; isAdd counts
                            // those matches.
                            for (int j = 0; j < childArray.size(); j++) {
                                ChildDetail mChildDetail = childArray.get(j);
                                if (uuidArray.contains(mChildDetail.getUuid().toUpperCase())) {
                                    String FirstName = jsonArray.getJSONObject(i).getString("uuid");
                                    String LastName = mChildDetail.getUuid();
                                    if (LastName.equalsIgnoreCase(FirstName)) {
                                        GetCitySchoolID mCitySchool = new GetCitySchoolID(cityName, schoolName, mObject,
                                                std, mChildDetail.getChildId(), mChildDetail.getFamilyId(), mChildDetail.getSectionId(), false);
                                        AsyncTaskExecutor.executeConcurrently(mCitySchool);
                                        isAdd++;
                                    }
                                }
                            }
                            // With no matching local child, an add task starts with an empty child
                            // id, family id 0 and an empty section id.
                            if (isAdd == 0) {
                                GetCitySchoolID mCitySchool = new GetCitySchoolID(cityName, schoolName, mObject,
                                        std, "", 0, "", true);
                                AsyncTaskExecutor.executeConcurrently(mCitySchool);
                            }
                        }
                    } else
                        mCallbacks.hideLoader();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure hides the loader; any tasks already started keep running.
                    mCallbacks.hideLoader();
                }
            } else {
                mCallbacks.hideLoader();
            }
        }
    }

    /**
     * Resolves numeric city and school ids for a profile's city and school names, then turns the
     * profile into an add or update work request for addToRequests.
     */
    private class GetCitySchoolID extends AsyncTask<Void, Void, Void> {
        String cityName = "";
        String schoolName = "";
        String cityResponse;
        JSONObject temp = new JSONObject();
        String gradeName;
        boolean isAdd = false;
        String childId;
        int familyId;
        String sectionId;

        public GetCitySchoolID(@NonNull String cityName, @NonNull String schoolName,
                               JSONObject object, String gradeName, String childId, int familyId, String mSectionId, boolean isAdd) {
            this.cityName = cityName;
            this.schoolName = schoolName;
            this.temp = object;
            this.gradeName = gradeName;
            this.isAdd = isAdd;
            this.childId = childId;
            this.familyId = familyId;
            this.sectionId = mSectionId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            OkHttpClient client = new OkHttpClient();
            JSONObject obj = new RequestJsonCreator(getContext()).createCitySchool(cityName, schoolName);
            // POSTs the JSON built from the two names with the media type from Const.TYPE.
            RequestBody body = RequestBody.create(Const.TYPE, obj.toString());
            Request request = new Request.Builder().url(ApiCall.INSTANCE.getCitySchool(getContext())).post(body).build();
            try {
                Response responses = client.newCall(request).execute();
                // An IOException leaves cityResponse null. onPostExecute then hides the loader and
                // returns without calling addToRequests, so that refresh never reaches
                // totalProfile.
                cityResponse = responses.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (cityResponse == null) {
                mCallbacks.hideLoader();
                return;
            }
            try {
                // Expects a data object that holds CityId and SchoolId.
                JSONObject data = new JSONObject(cityResponse).getJSONObject("data");
                int cityId = data.getInt("CityId");
                int schoolId = data.getInt("SchoolId");
                JSONObject m = null;
                // For an add, the family id comes from the current childDetail and the grade id is
                // looked up in storage by grade name; the payload travels under the "addReq" key.
                if (isAdd) {
                    JSONObject addObj = new RequestJsonCreator(getContext()).createAddChildJson(temp.getString("firstName"),
                            null, "F",
                            4, storageManager.getGradeId(gradeName), childDetail.getFamilyId(),
                            cityId, schoolId, temp.getString("uuid"),
                            temp.optString("sectionClassName"), "", temp.optString("schoolCode")
                    );

                    Data req = new Data.Builder()
                            .putString("addReq", addObj.toString())
                            .build();
                    OneTimeWorkRequest addReq = new OneTimeWorkRequest.Builder(AddClassKlapChild.class)
                            .setInputData(req)
                            .addTag(TAG_WORK)
                            .build();
                    addToRequests(addReq);
                } else {
                    // For an update, the ids of the matched local child are reused; the payload
                    // travels under the "jsonRequest" key.
                    m = new RequestJsonCreator(getContext()).createEditChildJson(
                            childId, temp.getString("firstName"), null, "F",
                            4, storageManager.getGradeId(gradeName), familyId, cityId, schoolId,
                            temp.getString("uuid"), temp.optString("sectionClassName"),
                            sectionId, temp.getString("schoolCode")
                    );
                    // When no JSON is produced, no request is delivered for this profile.
                    if (m != null) {
                        Data req = new Data.Builder()
                                .putString("jsonRequest", m.toString())
                                .build();
                        OneTimeWorkRequest updateRequest = new OneTimeWorkRequest.Builder(UpdateClassKlapChild.class)
                                .setInputData(req)
                                .addTag(TAG_WORK)
                                .build();
                        addToRequests(updateRequest);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mCallbacks.hideLoader();
            }
        }
    }

    /**
     * Sends the logout request and, only on server success, clears the stored parent session.
     */
    private class ParentLogoutAsynch extends AsyncTask<Void, Void, Void> {
        private boolean isSuccess = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The request is built from the stored parent email and GCM token.
            JSONObject jsonObject = new RequestJsonCreator(getContext()).createLogoutJson(
                    storageManager.getCurrentParentEmail(),
                    storageManager.getGCMToken());
            InputStream is = WebServiceHandler.logout(getContext(), jsonObject);
            if (is != null) {
                String stringResponse = StringUtils.convertStreamToString(is);
                try {
                    JSONObject mainJsonObject = new JSONObject(stringResponse);
                    if (WebServiceUtils.isSuccess(mainJsonObject)) {
                        isSuccess = true;
                    }
                } catch (Exception exce) {
                    exce.printStackTrace();
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Nothing visible happens on failure. On success the session is cleared, the parent is
            // marked logged out, the name and number are blanked and the login mode is set before
            // navigation.
            if (isSuccess) {
                storageManager.clearParentLoginSession();
                storageManager.setParentLogout(true);
                storageManager.setCurrentParentname("");
                storageManager.setParentMobileNumber("");
                storageManager.setLoginMode("loginMode");
                ((Activity) getContext()).finishAffinity();
                ActivityInvoker.launchLogin(getContext(), true);
            }
        }
    }
}
