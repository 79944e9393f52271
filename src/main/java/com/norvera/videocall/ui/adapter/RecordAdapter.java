/*
 * Binds one call-record row in four TextViews, each with a 40×40 left icon and a label whose fixed
 * five-character prefix keeps the default colour while the value after it turns grey. A videoType
 * of "0" selects the video icon and text, and any other value the audio ones. A callFlag of "0"
 * shows the call time and duration, while any other value shows the dialing time and a red
 * missed-call label. The row layout comes from getItemLayoutId through BaseRecyclerViewAdapter.
 */
package com.norvera.videocall.ui.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norvera.videocall.R;
import com.norvera.videocall.bean.RecordBean;
import com.norvera.videocall.ui.adapter.base.BaseRecyclerViewAdapter;
import com.norvera.videocall.ui.adapter.base.BaseViewHolder;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RecordAdapter extends BaseRecyclerViewAdapter<RecordBean.Record> {
    public RecordAdapter(List<RecordBean.Record> list) {
        super(list);
    }

    @Override
    protected void bindData(BaseViewHolder holder, RecordBean.Record item, int position) {
        TextView tvName = holder.getView(R.id.tvName);
        TextView tvType = holder.getView(R.id.tvType);
        TextView tvTime = holder.getView(R.id.tvTime);
        TextView tvDuration = holder.getView(R.id.tvDuration);

        final Drawable nameIcon = ContextCompat.getDrawable(holder.getContext(), R.drawable.img_name);
        if(nameIcon != null) {
            // setCompoundDrawables draws nothing unless bounds are set; 40×40 pixels keeps all
            // four icons the same size.
            nameIcon.setBounds(0, 0, 40, 40);
            tvName.setCompoundDrawables(nameIcon, null, null, null);
        }
        final SpannableString ssName = new SpannableString("学生姓名：" + item.getStudentName());
        // Index 5 is where the value starts, after the five-character prefix of four characters
        // and a full-width colon.
        ssName.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), 5, ssName.length(), 0);
        tvName.setText(ssName);

        final Drawable typeIcon;
        SpannableString ssType;
        if(item.getVideoType().equals("0")) {
            typeIcon = ContextCompat.getDrawable(holder.getContext(), R.drawable.img_video);
            ssType = new SpannableString("通话类型：视频");
        }
        else {
            typeIcon = ContextCompat.getDrawable(holder.getContext(), R.drawable.img_audio);
            ssType = new SpannableString("通话类型：语音");
        }
        if(typeIcon != null) {
            typeIcon.setBounds(0,0,40,40);
            tvType.setCompoundDrawables(typeIcon,null,null,null);
        }
        ssType.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), 5, ssType.length(), 0);
        tvType.setText(ssType);

        Drawable timeIcon = ContextCompat.getDrawable(holder.getContext(), R.drawable.img_time);
        if(timeIcon != null) {
            timeIcon.setBounds(0, 0, 40, 40);
            tvTime.setCompoundDrawables(timeIcon, null, null, null);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String time;
        // callTime is read as epoch milliseconds; an empty or null value shows the unknown label
        // instead of being parsed.
        if(TextUtils.isEmpty(item.getCallTime())) time = "未知";
        else time = sdf.format(Long.parseLong(item.getCallTime()));

        SpannableString ssTime;
        // callFlag "0" labels the time as the call time, and any other value labels it as the
        // dialing time.
        if(item.getCallFlag().equals("0"))
            ssTime = new SpannableString("通话时间：" + time);
        else ssTime = new SpannableString("呼叫时间：" + time);
        ssTime.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), 5, ssTime.length(), 0);
        tvTime.setText(ssTime);

        Drawable durationIcon = ContextCompat.getDrawable(holder.getContext(), R.drawable.img_duration);
        if(durationIcon != null) {
            durationIcon.setBounds(0, 0, 40, 40);
            tvDuration.setCompoundDrawables(durationIcon, null, null, null);
        }

        SpannableString ssDuration;
        if(item.getCallFlag().equals("0")) {
            ssDuration = new SpannableString("通话时长：" + formatDuration(item.getDuration()));
            ssDuration.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), 5, ssDuration.length(), 0);
        } else {
            ssDuration = new SpannableString("未接听");
            // The missed-call text has no prefix, so the red span covers it from index 0.
            ssDuration.setSpan(new ForegroundColorSpan(Color.parseColor("#ff0000")), 0, ssDuration.length(), 0);
        }
        tvDuration.setText(ssDuration);
    }

    /**
     * Turns a count of seconds into minutes and seconds: "125" gives 2 minutes 5 seconds, "120"
     * gives just 2 minutes, "45" gives 45 seconds, and non-numeric text gives an error label.
     */
    private String formatDuration(String duration) {
        try {
            int time = Integer.parseInt(duration);
            if (time == 0) return "0秒";
            int minute = time / 60;
            int second = time % 60;
            if (minute == 0) return second + "秒";
            if (second == 0) return minute + "分钟";
            return minute + "分钟" + second + "秒";
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return "数据异常";
        }
    }

    @Override
    protected int getItemLayoutId() {
        // BaseRecyclerViewAdapter inflates this layout for each row before bindData runs.
        return R.layout.item_record;
    }
}
