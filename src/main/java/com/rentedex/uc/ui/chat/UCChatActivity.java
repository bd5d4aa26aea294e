/*
 * Runs a single or group chat screen over an XMPP connection: it shows stored history from the
 * local DAO in a pull-to-refresh list and sends text with expressions, recorded voice, pictures,
 * videos, files and contact cards. Each outgoing message is written to the DAO and posted to
 * listViewHandler with what 1, whose arg1 decides whether it is then sent directly or handed to an
 * upload service. Server IQ replies reach update() as an Observer of the packet listener and are
 * routed by packet ID, mostly into handler messages so list and view changes run on the main
 * thread. Voice recording shares RECODE_STATE between touch events, a counting thread and
 * imgHandle.
 */
package com.rentedex.uc.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.bean.ChatMessage;
import com.rentedex.uc.bean.Expressions;
import com.rentedex.uc.bean.Filetrans;
import com.rentedex.uc.bean.Microtalk;
import com.rentedex.uc.bean.MicrotalkMessage;
import com.rentedex.uc.bean.RecentContacts;
import com.rentedex.uc.bean.UcChatParam;
import com.rentedex.uc.bean.UcMessage;
import com.rentedex.uc.bean.UserMember;
import com.rentedex.uc.bean.VCardInfo;
import com.rentedex.uc.bean.VCardMessage;
import com.rentedex.uc.bean.VideoMessage;
import com.rentedex.uc.business.base.JumpManager;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.business.cache.ImageViewCache;
import com.rentedex.uc.business.cache.PersonHeadCache;
import com.rentedex.uc.business.chat.task.FileUploadTask;
import com.rentedex.uc.business.chat.task.MyIntentService;
import com.rentedex.uc.business.chat.task.UCChatImageAsyncLoader;
import com.rentedex.uc.business.chat.task.VideoUploadTask;
import com.rentedex.uc.commmon.DateUtil;
import com.rentedex.uc.commmon.DomXMLReader;
import com.rentedex.uc.commmon.ExpressionUtil;
import com.rentedex.uc.commmon.FileUtil;
import com.rentedex.uc.commmon.ImageUtil;
import com.rentedex.uc.commmon.SendPacket;
import com.rentedex.uc.commmon.StringUtils;
import com.rentedex.uc.commmon.TimeUtil;
import com.rentedex.uc.commmon.UploadUtil;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.ui.HomeActivity;
import com.rentedex.uc.ui.base.BaseActivity;
import com.rentedex.uc.ui.chat.adapter.ChattingAdapter;
import com.rentedex.uc.ui.chat.selectfile.FileSelectActivity;
import com.rentedex.uc.ui.group.GroupDatailsActivity;
import com.rentedex.uc.ui.persondetails.PersonDatailsActivity;
import com.rentedex.uc.utils.DialogUtils;
import com.rentedex.uc.utils.ImageUtile;
import com.rentedex.uc.utils.RecentContactUtils;
import com.rentedex.uc.utils.log.Logger;
import com.rentedex.uc.utils.old.FileOpenUtils;
import com.rentedex.uc.utils.old.UCContactUtils;
import com.rentedex.uc.widget.XPListView;
import com.rentedex.uc.widget.XPListView.IXListViewListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message.Type;

/**
 * Serves as its own listener for list refresh (onCreate), view clicks (initView and
 * initOnclickListener), the proximity sensor (onResume) and packet notifications (onCreate), so
 * those callbacks below all run on this one instance.
 */
public class UCChatActivity extends BaseActivity implements IXListViewListener, OnItemClickListener,
        OnItemLongClickListener, SensorEventListener, OnClickListener, Observer {

    protected static final String TAG = UCChatActivity.class.getSimpleName();

    /**
     * Static and passed unchanged into every ChatMessage built here; this class never assigns it,
     * so it stays 0 unless other code writes it.
     */
    public static long lastChattime = 0L;

    /**
     * Pull-to-refresh list of the conversation; onRefresh loads older pages into it and onLoad
     * stops its spinners.
     */
    @ViewInject(R.id.chatting_history_lv)
    public XPListView chatHistoryLv;
    private GridView faceGridView;
    /**
     * Stays null until listViewHandler case 1 first runs and creates it over messages;
     * reSentTextMessage, reSendVcardMessage, case 6, the file-upload cases and the upload-state
     * broadcasts call it and so expect that first page or message to have arrived.
     */
    public ChattingAdapter chatHistoryAdapter;
    /**
     * Backs the adapter, oldest at index 0 and newest at the end: case 1 appends a message or
     * replaces the whole list, case 6 inserts older rows at the front, and the upload-state code
     * finds rows by timestamp or file id.
     */
    public List<ChatMessage> messages = new ArrayList<ChatMessage>();
    private UCChatImageAsyncLoader asyncImageLoader;
    /**
     * The activity itself, set in initView; handlers, callbacks and background tasks use it for
     * toasts, services, resources and content queries.
     */
    public Activity context;

    private String myJid, myName;
    /**
     * chatType is either chat or groupchat and selects packet types and names throughout; chatto
     * is the JID of the peer or group and keys the history query, the DAO updates and every
     * outgoing packet.
     */
    private String chatType, chatto;
    private String groupname;
    private String toName;
    private DisplayMetrics displayMetrics;
    private InputMethodManager inputMethod;
    /**
     * The listViewHandler of the newest instance: static, so each onCreate replaces it, and the
     * upload tasks, the adapter and the packet callbacks post to whichever instance set it last.
     */
    public static Handler handler;
    public Handler handlerService;
    private HashMap<String, ImageView> imageMap;
    /**
     * Filled by update() for chat_member_imageurl_flag replies: the key is the member JID and the
     * value holds image URL, JID and member id in that order; the same map is handed to the
     * adapter.
     */
    private HashMap<String, String[]> memberMap;
    private ImageView reFreshList;
    private String memberId;
    private OrgMemberinfoVo memberinfoVo;
    private AppContext application;
    @ViewInject(R.id.button_shoplistforarea_map)
    private ImageView earIv;

    /**
     * The global_config preferences: they hold the saved audio mode under VOICE_MODE_KEY and the
     * KEY_HOST value that update() passes to StringUtils.replaceHttpUrl for voice and thumbnail
     * download URLs.
     */
    private SharedPreferences ipSp;

    /**
     * Static path of the last recording whose recorder started; record() sets it only after
     * start() succeeds, and uploadAmr renames that file to the talk id.
     */
    private static String amrPath;
    @ViewInject(R.id.iv_voice)
    private ImageView ivVoice;

    @ViewInject(R.id.iv_face)
    private ImageView ivface;

    @ViewInject(R.id.iv_add)
    private ImageView ivAdd;

    @ViewInject(R.id.et_input_text)
    private EditText textEditor;

    @ViewInject(R.id.iv_send)
    private TextView ivSend;

    @ViewInject(R.id.iv_record_press)
    private ImageView ivRecordPress;

    @ViewInject(R.id.rl_face)
    private RelativeLayout rlFace;

    @ViewInject(R.id.ll_add_more)
    private LinearLayout llAddMore;

    @ViewInject(R.id.rl_record_view)
    private RelativeLayout rlRecordView;

    @ViewInject(R.id.iv_keyboard)
    private ImageView ivKeyBoard;

    @ViewInject(R.id.rl_msg_edit)
    private RelativeLayout rl_msg_edit;

    private String imageThumbid, imageid, imageThumbUrl, imageThumbId;

    private AudioManager mAudioManager;
    /**
     * True while audio plays through the speaker (MODE_NORMAL), false for the earpiece or a
     * headset; the ear button, restoreVoiceMode and HeadsetPlugReceiver keep it in step with the
     * icon.
     */
    private boolean speakerOn = true;

    /**
     * Set true just before HomeActivity is started from setRenameResult.
     */
    public static boolean tag_tomsg = false;

    /**
     * The local* fields hold the last picked picture, video or file between the activity result
     * and the server reply that carries the upload URL, so a new pick made before that reply
     * overwrites them.
     */
    private String localFileName;

    private String localFilePath;

    private String localFileSize;
    private String localVideoPath;

    private String localSelectImageThumb;

    private String localSelectImage;
    private IntentFilter filter;

    private UnReadCountReceiver unReadCountReceiver;

    @ViewInject(R.id.tv_back_button)
    private TextView chatBackButton;

    private RelativeLayout rlConnectHeader;
    private TextView tv_center;

    @ViewInject(R.id.button_group)
    private ImageView buttonGroup;
    @ViewInject(R.id.uc_chatting_username)
    private TextView chatting_username;

    private HeadsetPlugReceiver headsetPlugReceiver;
    /**
     * Last plugged state seen by HeadsetPlugReceiver, 0 when unplugged; an unplug resets the audio
     * mode only if this was above 0.
     */
    private int headsetPlugState;

    @ViewInject(R.id.tv_recording_second)
    private TextView tv_recording_second;

    private GestureDetector myGesture;

    /**
     * Recording state shared by the touch listener, lockReceiver, imgHandle and the counting
     * thread: RECORD_NO (0) idle or failed, RECORD_ING (1) recording, RECORD_END (5) stopped. The
     * counting loop and the volume ticks run only while it equals RECORD_ING, so every stop path
     * must move it away from that value.
     */
    private int RECODE_STATE = 0;
    private int RECORD_ING = 1;
    private int RECORD_END = 5;
    private int RECORD_NO = 0;

    /**
     * Timer and task that animate the voice bubble during playback; index is the current frame, 0
     * to 2, and keeps its value from one playback to the next.
     */
    Timer mTimer = null;
    TimerTask mTimerTask = null;
    int index = 1;

    /**
     * Timer, task and frame for the pulsing record button driven by recordVoiceAnimation.
     */
    Timer voiceTimer = null;
    TimerTask voiceTimerTask = null;
    int voiceIndex = 0;

    AudioAnimationHandler audioAnimationHandler = null;
    VoiceAnimationHandler voiceAnimationHandler = null;

    /**
     * Static progress dialog built with the uc_progress layout; listViewHandler dismisses it in
     * cases 7 and 13 once a download ends or fails.
     */
    public static Dialog dialog;

    /**
     * Replaced by a new player on each playVoice call that starts audio; onDestroy releases
     * whichever one is current.
     */
    public MediaPlayer mMediaPlayer = new MediaPlayer();
    private File mRecAudioFile;
    private File mRecAudioPath;

    private MediaRecorder mMediaRecorder;
    /**
     * Seconds recorded so far, counted by the recording thread in 0.2 s steps from 0; compared
     * with MIN_TIME to reject short clips and with MAX_TIME to end long ones.
     */
    private float recodeTime = 0.0f;
    /**
     * Last sampled recorder amplitude, mapped to a volume image by setDialogImage and reset to 0
     * when recording stops.
     */
    private double voiceValue = 0.0;

    /**
     * Recording limit in seconds; the counting loop asks imgHandle to finish at this point, and
     * the last nine seconds before it show a countdown.
     */
    private float MAX_TIME = 60;

    private float MIN_TIME = 1;
    /**
     * Key in the UC_CACHE preferences for the unsent draft: the group name or peer name followed
     * by _temp, written in onPause and read in onCreate.
     */
    private String chatToTemp = "";
    private SharedPreferences sp;

    @ViewInject(R.id.rl_record_cancel)
    private RelativeLayout rl_record_cancel;

    @ViewInject(R.id.ll_record_top)
    private LinearLayout ll_record_top;

    private boolean atTop;
    private boolean deleteVoiceFlag = false;
    @ViewInject(R.id.ll_record_iphone)
    private LinearLayout ll_record_iphone;

    @ViewInject(R.id.iv_record_iphone)
    private ImageView iv_record_iphone;
    @ViewInject(R.id.iv_record_volume)
    private ImageView iv_record_volume;
    @ViewInject(R.id.iv_record_cancel)
    private ImageView iv_record_cancel;
    @ViewInject(R.id.tv_recording_cancel)
    private TextView tv_recording_cancel;
    /**
     * Screen Y of the top of the record bar and of the top of the edit row, taken on each press; a
     * finger strictly between the two is in the cancel zone.
     */
    private int moveMinY;
    private int moveMaxY;

    /**
     * Countdown images picked in imgHandle case 1 as cuttimes[secondsLeft + 1]; for example
     * recodeTime 55.4 gives secondsLeft (int) 4.6 = 4 and image index 5.
     */
    private int[] cuttimes = { R.drawable.uc_record_cut_time0, R.drawable.uc_record_cut_time1,
            R.drawable.uc_record_cut_time2, R.drawable.uc_record_cut_time3, R.drawable.uc_record_cut_time4,
            R.drawable.uc_record_cut_time5, R.drawable.uc_record_cut_time6, R.drawable.uc_record_cut_time7,
            R.drawable.uc_record_cut_time8, R.drawable.uc_record_cut_time9 };

    // Ends a running recording when the screen turns off
    BroadcastReceiver lockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Same ending as ACTION_UP but without the member-id check: a clip shorter than
            // MIN_TIME is dropped and the state goes back to RECORD_NO, a long enough one is
            // listed and uploaded.
            if (RECODE_STATE == RECORD_ING) {
                RECODE_STATE = RECORD_END;
                stop();
                voiceValue = 0;
                if (deleteVoiceFlag) {
                    showToastMessage(getString(R.string.uc_voice_cancel));
                } else if (recodeTime < MIN_TIME) {
                    RECODE_STATE = RECORD_NO;
                    showToastMessage(getString(R.string.uc_voice_too_short));
                } else {
                    if (mRecAudioFile != null && mRecAudioFile.exists()) {
                        showVoiceMessage(mRecAudioFile.getAbsolutePath(), (int) recodeTime);
                    } else {
                        showToastMessage(getString(R.string.uc_voice_too_short));
                    }
                }
            }
            // Registered again on every press, so it removes itself after one delivery; ACTION_UP
            // then finds it already gone.
            context.unregisterReceiver(lockReceiver);
        }
    };
    @ViewInject(R.id.rl_chat_nothing)
    private RelativeLayout nothingView;

    private UcChatParam params;

    /**
     * Draws one playback frame on a voice bubble per message: what 0 to 2 are the three frames,
     * any other value restores the still icon. A pair.first of 8 picks the ic_from_voice images,
     * anything else the ic_to_voice images.
     */
    class AudioAnimationHandler extends Handler {
        ImageView imageView;
        boolean isleft;

        public AudioAnimationHandler(Pair<Integer, ImageView> pair) {
            this.imageView = pair.second;
            this.isleft = pair.first == 8;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    imageView.setImageResource(isleft ? R.drawable.ic_from_voice_3 : R.drawable.ic_to_voice_3);
                    break;
                case 1:
                    imageView.setImageResource(isleft ? R.drawable.ic_from_voice_2 : R.drawable.ic_to_voice_2);
                    break;
                case 0:
                    imageView.setImageResource(isleft ? R.drawable.ic_from_voice_1 : R.drawable.ic_to_voice_1);
                    break;
                default:
                    imageView.setImageResource(isleft ? R.drawable.ic_from_voice : R.drawable.ic_to_voice);
                    break;
            }
        }
    }

    /**
     * Each message redraws the volume image through setDialogImage; vHandler holds an instance.
     */
    class voiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            setDialogImage();
        }
    }

    /**
     * Supplies the expression grid: each item is a drawable id, and the negative keys appended by
     * prepareExpressionData mark blank cells and the delete key. getItem returns the position, not
     * the id.
     */
    public class GridAdapter extends BaseAdapter {

        private List<Integer> data;

        private LayoutInflater inflater;

        public GridAdapter(Context context, List<Integer> data) {
            Log.d(TAG, "ImageAdapter 1");
            this.data = data;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.data.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh cell is inflated for every call, so convertView is never reused.
            View view = inflater.inflate(R.layout.uc_chatting_item_grid, null);
            ImageView faceView = (ImageView) view.findViewById(R.id.chat_grid_imageview);
            ImageView delete = (ImageView) view.findViewById(R.id.chat_grid_imageview_delete);

            Integer key = data.get(position);

            // -1 and -2 are empty cells, -3 is the delete key
            if (key == -1 || key == -2) {
            } else if (key == -3) {
                delete.setVisibility(View.VISIBLE);
                faceView.setVisibility(View.GONE);
            } else {
                faceView.setImageResource(key);
            }
            return view;
        }
    }

    /**
     * Swaps the record button background to the matching animation frame for what 0 to 2; other
     * values leave it as it is.
     */
    class VoiceAnimationHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    ivRecordPress.setBackgroundResource(R.drawable.ic_voice_anim3);
                    break;
                case 1:
                    ivRecordPress.setBackgroundResource(R.drawable.ic_voice_anim2);
                    break;
                case 0:
                    ivRecordPress.setBackgroundResource(R.drawable.ic_voice_anim1);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView adds content, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uc_chatting);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Fills the @ViewInject fields from the layout just set, so it must follow setContentView
        // and precede any use of those views.
        ViewUtils.inject(this);
        // Sets context and dialog; the UC_CACHE read below goes through context, so this call has
        // to come first.
        initView();
        ipSp = getSharedPreferences("global_config", Activity.MODE_PRIVATE);
        myGesture = new GestureDetector(this, new MyGesture());
        imageMap = new HashMap<String, ImageView>();
        memberMap = new HashMap<String, String[]>();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        inputMethod = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        sp = context.getSharedPreferences("UC_CACHE", MODE_PRIVATE);
        application = (AppContext) getApplication();
        // Both handlers are created here on the main thread and so handle their messages there;
        // the static handler now points at this instance.
        handler = new listViewHandler();
        handlerService = new ServiceHandler();
        // Needs earIv, injected above, and ipSp, so it comes after both.
        restoreVoiceMode();
        UCDao dao = GlobalEntityCache.getInstance(application).getUcdao();
        int totalUnRead = dao.getTotalUnRead();
        // The back button shows the unread total, capped: 7 unread shows 7 in parentheses, 150
        // shows 99+, and 0 shows the bare label.
        if (totalUnRead != 0) {
            if (totalUnRead > 99) {
                chatBackButton.setText("消息(99+)");
            } else {
                chatBackButton.setText("消息(" + totalUnRead + ")");
            }
        } else {
            chatBackButton.setText("消息");
        }
        unReadCountReceiver = new UnReadCountReceiver();
        // Actions handled by UnReadCountReceiver; the filter is registered in onStart and removed
        // in onStop.
        filter = new IntentFilter("uc.intent.action.unread.conut");
        filter.addAction("uc.intent.action.voice.uploadstate");
        filter.addAction("uc.intent.action.pic.uploadstate");
        filter.addAction("uc.intent.action.chatto.disable");
        // The headset broadcast is sticky, so registering delivers the current plug state right
        // away.
        registerHeadsetPlugReceiver();

        chatHistoryLv.setXListViewListener(this);
        chatHistoryLv.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return myGesture.onTouchEvent(event);
            }
        });

        // Makes update() receive every packet the listener reports; onDestroy removes this
        // observer again.
        if (application.getPacketListener() != null) {
            application.getPacketListener().addObserver(this);
        }

        Intent intent = getIntent();
        memberinfoVo = (OrgMemberinfoVo) intent.getSerializableExtra("UC_MEMBERINFO");

        // UC_CHAT is required: every chat field below comes from it, so a missing extra fails
        // here.
        params = intent.getParcelableExtra("UC_CHAT");
        groupname = params.getGroupName();
        myJid = params.getMyJid();
        // Full JID with resource, used as the sender on every outgoing packet built in this class.
        AppContext.JID = myJid + "/" + "ucandroid";
        myName = params.getMyName();
        chatto = params.getChatTo();
        toName = params.getToName();

        chatType = params.getChatType();
        memberId = params.getMemberId();

        // Fallback when no member info was passed, so onStart's unread reset and the person-detail
        // button still have a JID and a name.
        if (memberinfoVo == null) {
            memberinfoVo = new OrgMemberinfoVo();
            memberinfoVo.setJid(chatto);
            memberinfoVo.setName(toName);
        }

        // A contact card handed in by the caller as JSON; forwardCardMessage sends it once when
        // the screen opens.
        cardInfo = intent.getStringExtra("cardInfo");

        // Marks this chat as the open one; onStart sets it again and onStop clears it.
        application.setNowChatTo(chatto);

        asyncImageLoader = new UCChatImageAsyncLoader(this);

        // With no chat partner neither is the card forwarded nor history loaded.
        if (!TextUtils.isEmpty(chatto)) {
            forwardCardMessage();
            getHistoryMsgList(null);
        }

        // A group uses the group name as title, draft key and toName; a single chat keeps the peer
        // name for all three.
        if ("groupchat".equals(chatType)) {
            toName = groupname;
            chatToTemp = groupname + "_temp";
            chatting_username.setText(groupname);
            buttonGroup.setBackgroundResource(R.drawable.uc_chat_groupdetail);
            buttonGroup.setOnClickListener(this);
        } else {
            buttonGroup.setBackgroundResource(R.drawable.uc_chat_persondetail);
            buttonGroup.setOnClickListener(this);
            chatting_username.setText(toName);
            chatToTemp = toName + "_temp";
            // Without a member id a single chat refuses to send; the memberid reply handled in
            // update() fills it through GET_MEMBER_ID.
            if (TextUtils.isEmpty(memberId)) {
                XMPPConnection conn = application.getConnection();
                if (conn != null) {
                    SendPacket.getMemberDetailInfoByJid(conn, chatto, "memberid");
                }
            }
        }
        // Restores the saved draft and shows the send button instead of the add button when the
        // draft is not empty.
        String chatToTempStr = sp.getString(chatToTemp, "");

        if (chatToTempStr.length() > 0) {
            if (ivAdd.getVisibility() == View.VISIBLE) {
                ivAdd.setVisibility(View.GONE);
            }

            if (ivSend.getVisibility() == View.GONE) {
                ivSend.setVisibility(View.VISIBLE);
            }
        } else {
            if (ivAdd.getVisibility() == View.GONE) {
                ivAdd.setVisibility(View.VISIBLE);
            }

            if (ivSend.getVisibility() == View.VISIBLE) {
                ivSend.setVisibility(View.GONE);
            }

        }
        // The draft is rendered with expression images and the cursor put at its end.
        textEditor.setText(ExpressionUtil.getSpannable(context, chatToTempStr, 0, 25));
        textEditor.setSelection(textEditor.getEditableText().toString().length());

        textEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty, so the add button comes back and send is
                // hidden.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    if (ivAdd.getVisibility() == View.GONE) {
                        ivAdd.setVisibility(View.VISIBLE);
                    }

                    if (ivSend.getVisibility() == View.VISIBLE) {
                        ivSend.setVisibility(View.GONE);
                    }
                } else {
                    if (ivAdd.getVisibility() == View.VISIBLE) {
                        ivAdd.setVisibility(View.GONE);
                    }

                    if (ivSend.getVisibility() == View.GONE) {
                        ivSend.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        initOnclickListener();

        textEditor.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the input closes the expression and attachment panels; returning false
                // lets the EditText still take the touch and show the keyboard.
                if (rlFace.isShown()) {
                    rlFace.setVisibility(View.GONE);
                }
                hideAddMore();
                return false;
            }
        });

        // Placeholder recorder; record() builds a new one for each recording.
        mMediaRecorder = new MediaRecorder();
        ivRecordPress.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {

                    case MotionEvent.ACTION_DOWN:
                        // A new recording stops any voice that is playing.
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            mMediaPlayer.stop();
                        }
                        // A second press while already recording is ignored, so only one recorder
                        // and one counting thread run at a time.
                        if (RECODE_STATE != RECORD_ING) {
                            ivRecordPress.setBackgroundResource(R.drawable.uc_record_pressed);
                            // The record bar is shown first so its screen position can be read as
                            // the top of the cancel zone.
                            ll_record_top.setVisibility(View.VISIBLE);
                            int[] location = new int[2];
                            ll_record_top.getLocationOnScreen(location);
                            moveMinY = location[1];

                            rl_msg_edit.getLocationOnScreen(location);
                            moveMaxY = location[1];

                            System.out.println("moveMinY=" + moveMinY + ";moveMaxY=" + moveMaxY);
                            IntentFilter intentFilter = new IntentFilter();
                            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                            // Ends the recording if the screen turns off while the finger is still
                            // down.
                            context.registerReceiver(lockReceiver, intentFilter);
                            // The state must be RECORD_ING before startRecordThread starts, because the
                            // counting loop runs only in that state.
                            RECODE_STATE = RECORD_ING;
                            mRecAudioPath = new File(FileUtil.setMkdir(UCChatActivity.this));
                            if (!mRecAudioPath.exists())
                                mRecAudioPath.mkdir();
                            record();
                            startRecordThread();
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        int moveY = (int) event.getRawY();
                        // Whole seconds before MAX_TIME, e.g. 60 - 53.6 = 6.4 gives 6.
                        int secondsLeft = (int) (MAX_TIME - recodeTime);
                        // Finger between the top bar and the edit row means "cancel"
                        if (moveY > moveMinY && moveY < moveMaxY) {
                            atTop = true;
                            tv_recording_cancel.setText(R.string.uc_voice_relax_cancel);
                            ll_record_top.setBackgroundColor(getResources().getColor(R.color.record_top_yellow));
                            ll_record_iphone.setVisibility(View.GONE);
                            iv_record_cancel.setVisibility(View.VISIBLE);
                            rl_record_cancel.setBackgroundResource(R.drawable.uc_record_top_bac_cancel);
                            ivRecordPress.setBackgroundResource(R.drawable.uc_record_cancel);

                        } else {
                            atTop = false;
                            // In the last nine seconds the countdown text set by imgHandle is left
                            // in place.
                            if (secondsLeft < 9) {

                            } else {
                                tv_recording_cancel.setText(R.string.uc_voice_move_cancel);
                            }
                            ll_record_top.setBackgroundColor(getResources().getColor(R.color.record_top_blue));
                            iv_record_cancel.setVisibility(View.GONE);
                            ll_record_iphone.setVisibility(View.VISIBLE);
                            rl_record_cancel.setBackgroundResource(R.drawable.uc_record_top_bac);
                            ivRecordPress.setBackgroundResource(R.drawable.uc_record_pressed);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // Restores the idle record bar before deciding what to do with the clip;
                        // resetRecord repeats these steps.
                        ivRecordPress.setBackgroundResource(R.drawable.uc_record_normal);
                        ll_record_top.setVisibility(View.GONE);
                        tv_recording_cancel.setText(R.string.uc_voice_move_cancel);
                        ll_record_top.setBackgroundColor(getResources().getColor(R.color.record_top_blue));
                        iv_record_cancel.setVisibility(View.GONE);
                        ll_record_iphone.setVisibility(View.VISIBLE);
                        rl_record_cancel.setBackgroundResource(R.drawable.uc_record_top_bac);
                        tv_recording_second.setText("0\"");
                        iv_record_iphone.setBackgroundResource(R.drawable.uc_record_iphone);
                        tv_recording_second.setVisibility(View.VISIBLE);

                        try {
                            context.unregisterReceiver(lockReceiver);
                        } catch (IllegalArgumentException e) {
                            // The screen turned off during the recording and the receiver removed
                            // itself.
                        }
                        // Release inside the cancel zone discards the clip; anywhere else it is
                        // kept.
                        int y = (int) event.getRawY();
                        if (y > moveMinY && y < moveMaxY) {
                            atTop = true;
                            deleteVoiceFlag = true;
                        } else {
                            atTop = false;
                            deleteVoiceFlag = false;
                        }

                        // Only a recording that really started is finished here; a failed record()
                        // left the state at RECORD_NO.
                        if (RECODE_STATE == RECORD_ING) {
                            RECODE_STATE = RECORD_END;
                            stop();
                            voiceValue = 0;
                            if (deleteVoiceFlag) {
                                showToastMessage(getString(R.string.uc_voice_cancel));
                            } else {
                                // A single chat with no member id drops the clip with a toast,
                                // matching the checks on the send and add buttons.
                                if (StringUtils.isEmpty(memberId) && !"groupchat".equals(chatType)) {
                                    showToastMessage(getString(R.string.uc_member_leave_office));
                                } else {
                                    // Shorter than one second: dropped with a toast and the state
                                    // returns to RECORD_NO; otherwise showVoiceMessage lists it
                                    // and starts its upload, provided the file exists.
                                    if (recodeTime < MIN_TIME) {
                                        RECODE_STATE = RECORD_NO;
                                        showToastMessage(getString(R.string.uc_voice_too_short));
                                    } else {
                                        if (mRecAudioFile != null && mRecAudioFile.exists()) {
                                            showVoiceMessage(mRecAudioFile.getAbsolutePath(), (int) recodeTime);
                                        } else {
                                            showToastMessage(getString(R.string.uc_voice_too_short));
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
                // Consuming every event keeps ACTION_MOVE and ACTION_UP coming to this listener.
                return true;
            }
        });
    }

    /**
     * Lists every expression drawable id, then -1 and -2 as blank cells and -3 as the delete key,
     * so the delete key sits at index length + 2. The grid click handler tests face.length + 2,
     * which matches only while Expressions.face and Expressions.image_array have the same length.
     */
    private List<Integer> prepareExpressionData() {
        int[] image_array = Expressions.image_array;
        List<Integer> datas = new ArrayList<Integer>();
        for (int i = 0; i < image_array.length; i++) {
            datas.add(image_array[i]);
        }
        datas.add(-1);
        datas.add(-2);
        datas.add(-3);
        return datas;
    }

    private void initOnclickListener() {
        earIv.setOnClickListener(this);

        ivSend.setOnClickListener(this);
        ivface.setOnClickListener(this);
        ivAdd.setOnClickListener(this);
        ivVoice.setOnClickListener(this);
        ivKeyBoard.setOnClickListener(this);
        chatBackButton.setOnClickListener(this);
    }

    // Removes a whole expression tag before the cursor, or a single character otherwise
    private void deleteExpression(int position, String body) {
        // Nothing to delete with the cursor at the start or no text.
        if (position <= 0 || TextUtils.isEmpty(body)) {
            return;
        }
        // Example: body hi[wx] with the cursor at 6 gives tagStart 2 and candidate [wx], which
        // matches, so characters 2 to 6 go and hi remains. For a[b the candidate [b does not
        // match, so one character is removed.
        String tempStr = body.substring(0, position);
        int tagStart = tempStr.lastIndexOf("[");
        if (tagStart != -1) {
            CharSequence cs = tempStr.substring(tagStart, position);
            // Only tags listed in this pattern are removed whole; a new expression tag has to be
            // added here as well, or it is erased one character at a time.
            if (java.util.regex.Pattern
                    .matches(
                            "\\[wx\\]|\\[cy\\]|\\[dx\\]|\\[tl\\]|\\[huaix\\]|\\[hx\\]|\\[xa\\]|\\[wq\\]|\\[dk\\]|\\[sx\\]|\\[sq\\]|\\[han\\]|\\[zk\\]|\\[jy\\]|\\[yw\\]|\\[gz\\]|\\[bb\\]|\\[jb\\]|\\[yl\\]|\\[ws\\]|\\[hao\\]|\\[fd\\]|\\[dg\\]|\\[jz\\]|\\[zan\\]|\\[5_1\\]|\\[5_2\\]|\\[5_3\\]|\\[5_4\\]|\\[5_5\\]|\\[5_6\\]|\\[5_7\\]"
                                    + "|\\[5_8\\]|\\[5_9\\]|\\[5_10\\]|\\[5_11\\]|\\[5_12\\]|\\[5_13\\]|\\[5_14\\]|\\[5_15\\]|\\[5_16\\]|\\[5_17\\]|\\[5_18\\]|\\[5_19\\]|\\[5_20\\]|\\[5_21\\]|\\[5_22\\]"
                                    + "|\\[5_23\\]|\\[5_24\\]|\\[5_25\\]|\\[5_26\\]|\\[5_27\\]|\\[5_28\\]|\\[5_29\\]|\\[5_30\\]|\\[5_31\\]|\\[5_32\\]",
                            cs)) {
                textEditor.getEditableText().delete(tagStart, position);
                return;
            }
        }
        // Deletes the single character before the cursor, since tempStr ends at position.
        textEditor.getEditableText().delete(tempStr.length() - 1, position);
    }

    public void initView() {

        // Static progress dialog shared with listViewHandler.
        dialog = new Dialog(this, R.style.simple_dialog);
        context = this;
        View view = LayoutInflater.from(this).inflate(R.layout.uc_progress, null);
        dialog.setContentView(view);
        // Null so the first listViewHandler case 1 creates and attaches the adapter.
        chatHistoryAdapter = null;

        rlConnectHeader = (RelativeLayout) this.findViewById(R.id.rl_connect_header);
        tv_center = (TextView) this.findViewById(R.id.tv_center);
        rlConnectHeader.setOnClickListener(this);

        displayMetrics = getResources().getDisplayMetrics();

        LinearLayout llPicture = (LinearLayout) llAddMore.findViewById(R.id.ll_send_picture);
        LinearLayout llVideo = (LinearLayout) llAddMore.findViewById(R.id.ll_send_video);
        LinearLayout llFile = (LinearLayout) llAddMore.findViewById(R.id.ll_send_file);
        LinearLayout llCard = (LinearLayout) llAddMore.findViewById(R.id.ll_send_card);

        llPicture.setOnClickListener(this);
        llVideo.setOnClickListener(this);
        llFile.setOnClickListener(this);
        llCard.setOnClickListener(this);

        faceGridView = (GridView) findViewById(R.id.chatting_gridView1);
        face = Expressions.face;
        GridAdapter gridAdapter = new GridAdapter(UCChatActivity.this, prepareExpressionData());
        // Seven columns across the screen, e.g. 1080 px wide gives 154 px columns.
        faceGridView.setColumnWidth(displayMetrics.widthPixels / 7);
        faceGridView.setAdapter(gridAdapter);
        faceGridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                int selectionStart = textEditor.getSelectionStart();
                String content = textEditor.getText().toString();
                // Positions below face.length insert an expression; the blank cells at face.length
                // and face.length + 1 do nothing.
                if (position >= 0 && position < face.length) {
                    // Keeps the text at most 300 characters counting the tag string: 296
                    // characters plus a 5-character tag is 301 and is refused.
                    if (textEditor.getText().toString().length() + face[position].length() <= 300) {
                        textEditor.getText().insert(selectionStart, ExpressionUtil.getFace(context, position));
                    }
                } else if (position == face.length + 2) {
                    deleteExpression(selectionStart, content);
                }
            }
        });
    }

    public String imgPath = "";
    public String[] face;

    @Override
    protected void onDestroy() {
        // Detaches from the packet listener so update() no longer reaches this screen, then
        // releases the player, timers and cached views, saves the audio mode and hides the
        // keyboard.
        super.onDestroy();
        if (application.getPacketListener() != null) {
            application.getPacketListener().deleteObserver(UCChatActivity.this);
        }
        if (headsetPlugReceiver != null) {
            unregisterReceiver(headsetPlugReceiver);
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        stopTimer();
        ImageViewCache.getInstance().clear();
        saveVoiceMode();
        if (inputMethod.isActive()) {
            if (textEditor != null) {
                inputMethod.hideSoftInputFromWindow(textEditor.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private void saveVoiceMode() {
        Editor voiceEditor = ipSp.edit();
        int mode = mAudioManager.getMode();
        // Only NORMAL or IN_CALL is stored; any other mode, such as ringtone or in-communication,
        // is saved as IN_CALL, so restoreVoiceMode only ever sees those two.
        mode = mode == AudioManager.MODE_NORMAL ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_CALL;
        voiceEditor.putInt(VOICE_MODE_KEY, mode);
        voiceEditor.commit();
    }

    /**
     * Defaults to the speaker. speakerOn true means the speaker is active and the button shows the
     * speaker icon.
     */
    private void restoreVoiceMode() {
        int mode = ipSp.getInt(VOICE_MODE_KEY, AudioManager.MODE_NORMAL);
        mAudioManager.setMode(mode);
        if (mode == AudioManager.MODE_NORMAL) {
            speakerOn = true;
            earIv.setBackgroundResource(R.drawable.uc_ic_speaker);
        } else {
            speakerOn = false;
            earIv.setBackgroundResource(R.drawable.uc_ic_ear);
        }
    }

    private static final String VOICE_MODE_KEY = "voice_mode_key";

    private void registerHeadsetPlugReceiver() {
        headsetPlugReceiver = new HeadsetPlugReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetPlugReceiver, intentFilter);
    }

    private void setRenameResult() {
        // Finishes this chat and opens HomeActivity with tag_tomsg set; the system back key, the
        // back button and the right swipe all end here.
        finish();
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
        Intent intent = new Intent(this, HomeActivity.class);
        tag_tomsg = true;
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setRenameResult();
    }

    @SuppressWarnings("unused")
    private ListAdapter getMoodAdapter(ArrayList<HashMap<String, Object>> data_list) {
        return new SimpleAdapter(this, data_list, R.layout.uc_chatting_item_grid,
                new String[]{"itemImage"}, new int[]{R.id.chat_grid_imageview});
    }

    @Override
    protected void onStart() {
        // Receiver for unread, upload-state and disabled-chat broadcasts, active only while the
        // screen is started.
        registerReceiver(unReadCountReceiver, filter);
        application.setNowChatTo(chatto);
        // Clears this chat's unread count before reading the total, so the label no longer counts
        // it.
        GlobalEntityCache.getInstance(application).getUcdao().clearUnReadMSG(memberinfoVo.getJid());
        int totalUnRead = GlobalEntityCache.getInstance(application).getUcdao().getTotalUnRead();
        if (totalUnRead != 0) {
            if (totalUnRead > 99) {
                chatBackButton.setText("消息(99+)");
            } else {
                chatBackButton.setText("消息(" + totalUnRead + ")");
            }
        } else {
            chatBackButton.setText("消息");
        }

        super.onStart();
    }

    @Override
    protected void onResume() {
        // Listens to the proximity sensor while in front; onPause unregisters it.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor mDefaultSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (mDefaultSensor != null) {
            mSensorManager.registerListener(this, mDefaultSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // A new visit never starts with a pending cancel.
        deleteVoiceFlag = false;
        super.onResume();

        // Re-renders the input text so expression tags show as images again.
        textEditor.setText(ExpressionUtil.getFace(context, textEditor.getText().toString()));
    }

    @Override
    protected void onPause() {

        // Saves the draft for this chat, even an empty one, under chatToTemp.
        if (textEditor.getEditableText().toString() != null) {
            Editor editor = sp.edit();
            editor.putString(chatToTemp, textEditor.getEditableText().toString());
            editor.commit();
        }

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        // Ends a recording in progress; imgHandle case 0 lists and uploads it if it is at least
        // MIN_TIME long.
        imgHandle.sendEmptyMessage(0);
        // Puts the record bar back to its idle look in case the screen was left during a press.
        resetRecord();
        super.onPause();
    }

    private void resetRecord() {
        ivRecordPress.setBackgroundResource(R.drawable.uc_record_normal);
        ll_record_top.setVisibility(View.GONE);
        tv_recording_cancel.setText(R.string.uc_voice_move_cancel);
        ll_record_top.setBackgroundColor(getResources().getColor(R.color.record_top_blue));
        iv_record_cancel.setVisibility(View.GONE);
        ll_record_iphone.setVisibility(View.VISIBLE);
        rl_record_cancel.setBackgroundResource(R.drawable.uc_record_top_bac);
        tv_recording_second.setText("0\"");
        iv_record_iphone.setBackgroundResource(R.drawable.uc_record_iphone);
        tv_recording_second.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        // No chat counts as open while stopped.
        application.setNowChatTo("");
        // Stops playback together with its animation task.
        if (mTimerTask != null) {
            mMediaPlayer.stop();
            mTimerTask.cancel();
        }

        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }

        // Paired with the registration in onStart.
        if (unReadCountReceiver != null) {
            unregisterReceiver(unReadCountReceiver);
        }

        super.onStop();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    private SensorManager mSensorManager;

    // Shows a date label only when more than a minute passed since the previous shown one
    public ChatMessage changeMessageDateString(ChatMessage message) {
        // Example: with tempLastTime at t, messages at t + 30 s and t + 70 s: the first gets no
        // label and leaves tempLastTime at t, the second is over 60000 ms ahead and gets one. The
        // gap is measured from the last labelled message, not the previous one.
        long longTime = message.getLongTime();
        Date date = new Date(longTime);
        String dateStr = null;
        if (longTime - tempLastTime > 60000) {
            dateStr = DateUtil.getDateFotSample(new Date(), date);
            tempLastTime = longTime;
        }
        message.setDateString(dateStr);
        return message;
    }

    /**
     * Toast for the attachment save started by listViewHandler case 22.
     */
    private void showDownloadMessage(boolean flag) {
        int resid = flag ? R.string.uc_save_success : R.string.uc_save_fail;
        String saveMsg = context.getResources().getString(resid);
        Toast.makeText(this, saveMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * Used for listViewHandler case 16: the dialog cannot be cancelled, and confirming sets result
     * 500 and closes the chat.
     */
    private void showPopDialog(Context context, String msg) {
        Dialog dia = new AlertDialog.Builder(context).setTitle("提示").setMessage(msg).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(500);
                        finish();
                    }
                }).create();
        dia.show();
    }

    public void AddAndRefreshChat(ChatMessage chatMessage) {
        AddAndRefreshChat(chatMessage, -1);
    }

    /**
     * A message without a sender is dropped. type becomes arg1 of the list update: -1 only lists
     * it, 1 to 4 also send or upload it once it is in the list. The DAO insert follows the post,
     * so on the main thread the row exists before the posted update sends it.
     */
    public void AddAndRefreshChat(ChatMessage chatMessage, int type) {
        if (TextUtils.isEmpty(chatMessage.getFrom())) {
            return;
        }
        addMessageToList(chatMessage, type);
        addMessageToDB(chatMessage);
    }

    private long tempLastTime;

    // A null dateTime loads the latest page, otherwise the page before that time
    private void getHistoryMsgList(String dateTime) {
        // Both kinds of page end up reversed from the DAO's order: the latest page here, an older
        // page by case 6 inserting each item at index 0.
        ArrayList<ChatMessage> newChatMessages = GlobalEntityCache.getInstance(application).getUcdao().selectChatMsg(chatto, dateTime);
        if (newChatMessages != null && !newChatMessages.isEmpty()) {
            if (TextUtils.isEmpty(dateTime)) {
                Collections.reverse(newChatMessages);
            }
        } else {
            // No rows: only the refresh spinner is stopped.
            onLoad();
            return;
        }
        int size = newChatMessages.size();
        Message msg = Message.obtain();
        Bundle bundle = msg.getData();
        bundle.putParcelableArrayList("messages", newChatMessages);
        // selection is the number of rows added; case 6 scrolls to it so the previous top row
        // stays in view.
        bundle.putInt("selection", size);
        // what 1 replaces the list with the latest page, what 6 prepends an older one.
        msg.what = TextUtils.isEmpty(dateTime) ? 1 : 6;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void forwardCardMessage() {
        XMPPConnection conn = application.getConnection();
        // Sends the card only when one was passed and a connection exists; a parse or send failure
        // is logged, and the card is neither listed nor stored by this method.
        boolean isMsgEmpty = TextUtils.isEmpty(cardInfo);
        try {
            if (!isMsgEmpty && conn != null) {
                VCardInfo vCardInfo = JSON.parseObject(cardInfo, VCardInfo.class);
                VCardMessage vCardMsg = new VCardMessage();
                vCardMsg.setInfo(vCardInfo);
                vCardMsg.setPacketID("chat");
                vCardMsg.setFrom(AppContext.JID);
                vCardMsg.setTo(chatto);
                vCardMsg.setName(myName);
                vCardMsg.setBody("");
                if ("chat".equals(chatType)) {
                    vCardMsg.setToName(toName);
                } else if ("groupchat".equals(chatType)) {
                    vCardMsg.setToName(groupname);
                    vCardMsg.setGroupName(groupname);
                }
                vCardMsg.setType(Type.vcard);
                conn.sendPacket(vCardMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void changeToVoiceView() {
        // Hides the keyboard, the attachment panel and the expression panel.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager.isActive()) {
            if (textEditor != null) {
                inputManager.hideSoftInputFromWindow(textEditor.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        hideAddMore();
        if (rlFace != null) {
            if (rlFace.isShown()) {
                rlFace.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Focuses the input, then shows the keyboard from a Timer thread after delay ms; the keyboard
     * button passes 200.
     */
    private void changeToWriteView(long delay) {
        if (textEditor != null) {
            textEditor.setFocusable(true);
            textEditor.setFocusableInTouchMode(true);
            textEditor.requestFocus();
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    inputMethod.showSoftInput(textEditor, 0);
                }
            };
            timer.schedule(task, delay);
        }
    }

    /**
     * update() calls this for a microtalk_1 result; a later microtalk_2 result goes on to
     * uploadAmr.
     */
    public void getVoiceUploadUrl() {
        XMPPConnection conn = application.getConnection();
        if (conn != null) {
            SendPacket.getVoiceUplaodUrl(conn, chatto);
        }
    }

    /**
     * Asks for the download URL of a voice; a microtalk_3 result downloads the file and plays it
     * through handler what 9.
     */
    public void getVoiceDownloadUrl(String toJid, String talkmsgid) {
        XMPPConnection conn = application.getConnection();
        if (conn != null) {
            SendPacket.getVoiceDownloadUrl(conn, toJid, talkmsgid);
        }
    }

    /**
     * Called for a filetrans_5 result; the filetrans_6 result then runs uploadFile with direction
     * 7 for localVideoPath.
     */
    private void getVideoUploadUrl() {
        XMPPConnection conn = application.getConnection();
        if (conn != null) {
            SendPacket.getVideoUplaodUrl(conn, chatto, localVideoPath);
        }
    }

    /**
     * Called for a filetrans_8 result; the filetrans_9 result then runs uploadFile with direction
     * 5 for localFilePath.
     */
    private void getFileUploadUrl() {
        XMPPConnection conn = application.getConnection();
        if (conn != null) {
            SendPacket.getFileUplaodUrl(conn, chatto, localFilePath);
        }
    }

    /**
     * 文件（方向5）或视频（方向7）拿到上传地址后：先显示上传中的一行，再由FileUploadTask/VideoUploadTask
     * 上传并发送VideoMessage，结果回到handler的4/5/11
     */
    private void uploadFile(Filetrans fileTrans, int direction) {
        // Direction 5 uploads localFilePath, any other direction localVideoPath.
        String path = direction == 5 ? localFilePath : localVideoPath;
        ChatMessage message = new ChatMessage(chatType, direction, "", localFileSize, DateUtil.getUTCDate(), lastChattime,
                myJid, myName, groupname, toName, AppContext.JID, chatto);
        message.setFileId(fileTrans.getId());
        message.setFileName(localFileName);
        // Integer.parseInt fits because checkFileSize caps files at 52428800 bytes, far below the
        // int maximum of 2147483647.
        message.setFileSize(FileUtil.formatFileSize(Integer.parseInt(localFileSize)));
        message.setUpload(true);
        AddAndRefreshChat(message);
        Chat chat = application.getConnection().getChatManager().createChat(chatto, null);
        VideoMessage videoMessage = new VideoMessage(AppContext.JID, chatto, fileTrans.getId(), myName, toName, localFileSize,
                localFileName);
        application.executorService.execute(direction == 5
                ? new FileUploadTask(context, path, fileTrans.getUploadUrl(), fileTrans.getId(), chat, videoMessage, handler)
                : new VideoUploadTask(context, path, fileTrans.getUploadUrl(), fileTrans.getId(), chat, videoMessage, handler));
    }

    private void getSmallImage() {
        // Reserves a thumbnail path named by current milliseconds; uploadThumbImageFile later
        // renames it to the server id.
        String tempFilename = System.currentTimeMillis() + ".jpg";
        localSelectImageThumb = FileUtil.getThumbImagePath(UCChatActivity.this) + tempFilename;
    }

    /**
     * Called for a filetrans_1 result.
     */
    private void getSmallImageUplaodUrl() {
        getSmallImage();
        XMPPConnection conn = application.getConnection();
        if (conn != null) {
            SendPacket.getSmallImageUplaodUrl(conn, chatto, localSelectImage);
        }
    }

    /**
     * Renames the reserved thumbnail from <millis>.jpg to <id>.jpg and keeps the id and upload URL
     * for later use.
     */
    private void uploadThumbImageFile(String id, String uploadURL) {
        imageThumbid = id;
        FileUtil.renameFile(localSelectImageThumb, FileUtil.getThumbImagePath(UCChatActivity.this) + id + ".jpg");
        localSelectImageThumb = FileUtil.getThumbImagePath(UCChatActivity.this) + id + ".jpg";
        imageThumbUrl = uploadURL;
        imageThumbId = id;
    }

    private void showImageMessage(String currentPath, String fileSize, String fileName) {
        // A small thumbnail is written for the list row, while the full file path stays on the
        // message for the upload service.
        String thumPicPath = FileUtil.getThumbImagePath(UCChatActivity.this) + System.currentTimeMillis() + ".jpg";
        ImageUtil.extractMiniThumb(UCChatActivity.this, currentPath, thumPicPath);
        String sendDate = DateUtil.getUTCDate();
        // Direction 3, listed with type 3 so case 1 starts the picture upload service; upload true
        // shows progress and flag false means not failed.
        ChatMessage message = new ChatMessage(chatType, 3, "", fileSize, sendDate, lastChattime,
                myJid, myName, groupname, toName, AppContext.JID, chatto);
        message.setTimestamp(sendDate);
        message.setUpload(true);
        message.flag = false;
        message.setFileName(fileName);
        message.setThumPicPath(thumPicPath);
        message.setFilePath(currentPath);
        AddAndRefreshChat(message, 3);
    }

    private void showVoiceMessage(String currentPath, int length) {
        String sendDate = DateUtil.getUTCDate();
        // Direction 9 with the length in seconds in the size field, e.g. 4.8 s of recording
        // arrives here as 4; type 2 makes case 1 start the voice upload service.
        ChatMessage message = new ChatMessage(chatType, 9, null, String.valueOf(length),
                sendDate, lastChattime, myJid, myName, groupname, toName, AppContext.JID, chatto);
        message.setFilePath(currentPath);
        message.setUpload(true);
        message.flag = false;
        AddAndRefreshChat(message, 2);
    }

    public void uploadAmr(final String id, String uploadUrl, final String sendDate) {
        // Floors the stated length at one second.
        if (recodeTime < MIN_TIME) {
            recodeTime = MIN_TIME;
        }
        ChatMessage message = new ChatMessage(chatType, 9, null, String.valueOf((int) recodeTime),
                sendDate, lastChattime, myJid, myName, groupname, toName, AppContext.JID, chatto);
        message.setTalkid(id);

        // Moves the recording to <voice dir><id>.amr so later playback and downloads use the talk
        // id as file name.
        String voicePath = FileUtil.getVoicePath(UCChatActivity.this) + id + ".amr";
        FileUtil.renameFile(amrPath, voicePath);
        message.setFilePath(voicePath);
        message.setTimestamp(sendDate);
        message.setUpload(true);
        // The upload URL is the server URL with the talk id appended.
        final String url = uploadUrl + id;
        AddAndRefreshChat(message);
        XMPPConnection conn = application.getConnection();
        if (conn != null) {
            UploadUtil.uploadVoice(voicePath, url, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // sendTalkMessage returns true on failure, which is passed straight on as
                    // isFail.
                    boolean isFail = sendTalkMessage(id, sendDate);
                    updateVoiceUploadState(id, isFail);
                    hideVoiceProgressBar(id, isFail);
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    Toast.makeText(context, getString(R.string.uc_voice_send_fail), Toast.LENGTH_SHORT).show();
                    updateVoiceUploadState(id, true);
                    hideVoiceProgressBar(id, true);
                }
            });
        } else {
            // Without a connection the row is marked failed at once.
            updateVoiceUploadState(id, true);
            hideVoiceProgressBar(id, true);
        }
    }

    private void updateVoiceUploadState(String talkId, boolean isFail) {
        // Only a message cached under this talk id is updated; its cache entry is removed
        // afterwards, so a second call does nothing.
        ChatMessage chatMessage = ImageViewCache.getInstance().getChatMessage(talkId);
        if (chatMessage != null) {
            chatMessage.setUpload(false);
            chatMessage.flag = isFail;
            UCDao dao = GlobalEntityCache.getInstance(application).getUcdao();
            if (dao != null) {
                // The DB row is found by its talkid column and marked as no longer uploading,
                // failed or not.
                dao.updateChatMsg(talkId, "talkid", false, isFail);
            }
            ImageViewCache.getInstance().removeChatMessage(talkId);
        }
    }

    /**
     * Hides the row's spinner and shows the cached failure icon only when isFail; both cache
     * entries are dropped.
     */
    private void hideVoiceProgressBar(String talkId, boolean isFail) {
        ProgressBar progress = ImageViewCache.getInstance().getProgressBar(talkId);
        if (progress != null) {
            progress.setVisibility(View.GONE);
            ImageViewCache.getInstance().removeProgressBar(talkId);
        }

        ImageView image = ImageViewCache.getInstance().getImageView(talkId);
        if (image != null) {
            image.setVisibility(isFail ? View.VISIBLE : View.GONE);
            ImageViewCache.getInstance().removeImageView(talkId);
        }
    }

    /**
     * Sends the voice as a MicrotalkMessage carrying the talk id and whole seconds; returns true
     * when there is no connection or the send throws.
     */
    private boolean sendTalkMessage(String id, String sendDate) {
        boolean isFail = true;
        try {
            if (recodeTime < MIN_TIME) {
                recodeTime = MIN_TIME;
            }
            XMPPConnection conn = application.getConnection();
            if (conn != null) {
                ChatManager chatManager = conn.getChatManager();
                Chat chat = chatManager.createChat(chatto, null);
                MicrotalkMessage message = new MicrotalkMessage(AppContext.JID, chatto, id, myName, toName,
                        String.valueOf((int) recodeTime));
                Log.e(TAG, "sendTalkMessage=" + message.toXML());
                chat.sendMessage(message);
                isFail = false;
            }
        } catch (Exception e) {
            Log.e("error", e.getMessage());
        }
        return isFail;
    }

    /**
     * Only lists and stores the text; arg1 1 makes listViewHandler case 1 call reSentTextMessage,
     * which sends it.
     */
    private void sendTextMessage(String sendStr, int type) {
        String timeStamp = DateUtil.getUTCDate();

        ChatMessage chatMessage = new ChatMessage(chatType, type, sendStr, null, timeStamp, lastChattime, myJid,
                myName, groupname, toName, AppContext.JID, chatto);
        chatMessage.setName(myName);
        chatMessage.setUpload(true);
        chatMessage.flag = false;

        AddAndRefreshChat(chatMessage, 1);
    }

    /**
     * Sends the text as a UcMessage typed chat or groupchat, then marks the DAO row and the list
     * row with the same timestamp as no longer uploading. With two rows of the same timestamp only
     * the first in the list is updated.
     */
    public void reSentTextMessage(ChatMessage msg) {
        UcMessage myMessage = new UcMessage();
        myMessage.setPacketID("chat");
        myMessage.setFrom(AppContext.JID);
        myMessage.setTo(chatto);
        myMessage.setName(myName);
        myMessage.setBody(msg.getBody());

        if ("chat".equals(chatType)) {
            myMessage.setType(Type.chat);
            myMessage.setToname(toName);
        } else if ("groupchat".equals(chatType)) {
            myMessage.setType(Type.groupchat);
            myMessage.setToname(groupname);
            myMessage.setGroupName(groupname);
        }

        XMPPConnection conn = application.getConnection();
        // flag true marks the send as failed; a missing connection is the only failure detected
        // here.
        if (conn != null) {
            msg.flag = false;
            conn.sendPacket(myMessage);
            Log.i(TAG, "文本消息发送成功=" + myMessage.toXML());
        } else {
            msg.flag = true;
            Log.i(TAG, "文本消息发送失败=" + myMessage.toXML());
        }
        UCDao dao = GlobalEntityCache.getInstance(application).getUcdao();
        if (dao != null) {
            dao.updateChatMsgByTimeStamp(msg.getTimestamp(), chatto, false, msg.flag);

            if (messages != null && !messages.isEmpty()) {
                for (ChatMessage cmdbmsg : messages) {
                    if (msg.getTimestamp().equals(cmdbmsg.getTimestamp())) {
                        cmdbmsg.setUpload(false);
                        cmdbmsg.flag = msg.flag;
                        break;
                    }
                }
            }
            chatHistoryAdapter.notifyDataSetChanged();
        }
    }

    private void addMessageToList(ChatMessage chatMessage, int type) {
        // Head image URL and gender come from the cache when known.
        Pair<String, String> pair = PersonHeadCache.getInstance().getPersonPhotoAndGender(context, chatMessage.getJid());
        if (pair != null) {
            chatMessage.setHeadImageUrl(pair.first);
            chatMessage.setGender(pair.second);
        }
        Message msg = Message.obtain();
        Bundle bundle = msg.getData();
        bundle.putParcelable("message", chatMessage);
        // what 1 with a single message appends it; arg1 carries the send type.
        msg.what = 1;
        msg.arg1 = type;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void addMessageToDB(ChatMessage chatMessage) {
        GlobalEntityCache.getInstance(application).getUcdao().insertChatMsg(chatMessage);
        RecentContacts recentContacts = RecentContactUtils.getInstance().parseMessageToContact(chatMessage, application);
        // The chat is open, so its recent-contact entry is stored with no unread messages.
        recentContacts.setUnreadcount(0);
        GlobalEntityCache.getInstance(application).getUcdao().insertOrUpdateRectCt(recentContacts);
    }

    private void sendVCardMessage(VCardInfo vCardInfo) {
        // Direction 11 with the card as JSON; type 4 makes case 1 call reSendVcardMessage.
        ChatMessage chatMessage = new ChatMessage(chatType, 11, "", null,
                DateUtil.getUTCDate(), lastChattime, myJid, myName, groupname, toName, AppContext.JID, chatto);
        chatMessage.setName(myName);
        chatMessage.setUpload(true);
        chatMessage.flag = false;
        try {
            chatMessage.setVcardInfo(JSON.toJSONString(vCardInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }
        AddAndRefreshChat(chatMessage, 4);
    }

    /**
     * Rebuilds a VCardMessage from the stored JSON and sends it, then marks the DAO row and the
     * list row by timestamp exactly as reSentTextMessage does.
     */
    public void reSendVcardMessage(ChatMessage msg) {
        VCardMessage vCardMessage = new VCardMessage();
        vCardMessage.setPacketID("chat");
        vCardMessage.setFrom(AppContext.JID);
        vCardMessage.setTo(chatto);
        vCardMessage.setName(myName);
        vCardMessage.setBody("");

        if ("chat".equals(chatType)) {
            vCardMessage.setToName(toName);
        } else if ("groupchat".equals(chatType)) {
            vCardMessage.setToName(groupname);
            vCardMessage.setGroupName(groupname);
        }
        VCardInfo info = JSON.parseObject(msg.getVcardInfo(), VCardInfo.class);
        vCardMessage.setInfo(info);

        vCardMessage.setType(Type.vcard);
        XMPPConnection conn = application.getConnection();
        if (conn != null) {
            msg.flag = false;
            conn.sendPacket(vCardMessage);
            Log.d(TAG, "名片消息发送成功=" + vCardMessage.toXML());
        } else {
            msg.flag = true;
            Log.d(TAG, "名片消息发送失败=" + vCardMessage.toXML());
        }

        UCDao dao = GlobalEntityCache.getInstance(application).getUcdao();
        if (dao != null) {
            dao.updateChatMsgByTimeStamp(msg.getTimestamp(), chatto, false, msg.flag);

            if (messages != null && !messages.isEmpty()) {
                for (ChatMessage cmdbmsg : messages) {
                    if (msg.getTimestamp().equals(cmdbmsg.getTimestamp())) {
                        cmdbmsg.setUpload(false);
                        cmdbmsg.flag = msg.flag;
                        break;
                    }
                }
            }
            chatHistoryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks before sending; confirming reads the contact in the background and closes the dialog.
     */
    private void showIsSendCardDialog(final int contactId, final String displayName) {
        Resources res = getResources();
        String message = res.getString(R.string.uc_is_send_vcard_info, displayName);
        vcardDialog = DialogUtils.createExit(context, null, message, new OnClickListener() {
            @Override
            public void onClick(View v) {
                queryAndSendVCard(contactId, displayName);
                if (vcardDialog != null) {
                    vcardDialog.dismiss();
                }
            }
        });
        vcardDialog.show();
    }

    private void queryAndSendVCard(final int contactId, final String displayName) {
        AsyncTask<Integer, Integer, VCardInfo> task = new AsyncTask<Integer, Integer, VCardInfo>() {
            @Override
            protected VCardInfo doInBackground(Integer... params) {
                Integer contactId = params[0];
                SparseArray<String> phoneArray = UCContactUtils.getPhoneNumber(context, contactId);
                SparseArray<String> emailArray = UCContactUtils.getEmail(context, contactId);
                VCardInfo vCardInfo = new VCardInfo();
                vCardInfo.fillInfo(displayName, phoneArray, emailArray);
                return vCardInfo;
            }

            @Override
            protected void onPostExecute(VCardInfo result) {
                super.onPostExecute(result);
                sendVCardMessage(result);
            }
        };
        task.execute(contactId);
    }

    private String cardInfo;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "MainActivity onActivityResult requestCode=" + requestCode + ",resultCode=" + resultCode + ",data="
                + data);
        // Any camera launched by showPhotoDialog has returned by now.
        GlobalEntityCache.isOpenCamera = false;
        // A cancelled result ends handling here.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        // Request 7 is the contact picker from the card button: the first row gives the id and
        // display name for the confirmation dialog.
        if (requestCode == 7 && data != null && resultCode == RESULT_OK) {
            Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                showIsSendCardDialog(contactId, displayName);
            }
            if (cursor != null) {
                cursor.close();
            }
        } else {
            // This result code closes the chat.
            if (resultCode == 213564) {
                finish();
            }

            // Request 1, a gallery image: its path is read from the media store, falling back to
            // the URI path, and the image goes to the system crop screen as request 6.
            if (requestCode == 1 && data != null && resultCode == RESULT_OK) {

                Uri selectedImage = data.getData();
                String currentPath = null;
                try {
                    Cursor cursor = context.getContentResolver().query(selectedImage, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        cursor.moveToFirst();

                        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        currentPath = cursor.getString(idx);

                        cursor.close();
                    } else
                        currentPath = selectedImage.getPath();
                } catch (Exception e) {

                    sendNotifacationBroad(context.getString(R.string.uc_select_file_fail));
                    return;
                }
                // Bounds-only decode to read the original size, which the crop uses as both aspect
                // and output size so the image keeps its shape.
                BitmapFactory.Options newOpts = new BitmapFactory.Options();
                newOpts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(currentPath, newOpts);

                int yWidth = newOpts.outWidth;
                int yHeight = newOpts.outHeight;

                if (selectedImage != null) {
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(selectedImage, "image/*");
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", yWidth);
                    intent.putExtra("aspectY", yHeight);
                    intent.putExtra("outputX", yWidth);
                    intent.putExtra("outputY", yHeight);
                    intent.putExtra("scale", true);

                    // Crop output goes to a new milliseconds-named JPEG; the request 6 branch
                    // reads it back.
                    Uri imageUri = Uri.fromFile(new File(FileUtil.getImagePath(this), System.currentTimeMillis()
                            + ".jpg"));
                    localSelectImage = imageUri.getPath();

                    localFileName = localSelectImage.substring(localSelectImage.lastIndexOf("/") + 1);
                    // The crop has not written the file yet, so this reads 0; request 6 recomputes
                    // the size.
                    localFileSize = String.valueOf(new File(localSelectImage).length());

                    intent.putExtra("output", imageUri);
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    intent.putExtra("noFaceDetection", true);
                    intent.putExtra("return-data", false);

                    startActivityForResult(intent, 6);
                    return;
                }
            }

            // Request 2, a gallery video: after the 50 MB check the server is asked whether a
            // video may be uploaded, and a filetrans_5 result continues the chain.
            if (requestCode == 2 && data != null && resultCode == RESULT_OK) {

                Uri selectedVideo = data.getData();
                String[] filePathColumn = {MediaStore.MediaColumns.DATA};

                Cursor cursor = getContentResolver().query(selectedVideo, filePathColumn, null, null, null);

                String videoPath = null;
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    videoPath = cursor.getString(columnIndex);
                    cursor.close();
                } else {
                    videoPath = selectedVideo.getPath();
                }
                File mFile = new File(videoPath);

                if (checkFileSize(mFile)) {
                    localVideoPath = videoPath;

                    localFileName = localVideoPath.substring(localVideoPath.lastIndexOf("/") + 1);
                    localFileSize = String.valueOf(mFile.length());

                    XMPPConnection conn = application.getConnection();
                    if (conn != null) {
                        SendPacket.checkVideoUplaod(conn, chatto);
                    }
                }

            } else if (requestCode == 3 && resultCode == RESULT_OK) {

                localSelectImage = imgPath;

                localFileName = imgPath.substring(imgPath.lastIndexOf("/") + 1);

                System.out.println("imgPath = " + localSelectImage);
                System.out.println("缩放前大小 = " + new File(imgPath).length());

                BitmapFactory.Options newOpts = new BitmapFactory.Options();
                newOpts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(localSelectImage, newOpts);

                WindowManager wm = getWindowManager();
                int targetW = wm.getDefaultDisplay().getWidth();
                int targetH = wm.getDefaultDisplay().getHeight();

                int photoW = newOpts.outWidth;
                int photoH = newOpts.outHeight;

                int shortSide = Math.min(photoW, photoH);
                int longSide = Math.max(photoW, photoH);
                System.out.println("targetW=" + targetW + ":targetH=" + targetH + ":photoW=" + photoW + ":photoH="
                        + photoH);

                // Sample size from integer ratios: a 4000 x 3000 photo on a 1080 x 1920 screen
                // gives max(3000/1080, 4000/1920) = max(2, 2) = 2, decoding at about 2000 x 1500;
                // a photo smaller than the screen gives 0, raised to 1 below.
                int scaleFactor = Math.max(shortSide / targetW, longSide / targetH);
                newOpts.inJustDecodeBounds = false;

                if (scaleFactor < 1) {
                    newOpts.inSampleSize = 1;
                } else {
                    newOpts.inSampleSize = scaleFactor;
                }

                System.out.println("缩放比例：" + newOpts.inSampleSize);

                newOpts.inPurgeable = true;
                Bitmap bitmap = BitmapFactory.decodeFile(localSelectImage, newOpts);

                OutputStream outStream = null;
                try {
                    outStream = new FileOutputStream(localSelectImage);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // Rewrites the photo in place at quality 50; the size is read afterwards, so the
                // listed size is the compressed one.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                localFileSize = String.valueOf(new File(imgPath).length());
                System.out.println("缩放后大小 = " + localFileSize);
                showImageMessage(localSelectImage, localFileSize, localFileName);

            } else if (requestCode == 4 && data != null && resultCode == RESULT_OK) {
                Uri uri = data.getData();
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
                String selectVideoPath = "";
                if (actualimagecursor == null) {
                    selectVideoPath = uri.getPath();
                } else {
                    int actual_image_column_index = actualimagecursor
                            .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
                    actualimagecursor.moveToFirst();
                    selectVideoPath = actualimagecursor.getString(actual_image_column_index);
                }

                File mFile = new File(selectVideoPath);
                if (checkFileSize(mFile)) {
                    localVideoPath = mFile.getAbsolutePath();

                    localFileName = localVideoPath.substring(localVideoPath.lastIndexOf("/") + 1);
                    localFileSize = String.valueOf(new File(localVideoPath).length());

                    XMPPConnection conn = application.getConnection();
                    if (conn != null) {
                        SendPacket.checkVideoUplaod(conn, chatto);
                    }
                }

            } else if (requestCode == 5 && data != null) {
                String path = data.getStringExtra("path");
                File file = new File(path);
                if (checkFileSize(file)) {
                    localFilePath = path;

                    localFileName = path.substring(path.lastIndexOf("/") + 1);
                    localFileSize = String.valueOf(file.length());

                    XMPPConnection conn = application.getConnection();
                    if (conn != null) {
                        SendPacket.checkFileUplaod(conn, chatto);
                    }
                }
            } else if (requestCode == 6 && data != null && resultCode == RESULT_OK) {

                BitmapFactory.Options newOpts = new BitmapFactory.Options();
                newOpts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(localSelectImage, newOpts);

                WindowManager wm = getWindowManager();
                int targetW = wm.getDefaultDisplay().getWidth();
                int targetH = wm.getDefaultDisplay().getHeight();

                int photoW = newOpts.outWidth;
                int photoH = newOpts.outHeight;

                int shortSide = Math.min(photoW, photoH);
                int longSide = Math.max(photoW, photoH);

                int scaleFactor = Math.max(shortSide / targetW, longSide / targetH);
                newOpts.inJustDecodeBounds = false;

                if (scaleFactor < 1) {
                    newOpts.inSampleSize = 1;
                } else {
                    newOpts.inSampleSize = scaleFactor;
                }

                newOpts.inPurgeable = true;
                Bitmap bitmap = BitmapFactory.decodeFile(localSelectImage, newOpts);
                OutputStream outStream = null;
                try {
                    outStream = new FileOutputStream(localSelectImage);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                localFileSize = String.valueOf(new File(localSelectImage).length());
                showImageMessage(localSelectImage, localFileSize, localFileName);
            }
        }
    }

    // Files must exist and be at most 50 MB
    private boolean checkFileSize(File mFile) {
        if (!mFile.exists()) {
            showToastMessage(getString(R.string.uc_file_is_exist));
            return false;
        } else if (mFile.length() > 52428800L) {
            showToastMessage(getString(R.string.uc_file_too_large));
            return false;
        }

        return true;

    }

    /**
     * Returns the input row to text mode: keyboard icon hidden, voice icon shown, attachment panel
     * and record view closed.
     */
    private void hideAddMore() {
        ivKeyBoard.setVisibility(View.INVISIBLE);
        ivVoice.setVisibility(View.VISIBLE);
        if (llAddMore != null) {
            if (llAddMore.isShown()) {
                llAddMore.setVisibility(View.GONE);
            }
        }
        if (rlRecordView != null) {
            if (rlRecordView.isShown()) {
                rlRecordView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the attachment panel and closes the keyboard, expression panel and record view so only
     * one panel shows.
     */
    private void showAddMore() {
        ivKeyBoard.setVisibility(View.INVISIBLE);
        ivVoice.setVisibility(View.VISIBLE);
        if (inputMethod.isActive()) {
            if (textEditor != null) {
                inputMethod.hideSoftInputFromWindow(textEditor.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        if (rlFace.isShown()) {
            rlFace.setVisibility(View.GONE);
        }
        if (llAddMore.getVisibility() == View.GONE) {
            llAddMore.setVisibility(View.VISIBLE);
        }
        if (rlRecordView != null) {
            if (rlRecordView.isShown()) {
                rlRecordView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Synchronized with stop() and the counting thread's amplitude read. Each recording gets a
     * milliseconds-named AMR narrow-band file in the directory from FileUtil.setMkdir.
     */
    private synchronized void record() {
        try {
            long time = System.currentTimeMillis();

            String file = FileUtil.setMkdir(context) + File.separator + time + ".amr";
            mRecAudioFile = new File(file);
            mMediaRecorder = new MediaRecorder();

            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            mMediaRecorder.setOutputFile(file);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            amrPath = file;
        } catch (Exception e) {
            e.printStackTrace();
            // Without a started recorder there is no recording, so neither the recording thread
            // nor stop() may use it.
            mMediaRecorder.release();
            mMediaRecorder = null;
            RECODE_STATE = RECORD_NO;
        }
    }

    /**
     * Synchronized with record() and the amplitude read. Callers run it only while RECORD_ING, and
     * a failed record() sets RECORD_NO, so the recorder exists here.
     */
    private synchronized void stop() {
        if (mRecAudioFile != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // No data was recorded yet (a very short tap): the file holds no valid recording.
                mRecAudioFile.delete();
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * Path of the voice started last, so a second tap on it stops playback instead of restarting.
     */
    private String oldVoicePath;

    // Tapping the voice that is playing stops it, any other voice starts playing
    public void playVoice(String talkid, String voiceUrl) {
        if (!FileUtil.checkSDCard()) {
            showToastMessage(context.getString(R.string.uc_no_sdcard));
            return;
        }
        if (StringUtils.isEmpty(voiceUrl)) {
            showToastMessage(context.getString(R.string.uc_voice_download_fail));
            return;
        }
        try {
            // Stops only when this same path is what plays now; any other path stops the current
            // voice and starts this one.
            if (mMediaPlayer.isPlaying() && voiceUrl.equals(oldVoicePath)) {
                mMediaPlayer.stop();
            } else {
                mMediaPlayer.stop();
                oldVoicePath = voiceUrl;
                playAudioAnimation(talkid);
                Uri voiceUri = Uri.parse(voiceUrl);
                // A fresh player for each voice, with looping off.
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.reset();
                try {
                    mMediaPlayer.setDataSource(context, voiceUri);
                    mMediaPlayer.setLooping(false);
                    mMediaPlayer.prepare();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mMediaPlayer.start();
            }
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Starts a 500 ms animation for the bubble cached under talkId; the previous bubble is first
     * set back to its still icon with what 3.
     */
    private void playAudioAnimation(String talkId) {

        Pair<Integer, ImageView> imageViewPair = ImageViewCache.getInstance().getVoiceView(talkId);
        if (imageViewPair != null) {
            Logger.e(
                    "xxx",
                    "get_Talkid=" + talkId + ",first=" + String.valueOf(imageViewPair.first) + ",second="
                            + String.valueOf(imageViewPair.second));
            stopTimer();
            mTimer = new Timer();

            if (audioAnimationHandler != null) {
                Message msg = new Message();
                msg.what = 3;
                audioAnimationHandler.sendMessage(msg);
            }
            audioAnimationHandler = new AudioAnimationHandler(imageViewPair);
            mTimerTask = new TimerTask() {
                // The first ticks can run before the new player starts, since this timer begins
                // before playVoice creates it; hasPlayed keeps the timer alive until playback has
                // been seen once.
                public boolean hasPlayed = false;

                @Override
                public void run() {
                    try {
                        if (mMediaPlayer.isPlaying()) {
                            hasPlayed = true;
                            // Frames cycle 2, 0, 1, 2 … from the starting value 1.
                            index = (index + 1) % 3;
                            Message msg = new Message();
                            msg.what = index;
                            audioAnimationHandler.sendMessage(msg);
                        } else {
                            // Not playing: back to the still icon and the cached view is dropped;
                            // the timer stops once playback has been seen and ended.
                            Message msg = new Message();
                            msg.what = 3;
                            audioAnimationHandler.sendMessage(msg);
                            if (hasPlayed) {
                                stopTimer();
                            }
                            ImageViewCache.getInstance().removeVoiceView(talkId);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            };
            mTimer.schedule(mTimerTask, 0, 500);
        }
    }

    /**
     * Bounces the record button through frames 1, 2, 1, 0, 1 … every 300 ms while recording, then
     * sends what 3 and stops itself.
     */
    private void recordVoiceAnimation() {
        stopVoiceTimer();
        voiceTimer = new Timer();
        voiceAnimationHandler = new VoiceAnimationHandler();
        voiceTimerTask = new TimerTask() {
            int step = 1;

            @Override
            public void run() {
                if (RECODE_STATE == RECORD_ING) {
                    if (voiceIndex == 2)
                        step = -1;
                    else if (voiceIndex == 0)
                        step = 1;
                    voiceIndex += step;
                    System.out.println(voiceIndex);
                    Message msg = Message.obtain();
                    msg.what = voiceIndex;
                    voiceAnimationHandler.sendMessage(msg);
                } else {
                    System.out.println("state = ed");
                    Message msg = Message.obtain();
                    msg.what = 3;
                    voiceAnimationHandler.sendMessage(msg);
                    stopVoiceTimer();
                }
            }
        };
        voiceTimer.schedule(voiceTimerTask, 0, 300);
    }

    /**
     * Cancels the playback animation timer and task; does nothing when none runs.
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * Cancels the record button animation timer and task.
     */
    private void stopVoiceTimer() {
        System.out.println("停止voiceTimer");
        if (voiceTimer != null) {
            voiceTimer.cancel();
            voiceTimer = null;
        }
        if (voiceTimerTask != null) {
            voiceTimerTask.cancel();
            voiceTimer = null;
        }
    }

    Handler vHandler = new voiceHandler();

    // Counts the recording time and samples the amplitude every 200 ms
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            // The loop ends when other code leaves RECORD_ING. At MAX_TIME it posts imgHandle what
            // 0 on each pass until the main thread sets RECORD_END.
            recodeTime = 0.0f;
            while (RECODE_STATE == RECORD_ING) {
                if (recodeTime >= MAX_TIME && MAX_TIME != 0) {

                    imgHandle.sendEmptyMessage(0);

                } else {
                    try {
                        Thread.sleep(200);
                        // Five ticks add about one second, so about 300 ticks reach MAX_TIME.
                        recodeTime += 0.2f;
                        // Locked with record() and stop(), so the recorder cannot be stopped and
                        // dropped between the state check and the read.
                        synchronized (UCChatActivity.this) {
                            if (RECODE_STATE == RECORD_ING) {
                                voiceValue = mMediaRecorder.getMaxAmplitude();
                                // What 1 updates the seconds label, countdown and volume image on
                                // the main thread.
                                imgHandle.sendEmptyMessage(1);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * A new thread per recording; it ends on its own once the state leaves RECORD_ING.
     */
    void startRecordThread() {
        Thread recordThread = new Thread(runnable);
        recordThread.start();
    }

    void setDialogImage() {

        // Maps the amplitude, 0 to 32767 from getMaxAmplitude, onto seven images, e.g. 1000 gives
        // state2 and 30000 gives state7.
        if (voiceValue < 200.0) {
            iv_record_volume.setBackgroundResource(R.drawable.uc_record_state1);
        } else if (voiceValue > 200.0 && voiceValue < 400) {
            iv_record_volume.setBackgroundResource(R.drawable.uc_record_state1);
        } else if (voiceValue > 400.0 && voiceValue < 800) {
            iv_record_volume.setBackgroundResource(R.drawable.uc_record_state2);
        } else if (voiceValue > 800.0 && voiceValue < 1600) {
            iv_record_volume.setBackgroundResource(R.drawable.uc_record_state2);
        } else if (voiceValue > 1600.0 && voiceValue < 3200) {
            iv_record_volume.setBackgroundResource(R.drawable.uc_record_state3);
        } else if (voiceValue > 3200.0 && voiceValue < 5000) {
            iv_record_volume.setBackgroundResource(R.drawable.uc_record_state3);
        } else if (voiceValue > 5000.0 && voiceValue < 7000) {
            iv_record_volume.setBackgroundResource(R.drawable.uc_record_state4);
        } else if (voiceValue > 7000.0 && voiceValue < 10000.0) {
            iv_record_volume.setBackgroundResource(R.drawable.uc_record_state4);
        } else if (voiceValue > 10000.0 && voiceValue < 14000.0) {
            iv_record_volume.setBackgroundResource(R.drawable.uc_record_state5);
        } else if (voiceValue > 14000.0 && voiceValue < 17000.0) {
            iv_record_volume.setBackgroundResource(R.drawable.uc_record_state5);
        } else if (voiceValue > 17000.0 && voiceValue < 20000.0) {
            iv_record_volume.setBackgroundResource(R.drawable.uc_record_state6);
        } else if (voiceValue > 20000.0 && voiceValue < 24000) {
            iv_record_volume.setBackgroundResource(R.drawable.uc_record_state6);
        } else if (voiceValue > 24000.0 && voiceValue < 28000.0) {
            iv_record_volume.setBackgroundResource(R.drawable.uc_record_state7);
        } else if (voiceValue > 28000.0) {
            iv_record_volume.setBackgroundResource(R.drawable.uc_record_state7);
        }
    }

    // 0: recording reached its limit or was interrupted, 1: progress tick
    Handler imgHandle = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Reached from the counting loop at MAX_TIME and from onPause. Finishes like
                    // ACTION_UP but without the cancel zone or member id checks, and a clip under
                    // MIN_TIME is dropped without a toast.
                    if (RECODE_STATE == RECORD_ING) {
                        RECODE_STATE = RECORD_END;
                        ivRecordPress.setBackgroundResource(R.drawable.uc_record_normal);
                        ll_record_top.setVisibility(View.GONE);
                        tv_recording_cancel.setText(R.string.uc_voice_move_cancel);
                        ll_record_top.setBackgroundColor(getResources().getColor(R.color.record_top_blue));
                        iv_record_cancel.setVisibility(View.GONE);
                        ll_record_iphone.setVisibility(View.VISIBLE);
                        rl_record_cancel.setBackgroundResource(R.drawable.uc_record_top_bac);
                        tv_recording_second.setText("0\"");
                        iv_record_iphone.setBackgroundResource(R.drawable.uc_record_iphone);
                        tv_recording_second.setVisibility(View.VISIBLE);
                        stop();
                        voiceValue = 0;

                        if (recodeTime < MIN_TIME) {
                            RECODE_STATE = RECORD_NO;
                        } else {
                            showVoiceMessage(mRecAudioFile.getAbsolutePath(), (int) recodeTime);
                        }
                    }

                    break;

                case 1:
                    // Two-digit seconds label: 7.4 s shows 07 and 23.8 s shows 23.
                    int secondsLeft = (int) (MAX_TIME - recodeTime);
                    if (recodeTime > 10) {
                        tv_recording_second.setText(String.valueOf((int) recodeTime) + "\"");
                    } else {
                        tv_recording_second.setText("0" + String.valueOf((int) recodeTime)
                                + "\"");
                    }

                    // In the last nine seconds the countdown text and image replace the seconds
                    // label unless the finger is in the cancel zone.
                    if (secondsLeft < 9) {
                        if (!atTop) {
                            tv_recording_cancel.setText(R.string.uc_have_time);
                            tv_recording_second.setVisibility(View.INVISIBLE);
                        } else {
                            tv_recording_cancel.setText(R.string.uc_voice_relax_cancel);
                            tv_recording_second.setVisibility(View.VISIBLE);
                        }

                        if (RECODE_STATE == RECORD_ING) {
                            iv_record_iphone.setBackgroundResource(cuttimes[secondsLeft + 1]);
                        } else {
                            iv_record_iphone.setBackgroundResource(R.drawable.uc_record_iphone);
                        }
                    }
                    setDialogImage();
                    break;
            }
        }
    };

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the context menu for the row; returning false leaves the event to other listeners.
        openContextMenu(view);
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    private Dialog vcardDialog;

    /**
     * Stops both spinners of the list and stamps the refresh time.
     */
    private void onLoad() {
        chatHistoryLv.stopRefresh();
        chatHistoryLv.stopLoadMore();
        chatHistoryLv.setRefreshTime(TimeUtil.getNowTime());
    }

    @Override
    public void onRefresh() {
        // After a 1 s delay, asks for the page before the oldest listed message. With fewer than
        // 20 rows the timestamp stays null and the latest page is loaded again, replacing the
        // list.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String timestamp = null;
                if (messages != null && messages.size() >= 20) {
                    ChatMessage chatMessage = messages.get(0);
                    timestamp = chatMessage.getLongTime() + "";
                    Log.i("xxx", "longTime=" + chatMessage.getLongTime() + ",timestamp=" + chatMessage.getTimestamp()
                            + "," + chatMessage.getBody());
                }
                // Reset so the first message handled from the new page gets a date label.
                tempLastTime = 0;
                getHistoryMsgList(timestamp);
            }
        }, 1000);
    }

    @Override
    public void onLoadMore() {
        Log.i(TAG, "method is onLoadMore");
    }

    private void showToastMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * True only when file resolves inside dir after canonicalization. The separator is appended so
     * /data/save-other is not taken as inside /data/save; any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // IQ results and errors are routed by packet ID; plain messages are added only when they
        // belong to this chat.
        if (data instanceof IQ) {
            final IQ iq = (IQ) data;

            String packetId = iq.getPacketID();

            if (iq.getType() == IQ.Type.RESULT) {

                if ("microtalk_1".equals(packetId)) {

                    // A result whose XML has no error text leads to a voice upload URL request.
                    if (!iq.toXML().contains("error")) {
                        getVoiceUploadUrl();
                    }

                } else if ("microtalk_2".equals(packetId)) {

                    Microtalk microtalk = DomXMLReader.getNewMicrotalk(iq);
                    uploadAmr(microtalk.getId(), microtalk.getUploadUrl(), DateUtil.getUTCDate());

                } else if ("microtalk_3".equals(packetId)) {

                    Microtalk microtalk = DomXMLReader.getNewMicrotalk(iq);
                    final String talkid = microtalk.getId();
                    final String path = FileUtil.getVoiceFilePathByTalkId(context, talkid);

                    // The download URL is rewritten with the host stored under KEY_HOST, then the
                    // voice is saved to the path FileUtil gives for the talk id; success posts
                    // what 9 to play it.
                    String source = microtalk.getDownloadUrl();
                    String targetIp = ipSp.getString("KEY_HOST", "");
                    String url = StringUtils.replaceHttpUrl(targetIp, source);

                    UploadUtil.downloadVoice(path, url, new RequestCallBack<File>() {
                        @Override
                        public void onFailure(HttpException arg0, String arg1) {
                            Toast.makeText(context, "下载语音失败", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onSuccess(ResponseInfo<File> arg0) {
                            Message voiceMsg = handler.obtainMessage();
                            Bundle voiceBundle = voiceMsg.getData();
                            voiceBundle.putString("voiceUrl", path);
                            voiceBundle.putString("talkid", talkid);
                            voiceMsg.setData(voiceBundle);
                            voiceMsg.what = 9;
                            handler.sendMessage(voiceMsg);
                        }
                    });

                } else if ("filetrans_1".equals(packetId)) {

                    if (IQ.Type.RESULT.equals(iq.getType())) {
                        getSmallImageUplaodUrl();
                    }
                } else if ("filetrans_2".equals(packetId)) {
                } else if ("filetrans_4".equals(packetId)) {

                    // The error code is found by text search in the IQ XML; a result without
                    // either code carries the thumbnail download URL, posted as what 7 with path
                    // and id.
                    if (iq.toXML().contains("code=\"" + AppContext.FILE_OVERTIME + "\"")) {

                        Message msg = handler.obtainMessage();
                        Bundle bundle = msg.getData();
                        bundle.putSerializable("overtime", "true");
                        bundle.putSerializable("errortype", "imageovertime");
                        msg.setData(bundle);
                        msg.what = 7;
                        handler.sendMessage(msg);

                    } else if (iq.toXML().contains("code=\"" + AppContext.FILE_NOTFOUND + "\"")) {

                        Message msg = handler.obtainMessage();
                        Bundle bundle = msg.getData();
                        bundle.putSerializable("errortype", "imagenotfound");
                        msg.setData(bundle);
                        msg.what = 7;
                        handler.sendMessage(msg);

                    } else {

                        Filetrans fileTrans = DomXMLReader.getNewFiletrans(iq);

                        Log.i("xxx", "获取到uc缩略图的下载地址" + fileTrans.getDownloadUrl() + ",id=" + fileTrans.getId());

                        Message msg = handler.obtainMessage();
                        Bundle bundle = msg.getData();

                        String targetIp = ipSp.getString("KEY_HOST", "");
                        String url = StringUtils.replaceHttpUrl(targetIp, fileTrans.getDownloadUrl());
                        bundle.putSerializable("path", url);
                        bundle.putSerializable("id", fileTrans.getId());
                        msg.setData(bundle);
                        msg.what = 7;
                        handler.sendMessage(msg);
                    }
                } else if ("filetrans_5".equals(packetId)) {

                    if (!iq.toXML().contains("error")) {
                        getVideoUploadUrl();
                    }
                } else if ("filetrans_6".equals(packetId)) {
                    uploadFile(DomXMLReader.getNewFiletrans(iq), 7);
                } else if ("filetrans_7".equals(packetId)) {

                    Filetrans fileTrans = DomXMLReader.getNewFiletrans(iq);
                    if (fileTrans != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = 10;
                        msg.obj = fileTrans;
                        handler.sendMessage(msg);
                    }

                } else if ("filetrans_77".equals(packetId)) {

                    // Downloads on the executor so the packet callback returns; the file keeps the
                    // extension of the name saved for its id in fileNameMap: id abc with
                    // report.pdf gives abc.pdf, while a name with no dot or only a leading dot
                    // gives abc.
                    application.executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Filetrans fileTrans = DomXMLReader.getNewFiletrans(iq);

                                String fileName = AppContext.fileNameMap.get(fileTrans.getId());

                                String id = null;
                                if (!StringUtils.isEmpty(fileName) && fileName.indexOf(".") > 0) {
                                    id = fileTrans.getId() + fileName.substring(fileName.lastIndexOf("."));
                                } else {
                                    id = fileTrans.getId();
                                }

                                String filePath = UploadUtil.downloadFile(fileTrans.getDownloadUrl(), id);

                                Message msg = handler.obtainMessage();
                                Bundle bundle = msg.getData();
                                bundle.putSerializable("filePath", filePath);
                                msg.setData(bundle);
                                // What 13 opens the downloaded file.
                                msg.what = 13;
                                handler.sendMessage(msg);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } else if ("filetrans_8".equals(packetId)) {

                    if (!iq.toXML().contains("error")) {
                        getFileUploadUrl();
                    }

                } else if ("filetrans_9".equals(packetId)) {
                    uploadFile(DomXMLReader.getNewFiletrans(iq), 5);
                } else if (CHATMEMBER_DETAIL_INFO_FLAG.equals(packetId)) {
                    String[] member = DomXMLReader.getNewMemberid(iq);
                    Message msg = handler.obtainMessage();
                    Bundle bundle = msg.getData();
                    bundle.putString("jid", member[0]);
                    bundle.putString("memberid", member[1]);
                    msg.setData(bundle);
                    msg.what = CHATMEMBER_DETAIL_INFO;
                    handler.sendMessage(msg);

                } else if (FIRST_HISTORY_MSG_FLAG.equals(packetId) || NEXT_HISTORY_MSG_FLAG.equals(packetId)) {

                    // What 1 replaces the list with the first page; what 6 prepends the next page
                    // and scrolls by its size.
                    ArrayList<ChatMessage> newChatMessages = DomXMLReader.readNewMessage(iq);
                    Message msg = handler.obtainMessage();
                    Bundle bundle = msg.getData();
                    bundle.putParcelableArrayList("messages", newChatMessages);
                    if (FIRST_HISTORY_MSG_FLAG.equals(packetId)) {
                        msg.what = 1;
                    } else if (NEXT_HISTORY_MSG_FLAG.equals(packetId)) {
                        bundle.putInt("number", newChatMessages.size());
                        bundle.putInt("selection", newChatMessages.size());
                        msg.what = 6;
                    }
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                } else if ("single_group_info".equals(packetId)) {
                } else if ("memberid".equals(packetId)) {
                    // Fills memberId through GET_MEMBER_ID, which enables sending in a single
                    // chat.
                    String[] member = DomXMLReader.getNewMemberid(iq);

                    Message msg = handler.obtainMessage();
                    Bundle bundle = msg.getData();
                    bundle.putString("jid", member[0]);
                    bundle.putString("memberid", member[1]);
                    msg.setData(bundle);
                    msg.what = GET_MEMBER_ID;
                    handler.sendMessage(msg);

                } else if (!StringUtils.isEmpty(packetId) && packetId.startsWith("chat_member_imageurl_flag@@@")) {

                    // The packet ID carries the member JID and a view key after the prefix; the
                    // reply's image URL, JID and member id are cached in memberMap under that JID.
                    String jid = ChattingAdapter.getJidFromPacketId(packetId);

                    String key = ChattingAdapter.getKeyFromPacketId(packetId);

                    UserMember member = DomXMLReader.getNewOneMemberid(iq);
                    String imgUrl = member.getJidh();
                    String myjid = member.getJidj();
                    String memberid = member.getJidi();

                    Message msg = handler.obtainMessage();
                    Bundle bundle = msg.getData();
                    bundle.putString("jid", jid);
                    bundle.putString("myJid", myjid);
                    bundle.putString("memberId", memberid);
                    bundle.putString("key", key);

                    String[] value = new String[3];
                    value[0] = imgUrl;
                    value[1] = jid;
                    value[2] = memberid;
                    memberMap.put(jid, value);

                    msg.what = CHAT_MEMBER_IMAGEURL_FLAG;
                    msg.obj = imgUrl;
                    msg.setData(bundle);
                    handler.sendMessage(msg);

                } else if ("filetrans_78".equals(packetId)) {

                    // Passes the download URL and the stored file name on as what 22, which saves
                    // the attachment.
                    Filetrans fileTrans = DomXMLReader.getNewFiletrans(iq);

                    String fileName = AppContext.fileNameMap.get(fileTrans.getId());

                    Message msg = handler.obtainMessage();
                    Bundle bundle = msg.getData();
                    bundle.putString("downloadUrl", fileTrans.getDownloadUrl());
                    bundle.putString("fileName", fileName);
                    msg.what = DOWNLOAD_UC_ATTACHMENT_FILE;
                    msg.setData(bundle);
                    handler.sendMessage(msg);

                }

            } else if (iq.getType() == IQ.Type.ERROR) {

                // Error replies: thumbnail errors and the video overtime error carry the file id
                // so case 7 can update that row's views; the others only dismiss the progress
                // dialog or show a toast.
                if ("filetrans_4".equals(packetId)) {

                    Filetrans fileTrans = DomXMLReader.getNewFiletrans(iq);

                    if (iq.toXML().contains("code=\"" + AppContext.FILE_OVERTIME + "\"")) {

                        Message msg = handler.obtainMessage();
                        Bundle bundle = msg.getData();
                        bundle.putSerializable("errortype", "imageovertime");
                        bundle.putSerializable("id", fileTrans.getId());
                        msg.setData(bundle);
                        msg.what = 7;
                        handler.sendMessage(msg);

                    } else if (iq.toXML().contains("code=\"" + AppContext.FILE_NOTFOUND + "\"")) {

                        Message msg = handler.obtainMessage();
                        Bundle bundle = msg.getData();
                        bundle.putSerializable("errortype", "imagenotfound");
                        bundle.putSerializable("id", fileTrans.getId());
                        msg.setData(bundle);
                        msg.what = 7;
                        handler.sendMessage(msg);
                    }

                } else if ("filetrans_7".equals(packetId)) {

                    if (iq.toXML().contains("code=\"" + AppContext.FILE_OVERTIME + "\"")) {

                        Message msg = handler.obtainMessage();
                        Bundle bundle = msg.getData();
                        bundle.putSerializable("errortype", "videoovertime");
                        bundle.putSerializable("id", DomXMLReader.getNewFiletrans(iq).getId());
                        msg.setData(bundle);
                        msg.what = 7;
                        handler.sendMessage(msg);

                    } else if (iq.toXML().contains("code=\"" + AppContext.FILE_NOTFOUND + "\"")) {

                        Message msg = handler.obtainMessage();
                        Bundle bundle = msg.getData();
                        bundle.putSerializable("errortype", "notfound");
                        msg.setData(bundle);
                        msg.what = 7;
                        handler.sendMessage(msg);
                    }
                } else if ("filetrans_77".equals(packetId)) {

                    if (iq.toXML().contains("code=\"" + AppContext.FILE_OVERTIME + "\"")) {

                        Message msg = handler.obtainMessage();
                        Bundle bundle = msg.getData();
                        bundle.putSerializable("errortype", "fileovertime");
                        msg.setData(bundle);
                        msg.what = 7;
                        handler.sendMessage(msg);

                    } else if (iq.toXML().contains("code=\"" + AppContext.FILE_NOTFOUND + "\"")) {

                        Message msg = handler.obtainMessage();
                        Bundle bundle = msg.getData();
                        bundle.putSerializable("errortype", "notfound");
                        msg.setData(bundle);
                        msg.what = 7;
                        handler.sendMessage(msg);
                    }
                } else if ("microtalk_3".equals(packetId)) {

                    if (iq.toXML().contains("code=\"" + AppContext.FILE_OVERTIME + "\"")) {

                        Message msg = handler.obtainMessage();
                        Bundle bundle = msg.getData();
                        bundle.putSerializable("errortype", "talkovertime");
                        msg.setData(bundle);
                        msg.what = 7;
                        handler.sendMessage(msg);

                    } else if (iq.toXML().contains("code=\"" + AppContext.FILE_NOTFOUND + "\"")) {

                        Message msg = handler.obtainMessage();
                        Bundle bundle = msg.getData();
                        bundle.putSerializable("errortype", "notfound");
                        msg.setData(bundle);
                        msg.what = 7;
                        handler.sendMessage(msg);
                    }
                }
            }

        } else if (data instanceof org.jivesoftware.smack.packet.Message) {

            // Only messages from this chat's JID are listed, with arg1 -1 so nothing is sent; they
            // are not written to the DAO here.
            ChatMessage chatMessage = DomXMLReader.readNewOneMessage((org.jivesoftware.smack.packet.Message) data);

            if (chatMessage != null && chatto.equals(chatMessage.getBare())) {
                addMessageToList(chatMessage, -1);
            }
        }
    }

    /**
     * What 1 starts MyIntentService with the local path and upload URL taken from the bundle.
     */
    class ServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Bundle bundle1 = msg.getData();
                    String localFilePath = bundle1.getString("localFilePath");
                    String uploadUrl = bundle1.getString("uploadUrl");

                    Intent intentService = new Intent(context, MyIntentService.class);
                    intentService.putExtra("localFilePath", localFilePath);
                    intentService.putExtra("uploadUrl", uploadUrl);

                    context.startService(intentService);

                    break;
                default:
                    break;
            }
        }
    }

    class listViewHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // A history page replaces the list, a single message is appended, or both happen
                // when the bundle holds both.
                case 1: {

                    Bundle bundle1 = msg.getData();
                    ArrayList<ChatMessage> newChatMessages = bundle1.getParcelableArrayList("messages");

                    if (newChatMessages != null && newChatMessages.size() > 0) {
                        messages.clear();
                        for (ChatMessage chatMessage : newChatMessages) {
                            messages.add(changeMessageDateString(chatMessage));
                        }
                    }
                    ChatMessage chatMessage = bundle1.getParcelable("message");
                    if (chatMessage != null) {
                        messages.add(changeMessageDateString(chatMessage));
                    }

                    // tempLastTime follows the newest row, so the next appended message is
                    // compared with it for its date label.
                    if (messages != null && messages.size() > 0) {
                        ChatMessage chatMsg = messages.get(messages.size() - 1);
                        if (chatMsg != null) {
                            tempLastTime = chatMsg.getLongTime();
                        }
                    }
                    if (chatHistoryAdapter == null) {
                        chatHistoryAdapter = new ChattingAdapter(UCChatActivity.this, messages, chatType, myJid,
                                imageMap, memberMap, handler);
                        chatHistoryLv.setAdapter(chatHistoryAdapter);
                    } else {
                        chatHistoryAdapter.notifyDataSetChanged();
                    }
                    int size = messages.size();
                    // Scrolls to the newest row and hides the empty-chat view when there are rows.
                    chatHistoryLv.setSelection(size);
                    chatHistoryLv.removeFooter();

                    nothingView.setVisibility(size > 0 ? View.GONE : View.VISIBLE);

                    onLoad();

                    // arg1 tells which kind of newly added message still has to be sent
                    if (msg.arg1 == 1) {
                        reSentTextMessage(chatMessage);
                    } else if (msg.arg1 == 2) {
                        JumpManager.getInstance().startUploadVoiceService(context, chatMessage, chatto);

                    } else if (msg.arg1 == 3) {
                        JumpManager.getInstance().startUploadPicService(context, chatMessage, chatto);

                    } else if (msg.arg1 == 4) {
                        reSendVcardMessage(chatMessage);
                    }
                    break;
                }
                case 6: {
                    // Older rows go to the front one by one, which reverses their order;
                    // setSelection(selection) then keeps the previous first row in view, e.g. 20
                    // added rows scroll to position 20.
                    Bundle bundle6 = msg.getData();
                    int selection = bundle6.getInt("selection");
                    ArrayList<ChatMessage> moreChatMessages = bundle6.getParcelableArrayList("messages");
                    if (moreChatMessages != null && moreChatMessages.size() > 0) {
                        for (ChatMessage mchatMessage : moreChatMessages) {
                            messages.add(0, changeMessageDateString(mchatMessage));
                        }
                    }

                    if (messages != null && messages.size() > 0) {
                        ChatMessage chatMsg = messages.get(messages.size() - 1);
                        if (chatMsg != null) {
                            tempLastTime = chatMsg.getLongTime();
                        }
                    }
                    chatHistoryAdapter.notifyDataSetInvalidated();
                    chatHistoryLv.setSelection(selection);
                    onLoad();
                    chatHistoryLv.setTotalNumber(String.valueOf(AppContext.TOTAL_CHAT_NUMBER));
                    break;
                }
                case 7: {
                    // Thumbnail download result or error for the row whose image and spinner are
                    // registered under this id in AppContext.
                    Bundle bundle7 = msg.getData();
                    String thumbid = bundle7.getString("id");
                    String path = bundle7.getString("path");

                    String errortype = bundle7.getString("errortype");

                    final ImageView image = AppContext.imageThumb.get(thumbid);

                    final ProgressBar progress = AppContext.imageProgress.get(thumbid);

                    if ("imageovertime".equals(errortype)) {

                        if (progress != null) {
                            progress.setVisibility(View.GONE);
                        }
                        if (image != null) {
                            image.setImageResource(R.drawable.ic_read_preview_pic_fail);
                            image.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showToastMessage(getString(R.string.uc_picture_overdue));
                                }
                            });
                        }

                    } else if ("videoovertime".equals(errortype)) {

                        if (image != null) {
                            image.setImageResource(R.drawable.uc_ic_video_no);
                        }
                        showToastMessage(getString(R.string.uc_video_overdue));

                    } else if ("fileovertime".equals(errortype)) {

                        dialog.dismiss();
                        showToastMessage(getString(R.string.uc_file_overdue));

                    } else if ("talkovertime".equals(errortype)) {

                        showToastMessage(getString(R.string.uc_voice_overdue));

                    } else if ("imagenotfound".equals(errortype)) {

                        if (progress != null) {
                            progress.setVisibility(View.GONE);
                        }
                        if (image != null) {
                            image.setImageResource(R.drawable.ic_read_preview_pic_fail);
                            image.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showToastMessage(getString(R.string.uc_picture_not_found));
                                }
                            });
                        }

                    } else if ("notfound".equals(errortype)) {

                        dialog.dismiss();
                        showToastMessage(getString(R.string.uc_file_not_found));

                    } else {

                        // Loads the thumbnail, returned at once when cached or later through the
                        // callback, and shows it with corners rounded by 10.
                        if (FileUtil.checkSDCard()) {

                            Drawable cachedImage = asyncImageLoader.loadDrawable(path, thumbid,
                                    new UCChatImageAsyncLoader.ImageChatCallback() {

                                        @Override
                                        public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                                            if (imageDrawable != null) {
                                                if (image != null) {
                                                    image.setVisibility(View.VISIBLE);
                                                    BitmapDrawable bd = (BitmapDrawable) imageDrawable;
                                                    Bitmap bitmap = bd.getBitmap();
                                                    image.setImageBitmap(ImageUtile.getRoundedCornerBitmap(bitmap, 10));
                                                }
                                                progress.setVisibility(View.GONE);
                                            }
                                        }
                                    });

                            if (cachedImage != null) {
                                if (image != null) {
                                    BitmapDrawable bd = (BitmapDrawable) cachedImage;
                                    image.setImageBitmap(ImageUtile.getRoundedCornerBitmap(bd.getBitmap(), 10));
                                }
                            }
                        } else {
                            progress.setVisibility(View.GONE);
                        }
                    }
                    break;
                }

                case CHATMEMBER_DETAIL_INFO: {
                    Bundle groupBundler = msg.getData();
                    String group_jid = groupBundler.getString("jid");
                    String group_memberid = groupBundler.getString("memberid");
                    break;
                }
                case GET_MEMBER_ID: {
                    Bundle bundle = msg.getData();
                    memberId = bundle.getString("memberid");
                    break;
                }

                case CHAT_MEMBER_IMAGEURL_FLAG: {
                    String imageUrl = (String) msg.obj;
                    Bundle bundle = msg.getData();
                    String jid = bundle.getString("jid");
                    String myJidStr = bundle.getString("memberId");
                    String key = bundle.getString("key");

                    ImageView imageView = imageMap.get(key);
                    break;
                }

                case DOWNLOAD_UC_ATTACHMENT_FILE: {
                    // Saves an attachment off the main thread into the save folder for myJid; a
                    // name that resolves outside that folder, such as ../x, is refused and
                    // reported as a failed save.
                    Bundle downloadUCFileBundle = msg.getData();
                    String downloadUrl = downloadUCFileBundle.getString("downloadUrl");
                    String fileName = downloadUCFileBundle.getString("fileName");

                    AsyncTask<String, Integer, String> downloadFileTask = new AsyncTask<String, Integer, String>() {
                        @Override
                        protected String doInBackground(String... params) {
                            String downloadUri = params[0];
                            String fileName = params[1];
                            String result = null;
                            File toParent = FileUtil.getSaveDirPath(myJid);
                            File targetFile = new File(toParent.getAbsolutePath(), fileName);
                            if (!isInsideDir(toParent, targetFile)) {
                                return null;
                            }
                            result = UploadUtil.downloadUCAttachmentFile(downloadUri, targetFile.getAbsolutePath());
                            return result;
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);
                            boolean isSuccess = !TextUtils.isEmpty(result);
                            showDownloadMessage(isSuccess);
                        }

                    };
                    downloadFileTask.execute(downloadUrl, fileName);

                    break;
                }
                case 4:
                case 5:
                case 11: {
                    // VideoUploadTask（4）、FileUploadTask（5）上传并发送成功，11为失败；按文件id更新该行
                    String fileId = msg.getData().getString("id");
                    // Every row with this file id is updated, then the DAO row through its fileid
                    // column.
                    for (ChatMessage fileMessage : messages) {
                        if (fileId.equals(fileMessage.getFileId())) {
                            fileMessage.setUpload(false);
                            fileMessage.flag = msg.what == 11;
                        }
                    }
                    GlobalEntityCache.getInstance(application).getUcdao().updateChatMsg(fileId, "fileid", false, msg.what == 11);
                    chatHistoryAdapter.notifyDataSetChanged();
                    break;
                }
                case 10: {
                    // 视频下载地址：后台下载，和文件一样交给13打开
                    final Filetrans video = (Filetrans) msg.obj;
                    application.executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            Message msg13 = handler.obtainMessage(13);
                            msg13.getData().putString("filePath", UploadUtil.downloadVideoFile(video.getDownloadUrl(), video.getId()));
                            handler.sendMessage(msg13);
                        }
                    });
                    break;
                }
                case 13: {

                    Bundle bundle13 = msg.getData();
                    String filePath = bundle13.getString("filePath");

                    // Dismisses the progress dialog whatever the outcome; the returns below only
                    // end handling of this message.
                    dialog.dismiss();

                    if (!FileUtil.checkSDCard()) {
                        showToastMessage(getString(R.string.uc_no_sdcard));
                        return;
                    }

                    if (StringUtils.isEmpty(filePath)) {
                        showToastMessage(getString(R.string.uc_file_download_fail));
                        return;

                    } else {
                        File file = new File(filePath);
                        if (file.exists()) {
                            FileOpenUtils.getInstance().openFile(context, file);
                        }
                    }

                    break;
                }
                case 9: {

                    Bundle bundle9 = msg.getData();
                    String voiceUrl = bundle9.getString("voiceUrl");
                    String talkid = bundle9.getString("talkid");
                    Log.i("im999999", "voiceUrl=" + voiceUrl + "," + talkid);
                    // Plays the downloaded voice from its local path.
                    playVoice(talkid, voiceUrl);
                    break;
                }
                case 16: {
                    // Shows the text from obj, or a default: arg1 1 for removal from the group,
                    // any other value for a deleted group; confirming closes the chat.
                    String backMsg = (String) msg.obj;
                    StringBuffer buffer = new StringBuffer();
                    if (StringUtils.isEmpty(backMsg)) {
                        if (1 == msg.arg1) {
                            buffer.append(context.getString(R.string.uc_kitout_group));

                        } else {
                            buffer.append(context.getString(R.string.uc_destroy_group));
                        }

                    } else {
                        buffer.append(backMsg);
                    }
                    showPopDialog(context, buffer.toString());
                    break;
                }

                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back_button:

                if (inputMethod.isActive()) {
                    if (textEditor != null) {
                        inputMethod.hideSoftInputFromWindow(textEditor.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                setRenameResult();
                break;

            // Person details for a single chat, group details for anything else.
            case R.id.button_group:
                if ("chat".equals(chatType)) {
                    Intent intent = new Intent(this, PersonDatailsActivity.class);
                    intent.putExtra("OrgMemberinfoVo", memberinfoVo);
                    intent.putExtra(PersonDatailsActivity.FROM_TYPE, PersonDatailsActivity.FROM_CHAT);
                    startActivity(intent);
                    overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
                } else {
                    GroupDatailsActivity.startActionWithGroupJid(context, chatto);
                }
                break;
            case R.id.button_shoplistforarea_map:
                // speakerOn true means the speaker is in use, so a tap switches to the earpiece.
                if (speakerOn) {
                    earIv.setBackgroundResource(R.drawable.uc_ic_ear);
                    // Each tap flips between MODE_IN_CALL and MODE_NORMAL; HeadsetPlugReceiver
                    // disables the button while a headset is in.
                    mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                } else {
                    earIv.setBackgroundResource(R.drawable.uc_ic_speaker);
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                }
                speakerOn = !speakerOn;
                break;

            case R.id.iv_voice:
                // Voice mode: shows the record view and keyboard icon, closes the keyboard and the
                // other panels.
                ivKeyBoard.setVisibility(View.VISIBLE);
                ivVoice.setVisibility(View.INVISIBLE);
                rlRecordView.setVisibility(View.VISIBLE);
                if (inputMethod.isActive()) {
                    if (textEditor != null) {
                        inputMethod.hideSoftInputFromWindow(textEditor.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }

                if (llAddMore != null) {
                    if (llAddMore.isShown()) {
                        llAddMore.setVisibility(View.GONE);
                    }
                }

                if (rlFace.isShown()) {
                    rlFace.setVisibility(View.GONE);
                }
                break;
            case R.id.iv_keyboard:

                ivKeyBoard.setVisibility(View.INVISIBLE);
                ivVoice.setVisibility(View.VISIBLE);
                rlRecordView.setVisibility(View.GONE);
                changeToWriteView(200);
                break;
            case R.id.iv_face:

                // A second tap closes the expression panel and toggles the keyboard back.
                if (rlFace.isShown()) {
                    inputMethod.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    rlFace.setVisibility(View.GONE);
                } else {
                    if (inputMethod.isActive()) {
                        if (textEditor != null) {
                            inputMethod.hideSoftInputFromWindow(textEditor.getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                    rlFace.setVisibility(View.VISIBLE);
                }

                hideAddMore();
                break;

            case R.id.iv_add:

                // Attachments need external storage and, in a single chat, a member id.
                if (!FileUtil.checkSDCard()) {
                    showToastMessage(context.getString(R.string.uc_no_sdcard));
                    return;
                }
                if (StringUtils.isEmpty(memberId) && !"groupchat".equals(chatType)) {
                    showToastMessage(getString(R.string.uc_member_leave_office));
                    return;
                }
                if (llAddMore.isShown()) {
                    hideAddMore();
                } else {
                    showAddMore();
                }
                break;

            case R.id.iv_send:
                String content = textEditor.getText().toString();
                if (StringUtils.isEmpty(memberId) && !"groupchat".equals(chatType)) {
                    showToastMessage(getString(R.string.uc_member_leave_office));
                } else {
                    // Rejects text that is empty after trimming and removing CR, tab, LF and form
                    // feed, e.g. two blank lines; otherwise the text is sent as typed, untrimmed,
                    // and the input cleared.
                    if ((content == null)
                            || "".equals(content.trim()
                            .replaceAll("\r", "")
                            .replaceAll("\t", "")
                            .replaceAll("\n", "")
                            .replaceAll("\f", ""))) {
                        showToastMessage(getString(R.string.uc_input_not_null));
                    } else {
                        sendTextMessage(content, 1);
                        textEditor.getEditableText().clear();
                    }
                }
                break;

            case R.id.ll_send_picture:
                showPhotoDialog(true);
                break;

            case R.id.ll_send_card:
                // Contact picker; the result comes back as request 7.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 7);
                break;

            case R.id.ll_send_video:
                showPhotoDialog(false);
                break;

            case R.id.ll_send_file:
                // File chooser starting at external storage; the chosen path returns as request 5.
                Intent intent2 = new Intent();
                intent2.setClass(UCChatActivity.this, FileSelectActivity.class);

                intent2.putExtra(FileSelectActivity.C_sFileSelect_Title, getString(R.string.uc_choose_file));
                intent2.setDataAndType(Uri.fromFile(Environment.getExternalStorageDirectory()), "*/*");

                startActivityForResult(intent2, 5);
                break;
        }
    }

    @Override
    protected void onNetworkState(boolean isConnected) {
    }

    @Override
    protected void onConnectionState(boolean isConnected) {
    }

    /**
     * Item 0 opens the camera (photo request 3, video request 4), item 1 the gallery (image
     * request 1, video request 2).
     */
    private void showPhotoDialog(final boolean isPhoto) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Resources res = getResources();
        builder.setItems(isPhoto ? res.getStringArray(R.array.uc_show_photo) : res.getStringArray(R.array.uc_show_video),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                if (isPhoto) {
                                    Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    String strImgPath = FileUtil.getImagePath(context);
                                    String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
                                    File out = new File(strImgPath);
                                    if (!out.exists()) {
                                        out.mkdirs();
                                    }
                                    out = new File(strImgPath, fileName);
                                    // The camera writes to this path and returns no file path, so
                                    // imgPath keeps it for request 3.
                                    imgPath = strImgPath + fileName;
                                    Uri uri = Uri.fromFile(out);
                                    openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                    openCameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                                    startActivityForResult(openCameraIntent, 3);

                                    // Reset in onActivityResult.
                                    GlobalEntityCache.isOpenCamera = true;
                                } else {
                                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                    startActivityForResult(intent, 4);
                                }

                                break;

                            case 1:
                                if (isPhoto) {
                                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                    startActivityForResult(intent, 1);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                                    intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
                                    startActivityForResult(intent, 2);
                                }

                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Feeds every touch to the gesture detector as well, so the swipe also works outside the
        // list.
        myGesture.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    // A horizontal swipe to the right closes the chat
    private class MyGesture extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            System.out.println("手势手势");
            // While recording, swipes are ignored so dragging to cancel cannot close the chat.
            if (RECODE_STATE == RECORD_ING) {
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            if (e2 == null || e1 == null) {
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            // Example: starting at x 100 and ending at x 400 with 50 px vertical drift at 1200
            // px/s closes the chat; more than 200 px vertical drift or under 200 px/s horizontal
            // speed does not.
            if (Math.abs(e2.getRawY() - e1.getRawY()) > 200) {
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            if (Math.abs(velocityX) < 200) {
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            float x = e2.getRawX() - e1.getRawX();

            if (x > 200) {

                setRenameResult();
                overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
                return true;
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    private class UnReadCountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered only between onStart and onStop, so broadcasts sent while stopped are
            // missed.
            String action = intent.getAction();
            if ("uc.intent.action.unread.conut".equals(action)) {
                int totalUnRead = GlobalEntityCache.getInstance(application).getUcdao().getTotalUnRead();
                if (totalUnRead != 0) {
                    if (totalUnRead > 99) {
                        chatBackButton.setText("消息(99+)");
                    } else {
                        chatBackButton.setText("消息(" + totalUnRead + ")");
                    }
                } else {
                    chatBackButton.setText("消息");
                }

            } else if ("uc.intent.action.voice.uploadstate".equals(action)) {
                // Voice upload state from the upload service: the row with this timestamp gets the
                // upload state, failure flag and talk id.
                boolean isUpload = intent.getBooleanExtra("isUpload", false);
                boolean flag = intent.getBooleanExtra("flag", false);
                String time = intent.getStringExtra("time");
                String talkId = intent.getStringExtra("talkId");
                if (messages != null && !messages.isEmpty()) {
                    for (ChatMessage msg : messages) {
                        if (time.equals(msg.getTimestamp())) {
                            msg.setUpload(isUpload);
                            msg.flag = flag;
                            msg.setTalkid(talkId);
                            break;
                        }
                    }
                }
                chatHistoryAdapter.notifyDataSetChanged();
            } else if ("uc.intent.action.pic.uploadstate".equals(action)) {
                // Picture upload state: the row with this timestamp gets the upload state, failure
                // flag and both picture ids.
                boolean isUpload = intent.getBooleanExtra("isUpload", false);
                boolean flag = intent.getBooleanExtra("flag", false);
                String time = intent.getStringExtra("time");
                String picthumbid = intent.getStringExtra("picthumbid");
                String picid = intent.getStringExtra("picid");
                if (messages != null && !messages.isEmpty()) {
                    for (ChatMessage msg : messages) {
                        if (time.equals(msg.getTimestamp())) {
                            msg.setUpload(isUpload);
                            msg.flag = flag;
                            msg.setPicId(picid);
                            msg.setPicThumbid(picthumbid);
                            break;
                        }
                    }
                }
                chatHistoryAdapter.notifyDataSetChanged();

            } else if ("uc.intent.action.chatto.disable".equals(action)) {
                // The peer cannot receive: the newest row is removed from the list and from the
                // DAO.
                Toast toast = Toast.makeText(UCChatActivity.this, R.string.uc_error_chatto_disable, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                if (messages.size() > 0) {
                    ChatMessage lastMsg = messages.remove(messages.size() - 1);
                    GlobalEntityCache.getInstance(application).getUcdao().deleteChatMsg(lastMsg);
                    chatHistoryAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // State 0 after a plug restores the speaker and re-enables the button, while an
            // initial 0 with nothing plugged before changes nothing. States 1 and 2 select
            // MODE_CURRENT, show the ear icon and lock the button.
            if (intent.hasExtra("state")) {
                int state = intent.getIntExtra("state", 0);
                if (state == 0) {
                    if (headsetPlugState > 0) {
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                        earIv.setBackgroundResource(R.drawable.uc_ic_speaker);
                        earIv.setClickable(true);
                        speakerOn = true;
                        headsetPlugState = 0;
                    }
                } else if (state == 1 || state == 2) {
                    headsetPlugState = state;
                    mAudioManager.setMode(AudioManager.MODE_CURRENT);
                    earIv.setBackgroundResource(R.drawable.uc_ic_ear);
                    earIv.setClickable(false);
                    speakerOn = false;
                }
            }
        }
    }

    private int select1 = -1;

    /**
     * what codes for listViewHandler; the *_FLAG strings are packet IDs matched in update().
     */
    public static final int CHATMEMBER_DETAIL_INFO = 14;
    public static final int GET_MEMBER_ID = 19;
    private static final int CHAT_MEMBER_IMAGEURL_FLAG = 21;
    public static final String CHATMEMBER_DETAIL_INFO_FLAG = "chatmember_detail_info";
    public static final String FIRST_HISTORY_MSG_FLAG = "first_history_msg";
    public static final String NEXT_HISTORY_MSG_FLAG = "next_history_msg";
    private static final int DOWNLOAD_UC_ATTACHMENT_FILE = 22;
}
