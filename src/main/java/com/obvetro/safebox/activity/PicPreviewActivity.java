/*
 * Shows a swipeable, zoomable gallery of local image files. The paths and the starting index come
 * from the intent. Each page decrypts files that Encoder marks as encrypted, by name, and loads
 * other files directly.
 */
package com.obvetro.safebox.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obvetro.safebox.R;
import com.obvetro.safebox.manager.Encoder;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.obvetro.safebox.utils.ImgUtil;

import java.io.File;
import java.util.List;

public class PicPreviewActivity extends BaseActivity {

    private ViewPager mPager;
    private int pagerPosition;
    private List<String> urls;

    public static final String EXTRA_IMAGE_URLS = "image_urls";
    public static final String EXTRA_IMAGE_INDEX = "image_index";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_picpreview);
        // Without an index the gallery opens on the first image.
        pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
        urls = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
        initView();
    }

    private void initView() {
        mPager = findViewById(R.id.pager);
        ImagePagerAdapter mAdapter = new ImagePagerAdapter(urls);
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(pagerPosition);
    }

    /**
     * Each page is a new ImageView used as its own key. That is why isViewFromObject compares by
     * identity and destroyItem removes the view itself.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        public List<String> fileList;

        public ImagePagerAdapter(List<String> fileList) {
            this.fileList = fileList;
        }

        @Override
        public int getCount() {
            // A missing path list gives zero pages instead of a crash.
            return fileList == null ? 0 : fileList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String path = fileList.get(position);
            ImageView imageView = new ImageView(PicPreviewActivity.this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // PhotoViewAttacher adds pinch zoom. update() is called after each bitmap is set so
            // the attacher recalculates for the new image.
            PhotoViewAttacher mAttacher = new PhotoViewAttacher(imageView);
            // An empty path still adds a page, left blank, so positions stay aligned with the
            // list.
            if (!TextUtils.isEmpty(path)) {
                // Encryption is judged from the file name alone. Such files are decrypted to bytes
                // in memory and decoded from there.
                if (Encoder.isEncryptFile(new File(path).getName())) {
                    Bitmap bmp = null;
                    try {
                        bmp = ImgUtil.getBytesBmp(Encoder.decryptPic(path));
                    } catch (Exception e) {
                        // A file that cannot be decrypted or decoded keeps its page, blank, so
                        // the pages after it keep their places.
                        e.printStackTrace();
                    }
                    if (bmp != null) {
                        imageView.setImageBitmap(bmp);
                        mAttacher.update();
                    }
                } else {
                    Bitmap bmp = ImgUtil.getLocalBmp(path);
                    if (bmp != null) {
                        imageView.setImageBitmap(bmp);
                        mAttacher.update();
                    }
                }
            }
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

}
