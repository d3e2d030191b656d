/*
 * Lets the signed-in user edit name, bio, phone, Instagram link and photo, then upload them.
 * Fields are prefilled from intent extras. Tapping the photo starts a picker with request code 1;
 * its result is handed to the cropper, and a successful crop stores the file path and sets
 * hasNewPhoto. Submit needs a non-empty name and a new photo; uploadProfile then sends a multipart
 * request with the compressed image, saves the new values through UserPrefs and restarts to the
 * main screen.
 */
package com.pelvidor.clipsforbgmi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.bumptech.glide.Glide;
import com.pelvidor.clipsforbgmi.model.UserProfile;
import com.pelvidor.clipsforbgmi.util.AppUtils;
import com.pelvidor.clipsforbgmi.util.UserPrefs;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileUpdateActivity extends AppCompatActivity {

    private Activity activity;
    private ImageView backButton;
    private TextView titleText;
    private RelativeLayout profileLayout;
    private CircleImageView profileImage;
    private EditText nameInput, bioInput, instaUrlInput,phoneInput;
    /**
     * Only userPhone starts as an empty string; the other four stay null until read from the
     * intent extras.
     */
    private String userName, userBio, userLink, userProfileUrl,userPhone = "";
    /**
     * Set only after a successful crop. Submit refuses to upload while it is false.
     */
    private boolean hasNewPhoto = false;
    /**
     * Local path of the cropped image. It is used both for the upload and for the file name in the
     * stored profile URL.
     */
    private String photoPath = "";
    private CircularProgressButton submitButton;

    private void findViews()
    {
        backButton = findViewById(R.id.img_back);
        titleText = findViewById(R.id.tt_cat_name);
        profileLayout = findViewById(R.id.rl_profile);
        profileImage = findViewById(R.id.user_profile);
        nameInput = findViewById(R.id.editTextName);
        bioInput = findViewById(R.id.editTextBio);
        instaUrlInput = findViewById(R.id.editTextInstaUrl);
        submitButton = findViewById(R.id.submitUpdate);
        phoneInput = findViewById(R.id.editTextPhone);
    }

    /**
     * Handles two chained results. Code 1 comes from the gallery picker, and its Uri is passed to
     * the crop activity; the crop request code carries the cropped output, which becomes the new
     * photo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Uri selectedMediaUri = intent.getData();
                CropImage.activity(selectedMediaUri)
                        .start(this);
            }
        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(intent);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                profileImage.setImageURI(resultUri);
                // The crop result is a file, and its path is kept for compressImage and the
                // upload.
                photoPath = resultUri.getPath();
                hasNewPhoto = true;
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error shows the exception message. Any other result code, such as a
                // cancel, changes nothing.
                Exception error = result.getError();
                Toast.makeText(activity, "" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_update);
        findViews();
        activity = this;

        backButton.setOnClickListener(v -> onBackPressed());
        //Pick a new profile photo
        profileImage.setOnClickListener(v -> {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, 1);
        });

        //Set Profile Data
        Intent profileIntent = getIntent();
        // Prefill happens only when extras are present. Each field is copied only when its extra
        // is non-empty; otherwise the layout default stays.
        if (profileIntent.getExtras() != null) {
            userName = profileIntent.getStringExtra("name");
            userBio = profileIntent.getStringExtra("bio");
            userLink = profileIntent.getStringExtra("link");
            userProfileUrl = profileIntent.getStringExtra("profile");
            userPhone = profileIntent.getStringExtra("phone");
            Glide.with(activity).load(userProfileUrl).placeholder(R.drawable.logo).circleCrop().into(profileImage);
            if (!TextUtils.isEmpty(userName)) {
                nameInput.setText("" + userName);
            }
            if (!TextUtils.isEmpty(userBio)) {
                bioInput.setText("" + userBio);
            }
            if (!TextUtils.isEmpty(userLink)) {
                instaUrlInput.setText("" + userLink);
            }
            if (!TextUtils.isEmpty(userPhone)) {
                phoneInput.setText("" + userPhone);
            }
        }

        //Submit Details
        submitButton.setOnClickListener(view -> {

            // The name is checked before the photo, so an empty name is reported first. The button
            // animation starts before the upload, and either upload callback reverts it.
            if (!TextUtils.isEmpty(nameInput.getText().toString())) {
                if (hasNewPhoto == true) {
                    submitButton.startAnimation();
                    uploadProfile();

                } else {
                    Toast.makeText(activity, "Please select Profile Photo", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, "Please Enter Name", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Releases the progress button's resources before the activity is torn down.
        submitButton.dispose();
        super.onDestroy();
    }

    /**
     * Shrinks the image by a power-of-two sample size and rewrites the same file as JPEG at
     * quality 80. Returns the file, or null if any step throws.
     */
    public File compressImage(File imgFile) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Bounds-only pass: reads the source width and height without decoding any pixels.
            o.inJustDecodeBounds = true;
            o.inSampleSize = 6;

            FileInputStream inputStream = new FileInputStream(imgFile);

            BitmapFactory.decodeStream(inputStream, null, o);
            inputStream.close();

            // The new size we want to scale to
            final int REQUIRED_SIZE = 75;

            // Find the correct scale value. It should be the power of 2.
            int scale = 1;
            // Doubles scale while halving once more would still leave both sides at least 75 px.
            // Example: for 1200x800, scale goes 1, 2, 4, 8 and stops because 800/8/2 = 50 < 75, so
            // the decode yields about 150x100.
            while (o.outWidth / scale / 2 >= REQUIRED_SIZE &&
                    o.outHeight / scale / 2 >= REQUIRED_SIZE) {
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            inputStream = new FileInputStream(imgFile);

            Bitmap selectedBitmap = BitmapFactory
                    .decodeStream(inputStream, null, o2);
            inputStream.close();

            // Overwrite the original image file
            imgFile.createNewFile();
            // Writing here replaces the original contents, so the cropped file on disk holds the
            // compressed version afterwards.
            FileOutputStream outputStream = new FileOutputStream(imgFile);

            selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            outputStream.close();

            return imgFile;
        } catch (Exception e) {
            return null;
        }

    }
    //Upload User Profile
    public void uploadProfile() {
        // The user id comes from the profile saved in UserPrefs, not from the intent.
        UserPrefs userPrefs = new UserPrefs(activity);
        UserProfile profile = userPrefs.loadUser();
        String userId = profile.getUserId();
        ANRequest.MultiPartBuilder anr = AndroidNetworking.upload("https://clips.example/tiktok/profileUpdate.php");
        File file = new File(photoPath);
        // compressImage rewrites the file before it is attached. If compression fails, null is
        // passed as the file.
        anr.addMultipartFile("profile", compressImage(file));
        anr.addMultipartParameter("name", "" + nameInput.getText().toString());
        anr.addMultipartParameter("id", userId);
        anr.addMultipartParameter("bio", "" + bioInput.getText().toString());
        anr.addMultipartParameter("phone","" + phoneInput.getText().toString());
        anr.addMultipartParameter("link", "" + instaUrlInput.getText().toString());
        anr.setPriority(Priority.HIGH);
        ANRequest upload = anr.build();
        upload.setUploadProgressListener((bytesUploaded, totalBytes) ->
        {

        });

        // Both callbacks revert the button animation so the button can be pressed again.
        upload.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError anError) {
                submitButton.revertAnimation();
                Toast.makeText(activity, "Error Occured : " + anError.getErrorDetail(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(JSONObject response) {
                try {

                    // getString throws JSONException when the response lacks a "success" key. That
                    // skips the toast, the local save and the restart, and the button keeps
                    // animating.
                    Toast.makeText(activity, "" + response.getString("success"), Toast.LENGTH_SHORT).show();
                    submitButton.revertAnimation();
                    UserProfile user = new UserProfile();
                    user.setUserName(nameInput.getText().toString());
                    user.setBio(bioInput.getText().toString());

                    // The saved profile URL joins a fixed server folder with the local cropped
                    // file's name.
                    String path = "http://clips.example/tiktok/NewUploads/profile/" + new File(photoPath).getName();
                    user.setProfile(path);
                    user.setInstaUrl(instaUrlInput.getText().toString());
                    user.setPhone(phoneInput.getText().toString());
                    UserPrefs prefs = new UserPrefs(activity);
                    // Saves the edited values locally, then calls restartToMain.
                    prefs.updateUser(user);
                    AppUtils.restartToMain(activity);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
