package com.norvera.videocall.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.norvera.videocall.MyApplication;
import com.norvera.videocall.R;

/**
 * GlideUtil Glide 加载/缓存管理
 *
 */
public class GlideUtil {

    /**
     * 加载并缓存圆角图片
     *
     * @param target   目标控件
     * @param imageUrl 图片链接
     */
    public static void loadRoundWithCache(ImageView target, final String imageUrl) {
        //加载并缓存圆角图片
        Glide.with(MyApplication.instance)
                .load(imageUrl)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)))
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.img_default_head)
                .error(R.drawable.img_default_head)
                .into(target);
    }
}
