/*
 * Shows the user's call log as a paged list that reloads from page one each time the fragment
 * resumes and appends further pages when the user pulls to load more. loadRecord posts the stored
 * user id, the page index and a page size of 15 to the call-log endpoint. Its callback either
 * replaces the list (page 1) or appends to it. On an error during load-more it rolls currentPage
 * back so the next attempt asks for the same page. The isShowLoading flag picks which indicator is
 * closed afterwards: the blocking progress dialog or the refresh layout's load-more footer.
 */
package com.norvera.videocall.ui.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvera.videocall.R;
import com.norvera.videocall.bean.RecordBean;
import com.norvera.videocall.okhttp.IRequest;
import com.norvera.videocall.okhttp.OkHttpUtil;
import com.norvera.videocall.ui.adapter.RecordAdapter;
import com.norvera.videocall.ui.fragment.base.BaseFragment;
import com.norvera.videocall.util.SPUtil;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页
 */
public class HomeFragment extends BaseFragment {

    /**
     * One-based page index sent as "index"; incremented before a load-more request and decremented
     * again when that request fails.
     */
    private int currentPage = 1;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView rvRecord;
    private TextView tvNoDataTip;

    /**
     * The adapter is built on this same list instance, so it is only mutated in place with
     * clear/addAll followed by notifyDataSetChanged, never reassigned.
     */
    private List<RecordBean.Record> recordList;
    private RecordAdapter recordAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting to 1 makes the response handler replace the list instead of appending, so
        // returning to the screen always shows fresh data.
        currentPage = 1;
        loadRecord(true);
    }

    @Override
    protected void initView(View rootView) {
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        rvRecord = rootView.findViewById(R.id.rvRecord);
        tvNoDataTip = rootView.findViewById(R.id.tvNoDataTip);
    }

    @Override
    protected void initListener() {
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            // The page advances before the request is sent; the error paths below undo it.
            currentPage++;
            loadRecord(false);
        });

        // The retry reuses the current value of currentPage rather than resetting it.
        tvNoDataTip.setOnClickListener(v -> loadRecord(true));
    }

    @Override
    protected void initData() {
        recordList = new ArrayList<>();
        recordAdapter = new RecordAdapter(recordList);
        rvRecord.setLayoutManager(new LinearLayoutManager(requireContext()));
        rvRecord.setAdapter(recordAdapter);
    }

    private void loadRecord(boolean isShowLoading) {
        if (isShowLoading) {
            showLoading(null);
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("telephone", SPUtil.readUserId());
        params.put("index", String.valueOf(currentPage));
        // Fixed page size of 15 rows per request.
        params.put("rows", "15");
        OkHttpUtil.doPostForm("https://server.example/api/videoApp/getCallLog", params, RecordBean.class, new IRequest<RecordBean>() {
            @Override
            public void onSuccess(RecordBean result) {
                // Closes the same indicator that was opened: the dialog for full loads, the
                // load-more footer for paged loads.
                if (isShowLoading) {
                    hideLoading();
                } else {
                    refreshLayout.finishLoadMore(true);
                }
                // Any code other than "0" is treated as an error; for a load-more the page
                // increment is undone and the server message is shown.
                if (!"0".equals(result.getCode())) {
                    if (!isShowLoading) currentPage--;
                    showToast(result.getMessage());
                    return;
                }

                if (currentPage == 1) {
                    recordList.clear();
                    // An empty or null first page leaves the list cleared and shows the no-data
                    // tip.
                    if (result.getLogList() == null || result.getLogList().isEmpty()) {
                        recordAdapter.notifyDataSetChanged();
                        tvNoDataTip.setVisibility(View.VISIBLE);
                    } else {
                        // Re-enables load-more, which an earlier empty later page may have
                        // switched off through finishLoadMoreWithNoMoreData.
                        refreshLayout.setNoMoreData(false);
                        recordList.addAll(result.getLogList());
                        recordAdapter.notifyDataSetChanged();
                        tvNoDataTip.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // An empty later page marks the end of the log, so the footer stops offering
                    // load-more.
                    if (result.getLogList() == null || result.getLogList().isEmpty()) {
                        refreshLayout.finishLoadMoreWithNoMoreData();
                    } else {
                        recordList.addAll(result.getLogList());
                        recordAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                if (isShowLoading) {
                    hideLoading();
                } else {
                    refreshLayout.finishLoadMore(true);
                    currentPage--;
                }
                // Messages containing "timeout" are replaced by a generic network toast; other
                // messages are shown as they are.
                if (errorMsg.contains("timeout")) {
                    showToast("网络异常，请稍后重试");
                } else {
                    showToast(errorMsg);
                }
            }

            @Override
            public void onNetworkError() {
                // Same indicator handling and page rollback as onFailure, but always with a fixed
                // "network unavailable" message.
                if (isShowLoading) {
                    hideLoading();
                } else {
                    refreshLayout.finishLoadMore(true);
                    currentPage--;
                }
                showToast("网络不可用");
            }
        });
    }
}
