/*
 * Starts UploadService for chat voice and image uploads through a lazily created singleton. Both
 * public methods share one private helper and differ only in the type extra.
 */
package com.rentedex.uc.business.base;

import android.content.Context;
import android.content.Intent;

import com.rentedex.uc.bean.ChatMessage;
import com.rentedex.uc.business.chat.UploadService;

/**
 * 跳转管理类
 */
public class JumpManager {

    /**
     * The holder class defers creating the instance until getInstance first runs, and class
     * loading makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static JumpManager instance = new JumpManager();
    }

    private JumpManager() {
    }

    public static JumpManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     *  桥
     */
    private void startUploadService(Context context, ChatMessage message, String chatTo, String type) {
        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra("type", type);
        // The chatTo extra is filled from message.getBare().
        intent.putExtra("chatTo", message.getBare());
        intent.putExtra("message", message);
        context.startService(intent);
    }

    /**
     * 语音上传
     */
    public void startUploadVoiceService(Context context, ChatMessage message, String chatTo) {
        startUploadService(context, message, chatTo, "microtalk");
    }

    /**
     * 点击跳转发送图片
     */
    public void startUploadPicService(Context context, ChatMessage message, String chatTo) {
        startUploadService(context, message, chatTo, "image");
    }

}
