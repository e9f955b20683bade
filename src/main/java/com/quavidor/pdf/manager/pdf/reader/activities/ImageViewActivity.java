/*
 * Shows the images of one directory full screen and steps through them. onCreate reads "filepath"
 * (the directory) and "position" (a starting index held as a string) from the intent. It lists and
 * sorts the files, then shows the one at that index. Taps on next and previous move the shared
 * imageIndex, wrapping at either end, and redraw through showImage.
 */
package com.quavidor.pdf.manager.pdf.reader.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavidor.pdf.manager.pdf.reader.R;
import com.jsibbold.zoomage.ZoomageView;

import java.io.File;
import java.util.Arrays;

public class ImageViewActivity extends Activity implements View.OnClickListener {
    /**
     * Sorted directory listing; imageIndex and maxImagesInt both refer to this array.
     */
    File[] imagesFile;
    int imageIndex = 0;
    private int maxImagesInt;

    TextView titleFT;
    String filePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_image_view);
        titleFT = findViewById(R.id.title_image_name);
        // button action............
        TextView prevBtn = findViewById(R.id.previous);
        prevBtn.setOnClickListener(this);
        TextView nextBtn = findViewById(R.id.next);
        nextBtn.setOnClickListener(this);

        // "position" must be a decimal integer string; a null or non-numeric extra makes parseInt
        // throw. The index is applied to the array after sorting, so it counts in name order.
        imageIndex = Integer.parseInt(getIntent().getStringExtra("position"));
        filePath = getIntent().getStringExtra("filepath");
        // listFiles returns null when the path is not a readable directory, and then the length
        // read on the next line throws.
        imagesFile = new File(filePath).listFiles();
        maxImagesInt = imagesFile.length;
        // File ordering compares path names as strings, so "img10.jpg" sorts before "img2.jpg".
        Arrays.sort(imagesFile);
        showImage();
    }

    private void showImage() {
        ZoomageView ivBasicImage = findViewById(R.id.myimage);
        // If the file has gone, the view and the title keep the previous image. decodeFile returns
        // null for a file it cannot decode, and passing null clears the view.
        if (imagesFile[imageIndex].exists()) {
            Bitmap bmpImg = BitmapFactory.decodeFile(imagesFile[imageIndex].getAbsolutePath());
            ivBasicImage.setImageBitmap(bmpImg);
            titleFT.setText(imagesFile[imageIndex].getName());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                imageIndex++;
                // With 5 files, next from index 4 gives 5, which wraps to 0.
                if (imageIndex == maxImagesInt) {
                    imageIndex = 0;
                }

                showImage();
                break;
            case R.id.previous:
                imageIndex--;
                // Previous from index 0 gives -1, which wraps to the last index; with 5 files that
                // is 4.
                if (imageIndex == -1) {
                    imageIndex = maxImagesInt - 1;
                }

                showImage();
                break;
        }
    }

    public void back(View v){
        finish();
    }

}
