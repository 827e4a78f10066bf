/*
 * Shows the family's referral code with share and copy buttons. onCreate starts getReferralCode
 * and wires the views in init. That task puts the server's data string into the code view and then
 * starts MiscAsync. MiscAsync reads the settings list into static Const fields and the REFERRAL_1
 * image URL. Its onPostExecute builds message from those settings, filling the referral code into
 * the parent template, and loads the image with Glide. The share button sends message as plain
 * text, so the built text is there only once both tasks have finished.
 */
package com.evvalor.playablo.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evvalor.playablo.R;
import com.evvalor.playablo.data.ChildDetail;
import com.evvalor.playablo.data.CommonData;
import com.cyterix.decider.base.BaseActivity;
import com.cyterix.decider.base.Const;
import com.cyterix.decider.base.utils.AsyncTaskExecutor;
import com.cyterix.decider.base.utils.StringUtils;
import com.cyterix.playablo.webservice.RequestJsonCreator;
import com.cyterix.playablo.webservice.WebServiceHandler;
import com.cyterix.playablo.webservice.WebServiceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareAppActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Text sent by the share button; set only in MiscAsync's onPostExecute.
     */
    String message;
    ImageView share;
    ImageView copy;
    ImageView imageViewLogo;
    TextView refer;
    /**
     * Written on the background thread and read on the main thread in onPostExecute; stays empty
     * when the request fails or its JSON has no data string.
     */
    String ReferralCode="";
    String urlPath;
    /**
     * URL from the REFERRAL_1 setting; while empty, the logo is left as laid out.
     */
    String imgUrl="";

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_app);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The task's onPostExecute uses refer, which init assigns; it runs on the main thread, so
        // it cannot run until onCreate has returned.
        AsyncTaskExecutor.executeConcurrently(new getReferralCode(), new Void[0]);
        init();
    }

    private void init(){
        imageViewLogo = findViewById(R.id.imageViewLogo);
        share = findViewById(R.id.share);
        copy = findViewById(R.id.copyclip);
        refer = findViewById(R.id.referralCode);
        share.setOnClickListener(this);
        copy.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The send intent is built for both buttons but started only for share; copy takes the
        // code shown in refer, not message.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if(id == R.id.share){
            startActivity(Intent.createChooser(intent, "Share Code"));
        }else if(id == R.id.copyclip){
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text label",refer.getText());
            clipboard.setPrimaryClip(clip);
            showToast("Copied to Clipboard");
        }
    }

    /**
     * Whatever bitmap is passed, the defaultimg drawable is encoded as a PNG in the app's external
     * pictures folder; returns its file Uri, or null when writing throws.
     */
    public Uri getLocalBitmapUri(Bitmap bmp) {
        BitmapDrawable outdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.defaultimg);
        bmp = outdraw.getBitmap();
        Uri bmpUri = null;
        try {
            // The time stamp gives each call its own file, e.g. share_image_<millis>.png, so
            // earlier images are not overwritten.
            File file = new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so Android ignores the quality value 90.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            bmpUri = Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmpUri;
    }

    private class getReferralCode extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            ChildDetail childDetail = CommonData.getChildDetail(mContext,storageManager.getCurrentChildId());
            RequestJsonCreator requestJsonCreator = new RequestJsonCreator(mContext);
            // The request is keyed by the family id of the current child's detail.
            JSONObject jsonObject = requestJsonCreator.createReferralCode(childDetail.getFamilyId());
            InputStream inputStream = WebServiceHandler.getReferralCode(mContext, jsonObject);
            if (inputStream != null) {
                String response = StringUtils.convertStreamToString(inputStream);
                try
                {
                    JSONObject obj = new JSONObject(response);
                    // Only the data string is kept; a body that is not JSON or lacks data leaves
                    // ReferralCode as it was.
                    ReferralCode = obj.getString("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            refer.setText(ReferralCode);
            // Chained here rather than started in onCreate, so MiscAsync's onPostExecute finds
            // ReferralCode already filled in.
            AsyncTaskExecutor.executeConcurrently(new MiscAsync(), new Void[0]);
        }
    }
    private class MiscAsync extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress shown here is hidden at the end of onPostExecute.
            showProgress("Please wait", false);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            InputStream response = WebServiceHandler.getSetttings(mContext);
            if (response != null) {
                String str = StringUtils.convertStreamToString(response);
                try {
                    JSONObject tempObj = new JSONObject(str);
                    // Nothing is updated unless WebServiceUtils judges the response a success;
                    // otherwise Const and imgUrl keep their earlier values.
                    if (WebServiceUtils.isSuccess(tempObj)) {
                        JSONArray jsonArray = tempObj.getJSONArray("data");
                        JSONObject jsonObject;
                        // Each entry is matched by setting_name. The share content entries carry
                        // the text in display_text and the URL in setting_value. A later entry
                        // with the same name overwrites an earlier one.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            if ("CHILD_INVITEFRIENDS_REMINDER_COUNT".equals(jsonObject.getString("setting_name"))) {
                                Const.childReminderCount = jsonObject.getString("setting_value");
                            }
                            if ("SHARE_PAGE_CONTENT".equals(jsonObject.getString("setting_name"))) {
                                Const.shareMessage = jsonObject.getString("display_text");
                                Const.shareUrl = jsonObject.getString("setting_value");
                            }
                            if ("SHARE_PAGE_CONTENT_CHILD".equals(jsonObject.getString("setting_name"))) {
                                Const.shareChildMessage = jsonObject.getString("display_text");
                                Const.shareChildUrl = jsonObject.getString("setting_value");
                            }
                            if ("ReferralDays".equals(jsonObject.getString("setting_name"))) {
                                Const.referralDays = jsonObject.getString("setting_value");
                            }
                            if ("REFERRAL_1".equals(jsonObject.getString("setting_name"))) {
                                imgUrl = jsonObject.getString("setting_value");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, such as a missing key in one entry, ends the loop; values
                    // read before it are kept.
                    e.printStackTrace();
                }
            }
            // Always true, and onPostExecute does not read it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Only Parent mode fills in placeholders. For example, the template "Use ##CODE##
            // within ##ReferralDays## days" with code AB12 and referralDays 30 becomes "Use AB12
            // within 30 days", and ##LINK## becomes a fixed store link. Any other mode sends
            // shareChildMessage unchanged.
            if("Parent".equals(storageManager.getShareMode())) {
                urlPath = Const.shareUrl;
                message = Const.shareMessage;
                // Const fields are static, so when this run's settings fail, values from an
                // earlier load in the process are used.
                message = message.replace("##ReferralDays##",Const.referralDays)
                    .replace("##CODE##", ReferralCode)
                    .replace("##LINK##", "https://play.google.com/store/apps/details?id=in.gosharp.playablo&hl=en");
            }
            else{
                urlPath = Const.shareChildUrl;
                message = Const.shareChildMessage;
            }

            if(!TextUtils.isEmpty(imgUrl)) {
                Glide.with((Context) mContext)
                    .load(imgUrl)
                    .into(imageViewLogo);
            }
            // Hidden after the message and image load are set up; Glide finishes loading the image
            // on its own.
            hideProgress();
        }
    }
}
