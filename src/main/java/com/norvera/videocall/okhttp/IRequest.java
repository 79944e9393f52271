package com.norvera.videocall.okhttp;

/**
 * @Description: 网络请求回调
 */
@SuppressWarnings("all")
public interface IRequest<T> {

    /**
     * 请求成功，gson解析成功时回调
     *
     * @param t 泛型
     */
    void onSuccess(T t);


    /**
     * 请求失败
     *
     * @param error 错误信息
     */
    void onFailure(String error);


    /**
     * 当前网络异常
     */
    void onNetworkError();

}
