/*
 * Keeps four in-memory maps from string ids to chat UI objects: a voice view paired with its
 * direction, a progress bar, a chat message and an image view. Entries are put, fetched and
 * removed by the same id, and putting an id that is already present replaces the old value. clear
 * empties all four maps at once. The single instance is built by a holder class on the first
 * getInstance call.
 */
package com.rentedex.uc.business.cache;

import android.util.Pair;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.rentedex.uc.bean.ChatMessage;

import java.util.HashMap;

public class ImageViewCache {

	private static class SingletonHolder {
		private static ImageViewCache instance = new ImageViewCache();
	}

	public static ImageViewCache getInstance() {
		return SingletonHolder.instance;
	}

	private ImageViewCache() {
	}

	/**
	 * Each pair stores the direction as first and the ImageView as second, keyed by talkId.
	 */
	private HashMap<String, Pair<Integer, ImageView>> imageCache = new HashMap<String, Pair<Integer, ImageView>>();

	public void addVoiceView(String talkId, int direction, ImageView imageView) {
		imageCache.put(talkId, Pair.create(direction, imageView));
	}

	public void removeVoiceView(String talkId) {
		imageCache.remove(talkId);
	}

	public Pair<Integer, ImageView> getVoiceView(String talkId) {
		// Returns null when nothing is registered for talkId.
		return imageCache.get(talkId);
	}

	private HashMap<String, ProgressBar> progressBarCache = new HashMap<String, ProgressBar>();

	public void addProgressBar(String voiceId, ProgressBar progressBar) {
		progressBarCache.put(voiceId, progressBar);

	}

	public void removeProgressBar(String voiceId) {
		progressBarCache.remove(voiceId);
	}

	public ProgressBar getProgressBar(String voiceId) {
		return progressBarCache.get(voiceId);
	}

	/**
	 * Resets all four maps, including the message and image view maps declared further down.
	 */
	public void clear() {
		imageCache.clear();
		progressBarCache.clear();
		messageCache.clear();
		imageViewCache.clear();
	}

	private HashMap<String, ChatMessage> messageCache = new HashMap<String, ChatMessage>();

	public void addChatMessage(String voiceId, ChatMessage message) {
		messageCache.put(voiceId, message);

	}

	public void removeChatMessage(String voiceId) {
		messageCache.remove(voiceId);
	}

	public ChatMessage getChatMessage(String voiceId) {
		return messageCache.get(voiceId);
	}

	private HashMap<String, ImageView> imageViewCache = new HashMap<String, ImageView>();

	public void addImageView(String voiceId, ImageView imageView) {
		imageViewCache.put(voiceId, imageView);

	}

	public void removeImageView(String voiceId) {
		imageViewCache.remove(voiceId);
	}

	public ImageView getImageView(String voiceId) {
		return imageViewCache.get(voiceId);
	}

}
