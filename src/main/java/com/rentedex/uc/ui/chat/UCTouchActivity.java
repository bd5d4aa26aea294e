/*
 * Shows one chat image full screen and lets the user save it to the gallery. onCreate first shows
 * the thumbnail, then either displays the local file at imgUrl or starts SendPacketTask, which
 * asks the XMPP server for download details off the main thread. The reply, from onPostExecute or
 * from update when notified with an IQ, becomes a what=4 message for ImageViewHandler. That
 * handler downloads the image to a .temp file, renames it, shows it and points imgUrl at it
 * through message 5. openFileName and isDownloaded are shared with onDestroy, which removes a file
 * left by an unfinished download.
 */
package com.rentedex.uc.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.bean.FeedIQ;
import com.rentedex.uc.bean.Filetrans;
import com.rentedex.uc.business.listener.MyPacketListener;
import com.rentedex.uc.commmon.DomXMLReader;
import com.rentedex.uc.commmon.FileUtil;
import com.rentedex.uc.commmon.ScreenUtil;
import com.rentedex.uc.commmon.SendPacket;
import com.rentedex.uc.commmon.StringUtils;
import com.rentedex.uc.commmon.UCImageUtil;
import com.rentedex.uc.commmon.UploadUtil;
import com.rentedex.uc.ui.base.BaseActivity;
import com.rentedex.uc.utils.XmppUtils;
import com.rentedex.uc.widget.photoview.MyLinearLayout;
import com.rentedex.uc.widget.photoview.PhotoView;
import com.rentedex.uc.widget.photoview.PhotoViewAttacher;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

public class UCTouchActivity extends BaseActivity implements Observer, View.OnClickListener {
	private static final String TAG = "UCTouchActivity";
	private static String DIRECTORY_DCIM = "DCIM";// 系统的图片目录
	private static String DIRECTORY_CAMERA = "Camera";// 系统的照片目录
	private RelativeLayout rlHeaderView;
	private MyLinearLayout showImageContainer;
	private TextView tv_back;
	/**
	 * Local path of the full image; replaced by the downloaded file's path after a successful
	 * download, and read by saveFile.
	 */
	private String imgUrl;
	private Context context;
	private MyPacketListener listener;
	/**
	 * Picture id sent to the server and also used as the saved file's base name, e.g. id 42 is
	 * saved as 42.jpg.
	 */
	private String picID;
	private AppContext app;
	/**
	 * Filesystem path of the thumbnail, decoded directly with BitmapFactory.
	 */
	private String thumbImage;
	private LinearLayout ll_load_fail;
	private LinearLayout ll_progress;
	private SharedPreferences ipSp;
	private PopupWindow popUpWindow;
	private TextView progressTV;
	private ImageButton ib_pic_details;
	public String openFileName;
	private boolean isDownloaded = true;//判断是否下载完毕，未完成时onDestroy里删除文件
	
	@Override
	protected void onConnectionState(boolean connected) {

	}

	@Override
	protected void onNetworkState(boolean connected) {

	}

	public static final String DOWNLOAD_IMAGEURL_FLAG = "download_imageurl_flag";
	
	/**
	 * Created in onCreate on the main thread, so its messages and the download callbacks it starts
	 * update views on the UI thread.
	 */
	public Handler handler;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uc_scale);
		handler = new ImageViewHandler();
		app = (AppContext) getApplication();
		rlHeaderView = (RelativeLayout) findViewById(R.id.uc_rl_head);
		showImageContainer = (MyLinearLayout) findViewById(R.id.ll_show_image);
		tv_back = (TextView) findViewById(R.id.tv_back);
		progressTV = (TextView) findViewById(R.id.progressTV);
		ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
		ll_load_fail = (LinearLayout) findViewById(R.id.ll_load_fail);
		ib_pic_details = (ImageButton)findViewById(R.id.ib_pic_details);
		context = UCTouchActivity.this;
		ipSp = context.getSharedPreferences("global_config", MODE_PRIVATE);
		Intent intent = getIntent();
		// The starting intent must carry extras, and imageUrl must not be null, because new
		// File(imgUrl) below would throw on null.
		imgUrl = intent.getExtras().getString("imageUrl");
		picID = intent.getExtras().getString("picID");
		thumbImage = intent.getExtras().getString("thumbImage");
		// 先显示缩略图
		Bitmap thumbBitmap = BitmapFactory.decodeFile(thumbImage);
		// A thumbnail that cannot be decoded is skipped, leaving the container empty until the
		// full image arrives.
		if(thumbBitmap!=null){
			PhotoView thumbView = new PhotoView(context);
			thumbView.setImageBitmap(thumbBitmap);
			showImageContainer.removeAllViews();
			showImageContainer.addView(thumbView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		Log.i(TAG, TAG+".imgUrl="+imgUrl+",picID="+picID);
		listener = app.getPacketListener();
		File file = new File(imgUrl);
		// The details button is made visible only once the full image is on disk, either here or
		// in the download's onSuccess.
		if (file.exists()) {
			ll_progress.setVisibility(View.GONE);
			showPhotoView(imgUrl, context);
			ib_pic_details.setVisibility(View.VISIBLE);
		}else{
			SendPacketTask sendPacketTask = new SendPacketTask();
			// The argument order (app, JID, picID, flag) must match the index casts in
			// doInBackground.
			sendPacketTask.execute(app, AppContext.JID, picID, DOWNLOAD_IMAGEURL_FLAG);
		}
		tv_back.setOnClickListener(this);
		ib_pic_details.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_save:
			// saveFile returns 1 when copied, 2 when the target already exists or the source file
			// is missing, and -1 when no SD card is available or the path is empty.
			int savedStatus = saveFile(imgUrl,picID+".jpg");
			StringBuilder content = new StringBuilder();
			switch(savedStatus){
			case 1:
				content.append(getString(R.string.uc_save_success));
				break;
			case 2:
				content.append(getString(R.string.uc_save_unmodify));
				break;
			default:
				content.append(getString(R.string.uc_save_fail));
				break;
			}
			Toast.makeText(this, content.toString(), Toast.LENGTH_SHORT).show();
			// The save item lives in the popup, so the popup is closed once the toast has been
			// shown.
			if (popUpWindow!=null && popUpWindow.isShowing()) {
				popUpWindow.dismiss();
			}
			break;
			
		case R.id.tv_back:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
			
		case R.id.ib_pic_details:
			showMorePop();
			break;
			
			default:
				break;
		}
	}

	

	/**
	 * 弹出图片详情
	 */
	private void showMorePop() {
		//加载popwin
		View contentView = View.inflate(this, R.layout.activity_uctouch_more_popwind, null);

		TextView tv_save = (TextView) contentView.findViewById(R.id.tv_save);
		popUpWindow = new PopupWindow(contentView,
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popUpWindow.setOutsideTouchable(true);
		// A background drawable is set so that touches outside the popup can dismiss it.
		popUpWindow.setBackgroundDrawable(new BitmapDrawable());
		//设置此参数获得焦点，否则无法点击
		popUpWindow.setFocusable(true);
		// The offset is relative to the button, so the window moves left by its own measured width.
		contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popUpWindow.showAsDropDown(ib_pic_details,-contentView.getMeasuredWidth(),0);
		// tv_save routes to this activity's onClick, whose R.id.tv_save case performs the save.
		tv_save.setOnClickListener(this);
	}


	/**
	 * 实现观察者模式
	 * 
	 * @param o
	 * @param obj
	 */
	@Override
	public void update(Observable o, final Object obj) {
		if (obj instanceof IQ) {
			IQ receiveXML = (IQ) obj;
			Log.i(TAG, TAG+".receiveXML="+receiveXML.toXML());
			String packetID = receiveXML.getPacketID();
			if (DOWNLOAD_IMAGEURL_FLAG.equals(packetID)) {// 图片下载
				// Expiry is detected by a plain substring match on the serialized IQ for the
				// FILE_OVERTIME code attribute.
				if (receiveXML.toXML().contains("code=\"" + AppContext.FILE_OVERTIME + "\"")) {// 文件已过期
					handler.sendEmptyMessage(3);
				} else {
					// 文件下载地址
					Filetrans file = DomXMLReader.getNewFiletrans(receiveXML);
					// The target path is the images download directory plus the server file id,
					// e.g. id abc becomes <dir>abc.jpg.
					String fileName = UploadUtil.getDownloadFileDirByType("images") + file.getId() + ".jpg";
					Message  msg = Message.obtain();
					msg.what = 4;
					Bundle bundle = msg.getData();
					bundle.putString("fileName", fileName);
					bundle.putString("downloadUrl", file.getDownloadUrl());
					msg.setData(bundle);
					// Unlike onPostExecute, this path does not set openFileName, so onDestroy will
					// not remove a partial file from a download started here.
					handler.sendMessage(msg);
				}
			} 
		}
	}

	/**
	 * 展示图片
	 * 
	 * @param imagePath
	 *            图片路径。
	 * @param context
	 *            上下文。
	 */

	private void showPhotoView(String imagePath, Context context) {

		// 获得图片
		Bitmap bitmap = UCImageUtil.getBitmap(imagePath, ScreenUtil.getScreenWidth(context), ScreenUtil.getScreenHeight(context));
		// A fresh PhotoView replaces whatever the container holds, including the thumbnail view
		// added in onCreate.
		PhotoView pv_atta_image = new PhotoView(context);
		pv_atta_image.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				// Tapping the full image closes the viewer with the same slide animation as the
				// back button.
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		pv_atta_image.setImageBitmap(bitmap);
		showImageContainer.removeAllViews();
		showImageContainer.addView(pv_atta_image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	}

	/**
	 * 
	 * 保存文件
	 */
	private int saveFile(String imgUrl,String fileName) {
		int status = -1;
		if (FileUtil.checkSDCard()) {
			// 新建目录：DCIM/Camera
			File dir = new File(Environment.getExternalStorageDirectory(), DIRECTORY_DCIM + "/" + DIRECTORY_CAMERA);
			if (!dir.exists()) {
				dir.mkdir();
			}

			if(!StringUtils.isEmpty(imgUrl)){
				File file = new File(imgUrl);
				if (file.exists()) {
					File myCaptureFile = new File(dir,fileName);
					// An existing file with the same name is never overwritten; the method reports
					// status 2 instead.
					if (!myCaptureFile.exists()) {

						FileUtil.copyfile(file.getAbsolutePath(), myCaptureFile.getAbsolutePath(), true);
						// 通知图库更新
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri contentUri = Uri.fromFile(myCaptureFile);
						mediaScanIntent.setData(contentUri);
						// The media scanner broadcast makes the copied file appear in the system
						// gallery.
						this.sendBroadcast(mediaScanIntent);
						status = 1;
					}else{
						status = 2;
					}
				}else{
					status = 2;
				}
			}
		}
		return status;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
		// Returning false lets the system also handle the key after finish has already been
		// called.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops this activity from receiving further packet notifications after it is gone.
		if (listener != null) {
			listener.deleteObserver(this);
		}
		// isDownloaded turns false on the first progress callback and back to true only in
		// onSuccess, so this runs only when the activity closes mid-download.
		if (!isDownloaded && openFileName != null) {
			File file = new File(openFileName);
			file.delete();
			System.out.println("onDestroy里面删除东西了");
		}
	}

	/**
	 * 请求服务器获取图片下载地址
	 */
	private class SendPacketTask extends AsyncTask<Object, Void, IQ> {
		@Override
		protected IQ doInBackground(Object... params) {
			// Parameters are read by index in the order passed to execute in onCreate.
			AppContext app = (AppContext) params[0];
			XMPPConnection connection = app.getConnection();
			IQ result = null;
			if (connection != null) {
				// 请求服务器获取文件信息
				FeedIQ packet = SendPacket.getImageFileDownUrl((String) params[1], (String) params[2], (String) params[3]);
				// result stays null when there is no connection, and onPostExecute treats that as
				// a failed download.
				result = XmppUtils.queryIQwithPacketId(connection, packet);
			}
			return result;
		}

		@Override
		protected void onPostExecute(IQ receiveXML) {
			super.onPostExecute(receiveXML);
			if (receiveXML == null) {
				progressTV.setVisibility(View.GONE);
				ll_progress.setVisibility(View.GONE);
				// Message 2 also hides the progress layout, and additionally shows the failure
				// layout and clears the image.
				handler.sendEmptyMessage(2);
				
			} else {
				String packetID = receiveXML.getPacketID();
				if (DOWNLOAD_IMAGEURL_FLAG.equals(packetID)) {// 图片下载
					if (receiveXML.toXML().contains("code=\"" + AppContext.FILE_OVERTIME + "\"")) {// 文件已过期
						handler.sendEmptyMessage(3);
					} else {
						// 文件下载地址
						Filetrans file = DomXMLReader.getNewFiletrans(receiveXML);
						String fileName = UploadUtil.getDownloadFileDirByType("images") + file.getId() + ".jpg";
						Message  msg = Message.obtain();
						msg.what = 4;
						Bundle bundle = msg.getData();
						bundle.putString("fileName", fileName);
						// openFileName is set only on this path. onDestroy deletes it when
						// isDownloaded is still false.
						openFileName = fileName;
						bundle.putString("downloadUrl", file.getDownloadUrl());
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				}
			}
		}

	}

	/**
	 * Message codes: 2 means failure, 3 means the file has expired, 4 starts a download using the
	 * fileName and downloadUrl in its Bundle, and 5 carries the final local path in obj.
	 */
	class ImageViewHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				ll_progress.setVisibility(View.GONE);
				Toast.makeText(UCTouchActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
				ll_load_fail.setVisibility(View.VISIBLE);
				showImageContainer.removeAllViews();
				break;
			case 3:
				ll_progress.setVisibility(View.GONE);
				Toast.makeText(UCTouchActivity.this, "文件已过期", Toast.LENGTH_SHORT).show();
				break;
			case 4://开始下载
				final Bundle bundle = msg.getData();
				final String fileName = bundle.getString("fileName");
				// The download is written to fileName plus .temp and renamed only on success, so a
				// partial file never sits at the final name.
				final String cacheName = fileName+".temp";
				final String source = bundle.getString("downloadUrl");
				// 获取配置的ip
				String targetIp = ipSp.getString("KEY_HOST", "");
				// The server-supplied URL is passed with the host stored under KEY_HOST in
				// global_config before downloading.
				String downloadUrl = StringUtils.replaceHttpUrl(targetIp, source);
				Log.i(TAG, TAG+".fileName="+fileName+",downloadUrl="+downloadUrl);
				HttpUtils http = new HttpUtils();
				// Connection timeout of 5000 milliseconds.
				http.configTimeout(5000);
				http.download(downloadUrl, cacheName, true, false, new RequestCallBack<File>() {
					@Override
					public void onStart() {
						super.onStart();
						ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
						boolean hasConnect = mNetworkInfo != null && mNetworkInfo.isConnected();
						// Without an active network the failure message is posted; the request
						// itself is not cancelled here.
						if (!hasConnect) {
							progressTV.setVisibility(View.GONE);
							ll_progress.setVisibility(View.GONE);
							handler.sendEmptyMessage(2);
						}
					}
					@Override
					public void onLoading(long total, long current, boolean isUploading) {
						System.out.println("xutils:onLoading");
						// The division is done in long arithmetic before widening to double, e.g.
						// current 512 of total 2048 gives 25, shown as "25.0%".
						double percent = 100L * current / total;
						progressTV.setText(percent + "%");
						ll_progress.setVisibility(View.VISIBLE);
						// Marks the download as in progress so onDestroy knows a partial file may
						// remain.
						isDownloaded = false;
					};
					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						System.out.println("xutils:onSuccess");
						progressTV.setVisibility(View.GONE);
						ll_progress.setVisibility(View.GONE);
						File mFile = responseInfo.result;
						// Moves the finished .temp file to its final name before displaying it.
						mFile.renameTo(new File(fileName));
						showPhotoView(fileName, context);
						// Sent through the handler so imgUrl is updated by the same path as other
						// UI-state changes, letting a later save copy the downloaded file.
						Message  msg = Message.obtain(handler,5,fileName);
						handler.sendMessage(msg);
						isDownloaded = true;
						ib_pic_details.setVisibility(View.VISIBLE);
					};
					@Override
					public void onFailure(HttpException error, String msg) {
						System.out.println("xutils:onFailure");
						System.out.println("error:" + error.toString() + "msg:" + msg);
						progressTV.setVisibility(View.GONE);
						ll_progress.setVisibility(View.GONE);
						handler.sendEmptyMessage(2);
						File mFile = new File(fileName);
						mFile.delete();
					};
				});
				break;
				
			case 5:
				// From now on, saveFile and the details popup use the downloaded image's local
				// path.
				imgUrl = (String) msg.obj;
				break;
			}
		}
	}
}
