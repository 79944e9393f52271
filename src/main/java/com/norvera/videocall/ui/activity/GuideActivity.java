/*
 * Shows a full-width guide picture chosen by the device brand and by which guide was asked for,
 * the start guide or the float guide. Callers open it through start, which stores the type in the
 * intent; initData reads it back and picks a drawable, and loadImg sizes ivGuide to the picture's
 * aspect ratio before Glide draws it. A missing type falls back to the start guide.
 */
package com.norvera.videocall.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.norvera.videocall.R;
import com.norvera.videocall.ui.activity.base.BaseActivity;

public class GuideActivity extends BaseActivity {
    private static final String TAG = "GuideActivity";
    public static final int TYPE_START = 0;
    public static final int TYPE_FLOAT = 1;

    private static final String KEY_GUIDE_TYPE = "GUIDE_TYPE";

    private ImageView ivBack, ivGuide;

    public static void start(Activity activity, int type) {
        Intent intent = new Intent(activity, GuideActivity.class);
        intent.putExtra(KEY_GUIDE_TYPE, type);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
    }

    @Override
    protected void initView() {
        ivBack = findViewById(R.id.ivBack);
        ivGuide = findViewById(R.id.ivGuide);
    }

    @Override
    protected void initListener() {
        ivBack.setOnClickListener(view -> finish());
    }

    @Override
    protected void initData() {
        // BRAND is lowercased so values such as "Xiaomi" or "HONOR" match the lower-case cases;
        // unmatched brands get the "other" picture.
        String brand = Build.BRAND.toLowerCase();
        // Only TYPE_START picks the start pictures; every other value, TYPE_FLOAT included, goes
        // to the float pictures. The float branch has no Huawei, Honor or OPPO case, so those
        // brands get the generic float picture.
        if (getIntent().getIntExtra(KEY_GUIDE_TYPE, TYPE_START) == TYPE_START) {
            switch (brand) {
                // 华为
                case "huawei":
                case "honor": // 荣耀
                    loadImg(R.drawable.img_guide_start_huawei);
                    break;

                // 小米、红米
                case "xiaomi":
                case "redmi":
                    loadImg(R.drawable.img_guide_start_xiaomi);
                    break;

                // OPPO
                case "oppo":
                    loadImg(R.drawable.img_guide_start_oppo);
                    break;

                // vivo
                case "vivo":
                    loadImg(R.drawable.img_guide_start_vivo);
                    break;

                // 其它
                default:
                    loadImg(R.drawable.img_guide_start_other);
                    break;
            }
        } else {
            switch (brand) {
                // 小米、红米
                case "xiaomi":
                case "redmi":
                    loadImg(R.drawable.img_guide_float_xiaomi);
                    break;

                // vivo
                case "vivo":
                    loadImg(R.drawable.img_guide_float_vivo);
                    break;

                // 其它
                default:
                    loadImg(R.drawable.img_guide_float_other);
                    break;
            }
        }


    }

    private void loadImg(int resId) {
        // Runs 20 ms later on the main thread, giving ivGuide a chance to be laid out; before
        // layout getWidth() is 0 and the computed height would be only the vertical padding.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Drawable drawable = ContextCompat.getDrawable(GuideActivity.this, resId);

            ViewGroup.LayoutParams params = ivGuide.getLayoutParams();
            // 根据图片原始比例计算高度
            int screenWidth = ivGuide.getWidth() - ivGuide.getPaddingLeft() - ivGuide.getPaddingRight();
            float ratio = (float) screenWidth / drawable.getIntrinsicWidth();
            params.height = Math.round(drawable.getIntrinsicHeight() * ratio) + ivGuide.getPaddingTop() + ivGuide.getPaddingBottom();
            Log.i(TAG, "loadImg: width = " + screenWidth + ", height = " + params.height);
            ivGuide.setLayoutParams(params);

            Glide.with(GuideActivity.this)
                    .load(resId)
                    .into(ivGuide);
        }, 20);
    }
}
