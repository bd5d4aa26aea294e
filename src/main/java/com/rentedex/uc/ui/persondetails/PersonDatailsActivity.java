/*
 * Shows one organization member's profile (name, mood, department, posts, level, phones, email,
 * photo) and offers call, SMS, email and chat actions, plus a log-out button on the signed-in
 * user's own profile opened from settings. onCreate fills the views at once from the member passed
 * in the intent, then for most entry points starts a background task that reloads that member from
 * the local DAO and gathers all of their department/post pairs before filling the views again.
 * fromType, read from the intent, decides whether the reload runs and whether log-out is offered.
 * A fast rightward fling over the scroll view or the window closes the screen with the backward
 * transition.
 */
package com.rentedex.uc.ui.persondetails;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.bean.UcChatParam;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.ui.base.BaseActivity;
import com.rentedex.uc.ui.chat.UCChatActivity;
import com.rentedex.uc.ui.login.LoginOutHandle;
import com.rentedex.uc.utils.DialogUtils;
import com.rentedex.uc.utils.log.Logger;

import java.util.List;

public class PersonDatailsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key under which the member object travels as a Serializable.
     */
    public static final String PERSON_DETAILS = "OrgMemberinfoVo";
    /**
     * The FROM_* values record which screen opened this one; a missing extra counts as
     * FROM_ADDRESS, and FROM_GROUP is what startAction sends.
     */
    public static final int FROM_ADDRESS = 0;
    public static final int FROM_A_TO_Z = 1;
    public static final int FROM_CHAT = 2;
    public static final int FROM_SETTING = 3;
    public static final String FROM_TYPE = "fromType";
    public static final int FROM_GROUP = 4;

    @ViewInject(R.id.iv_person_icon)
    private ImageView iv_person_icon;
    @ViewInject(R.id.tv_person_name)
    private TextView tv_person_name;
    @ViewInject(R.id.tv_person_mood)
    private TextView tv_person_mood;
    @ViewInject(R.id.rl_send_message)
    private RelativeLayout rl_send_message;
    @ViewInject(R.id.bt_loginout)
    private Button bt_loginout;
    @ViewInject(R.id.tv_person_dept_content)
    private TextView tv_person_dept_content;
    @ViewInject(R.id.tv_person_post_content)
    private TextView tv_person_post_content;
    @ViewInject(R.id.tv_person_post_second_content)
    private TextView tv_person_post_second_content;
    @ViewInject(R.id.tv_person_duties_content)
    private TextView tv_person_duties_content;
    @ViewInject(R.id.tv_person_work_tel_content)
    private TextView tv_person_work_tel_content;
    @ViewInject(R.id.tv_person_phone_content)
    private TextView tv_person_phone_content;
    @ViewInject(R.id.tv_person_email_content)
    private TextView tv_person_email_content;
    @ViewInject(R.id.ib_person_work_tel)
    private ImageButton ib_person_work_tel;
    @ViewInject(R.id.ib_person_phone_call)
    private ImageButton ib_person_phone_call;
    @ViewInject(R.id.ib_person_phone_msg)
    private ImageButton ib_person_phone_msg;
    @ViewInject(R.id.ib_person_email)
    private ImageButton ib_person_email;
    @ViewInject(R.id.view_line)
    private View view_line;
    @ViewInject(R.id.ll_all_left)
    private LinearLayout ll_all_left;
    @ViewInject(R.id.sv)
    private ScrollView sv;
    @ViewInject(R.id.rl_person_post_second)
    private RelativeLayout rl_person_post_second;

    /**
     * Starts as the intent's member and is replaced by the reloaded record when the task finds
     * one, so the click handlers use the latest phone numbers and email.
     */
    private OrgMemberinfoVo memberinfoVo;
    /**
     * Shared by the loading spinner and the log-out confirmation; it holds whichever was created
     * last.
     */
    private Dialog dialog;
    public GestureDetector mGestureDetector;
    private UCDao dao;
    /**
     * Copied once from the intent member; it is both the key for the background lookup and what
     * inflateData compares with the signed-in user's jid.
     */
    private String jid;
    private int fromType;
    private AppContext app;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_details);
        ViewUtils.inject(this);
        // Only clearPassword uses these preferences.
        sp = this.getSharedPreferences("global_config", MODE_PRIVATE);
        app = (AppContext) this.getApplication();
        dao = GlobalEntityCache.getInstance(app).getUcdao();
        fromType = getIntent().getIntExtra(FROM_TYPE, FROM_ADDRESS);
        memberinfoVo = (OrgMemberinfoVo) getIntent().getSerializableExtra(PERSON_DETAILS);
        // Must be set before inflateData, which reads the jid field rather than its argument to
        // detect the user's own profile.
        jid = memberinfoVo.getJid();
        // The first fill uses the intent data so the screen is not blank during the reload; a
        // member built by startAction carries only a jid, so most rows stay empty until the task
        // returns.
        inflateData(memberinfoVo);
        ib_person_work_tel.setOnClickListener(this);
        ib_person_phone_call.setOnClickListener(this);
        ib_person_phone_msg.setOnClickListener(this);
        ib_person_email.setOnClickListener(this);
        ll_all_left.setOnClickListener(this);
        System.out.println(memberinfoVo.toString());

        // Decides whether to reload. Example: FROM_ADDRESS with post type "Concurrent" and no "/"
        // in the post name matches nothing, so the intent data stays; FROM_A_TO_Z with "Main"
        // matches the last test and reloads.
        if ((memberinfoVo.getPost_name() != null && memberinfoVo.getPost_name().contains("/"))
                || fromType == FROM_CHAT
                || fromType == FROM_SETTING
                || "Second".equals(memberinfoVo.getPost_type())
                || (fromType == FROM_ADDRESS && "Main".equals(memberinfoVo.getPost_type()))
                || (fromType == FROM_A_TO_Z && !"Concurrent".equals(memberinfoVo.getPost_type()))) {
            new MyAsyncTask().execute(jid);
        } else if (FROM_GROUP == fromType) {
            new MyAsyncTask().execute(jid);
        }
        // A mostly horizontal, fast swipe to the right closes the page
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                // e1 can be null when the detector never saw the down event, so no distance can be
                // measured.
                if (e2 == null || e1 == null) {
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
                // More than 200 px of vertical drift means a scroll, not a back swipe.
                if (Math.abs(e2.getRawY() - e1.getRawY()) > 200) {
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
                if (Math.abs(velocityX) < 200) {
                    return super.onFling(e1, e2, velocityX, velocityY);
                } else {
                    // Only rightward travel above 200 px closes the screen; leftward flings fall
                    // through to the default handling.
                    if (e2.getRawX() - e1.getRawX() > 200) {
                        finish();
                        overridePendingTransition(R.anim.tran_pre_in,
                                R.anim.tran_pre_out);
                        return true;
                    } else {
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }
                }
            }
        });
        // The scroll view takes the touches before the activity does, so they are fed to the
        // detector here; the detector's return value decides whether the scroll view still gets
        // them.
        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
    }


    /**
     * Opens the screen for a member known only by jid; FROM_GROUP makes onCreate always reload,
     * which fills in the other fields. It uses request code 0x1, so the caller receives the result
     * that toChat sets.
     */
    public static void startAction(Activity activity, String jid) {
        OrgMemberinfoVo member = new OrgMemberinfoVo();
        member.setJid(jid);
        Intent intent = new Intent(activity, PersonDatailsActivity.class);
        intent.putExtra(PERSON_DETAILS, member);
        intent.putExtra(FROM_TYPE, FROM_GROUP);
        activity.startActivityForResult(intent, 0x1);
        activity.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the scroll view reach the detector here; the event is still passed to
        // super, whatever the detector does.
        mGestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Shows a loading dialog, reads the member and their posts off the UI thread, then refreshes
     * the views on the UI thread and dismisses the dialog.
     */
    private class MyAsyncTask extends AsyncTask<String, Void, Pair<OrgMemberinfoVo, String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = DialogUtils.createLoading(PersonDatailsActivity.this);
            dialog.show();
        }

        @Override
        protected Pair<OrgMemberinfoVo, String> doInBackground(String... params) {
            OrgMemberinfoVo memberInfo;
            // The signed-in user's own profile comes from a separate DAO query; anyone else is
            // looked up by jid.
            if (jid.equals(GlobalEntityCache.getInstance(PersonDatailsActivity.this).getMyJid())) {
                memberInfo = dao.getMyInfoForMemberInfo();
            } else {
                memberInfo = dao.getMemberInfo(params[0]);
            }
            // Each department/post pair becomes one line, e.g. "Sales - Manager\nHR - Adviser\n";
            // the trailing newline is then cut below.
            List<OrgMemberinfoVo> personDetailsList = dao.getPersonDetailsList(params[0]);
            StringBuilder sb = new StringBuilder();
            for (OrgMemberinfoVo orgMemberinfoVo : personDetailsList) {
                sb.append(orgMemberinfoVo.getDepartment_name()).append(" - ").append(orgMemberinfoVo.getPost_name());
                sb.append("\n");
            }
            String postNameSecond = sb.toString();
            // Drops the final newline; an empty list gives "", which is left as is and counts as
            // empty below.
            if (postNameSecond.length() > 2) {
                postNameSecond = postNameSecond.substring(0, postNameSecond.length() - 1);
            }
            return new Pair<>(memberInfo, postNameSecond);
        }

        @Override
        protected void onPostExecute(Pair<OrgMemberinfoVo, String> result) {
            super.onPostExecute(result);
            // A null lookup leaves the intent's data on screen rather than clearing it.
            if (result.first != null) {
                memberinfoVo = result.first;
                inflateData(memberinfoVo);
            }
            // The second-post row is only ever shown here, never hidden, so a row already revealed
            // by inflateData stays visible.
            if (!TextUtils.isEmpty(result.second)) {
                tv_person_post_second_content.setText(result.second);
                view_line.setVisibility(View.VISIBLE);
                rl_person_post_second.setVisibility(View.VISIBLE);
            }

            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    private void inflateData(OrgMemberinfoVo memberinfoVo) {
        // The user's own profile from settings swaps the chat row for log-out. On their own
        // profile from any other entry point, both keep their layout visibility.
        if (GlobalEntityCache.getInstance(app).getMyDetails().getJid().equals(jid)) {
            if (fromType == FROM_SETTING) {
                rl_send_message.setVisibility(View.GONE);
                bt_loginout.setVisibility(View.VISIBLE);
                bt_loginout.setOnClickListener(this);
            }
        } else {
            bt_loginout.setVisibility(View.GONE);
            rl_send_message.setVisibility(View.VISIBLE);
            rl_send_message.setOnClickListener(this);
        }
        tv_person_name.setText(memberinfoVo.getName());
        tv_person_mood.setText(memberinfoVo.getMood());
        tv_person_dept_content.setText(memberinfoVo.getDepartment_name());
        // "Main" and "Concurrent" posts fill the primary post row; any other non-null type goes to
        // the second-post row and reveals it; a null type changes neither row.
        if ("Main".equals(memberinfoVo.getPost_type()) ||
                "Concurrent".equals(memberinfoVo.getPost_type())) {
            tv_person_post_content.setText(memberinfoVo.getPost_name());
        } else if (memberinfoVo.getPost_type() != null) {
            tv_person_post_second_content.setText(memberinfoVo.getPost_name());
            view_line.setVisibility(View.VISIBLE);
            rl_person_post_second.setVisibility(View.VISIBLE);
        }
        tv_person_duties_content.setText(memberinfoVo.getLevel_name());
        String worktel = memberinfoVo.getTelephone();
        // INVISIBLE keeps the icon's space so rows stay aligned; the text gets a click listener
        // only when there is a number to call.
        if (TextUtils.isEmpty(worktel)) {
            ib_person_work_tel.setVisibility(View.INVISIBLE);
        } else {
            ib_person_work_tel.setVisibility(View.VISIBLE);
            tv_person_work_tel_content.setOnClickListener(this);
        }
        tv_person_work_tel_content.setText(worktel);
        String mobile = memberinfoVo.getMobile();
        // Call and SMS icons show or hide together, since both use the mobile number.
        if (TextUtils.isEmpty(mobile)) {
            ib_person_phone_call.setVisibility(View.INVISIBLE);
            ib_person_phone_msg.setVisibility(View.INVISIBLE);
        } else {
            ib_person_phone_call.setVisibility(View.VISIBLE);
            ib_person_phone_msg.setVisibility(View.VISIBLE);
            tv_person_phone_content.setOnClickListener(this);
        }
        tv_person_phone_content.setText(mobile);
        String email = memberinfoVo.getEmail();
        if (TextUtils.isEmpty(email)) {
            ib_person_email.setVisibility(View.INVISIBLE);
        } else {
            ib_person_email.setVisibility(View.VISIBLE);
            tv_person_email_content.setOnClickListener(this);
        }
        tv_person_email_content.setText(email);
        String photo = memberinfoVo.getPhoto();
        if (!TextUtils.isEmpty(photo)) {
            // The full photo URL is the stored KEY_PHOTO_URL prefix followed by the member's photo
            // path; with no photo path, the icon keeps its layout image.
            String url = GlobalEntityCache.getInstance(this).getSelfSp().getString("KEY_PHOTO_URL", "") + memberinfoVo.getPhoto();
            Logger.i("PersonDatailsActivity", "url=" + url);
            GlobalEntityCache.getInstance(this).getImageLoader().DisplayImage(url, iv_person_icon
);
        }
    }

    @Override
    public void onClick(View v) {
        // Work-phone icon and text and mobile icon and text each place a call with ACTION_CALL,
        // which starts the call directly instead of opening the dialer; the SMS icon opens a
        // composer through an smsto: URI.
        switch (v.getId()) {
            case R.id.ll_all_left:
                finish();
                overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
                break;
            case R.id.rl_send_message:
                toChat();
                break;
            case R.id.ib_person_work_tel:
                String number = memberinfoVo.getTelephone();
                Intent intent = new Intent();
                intent.setAction("android.intent.action.CALL");
                intent.setData(Uri.parse("tel:" + number));
                startActivity(intent);
                break;
            case R.id.tv_person_work_tel_content:
                number = memberinfoVo.getTelephone();
                intent = new Intent();
                intent.setAction("android.intent.action.CALL");
                intent.setData(Uri.parse("tel:" + number));
                startActivity(intent);
                break;
            case R.id.ib_person_phone_msg:
                Uri smsToUri = Uri.parse("smsto:" + memberinfoVo.getMobile());
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                startActivity(smsIntent);
                break;
            case R.id.ib_person_phone_call:
                number = memberinfoVo.getMobile();
                intent = new Intent();
                intent.setAction("android.intent.action.CALL");
                intent.setData(Uri.parse("tel:" + number));
                startActivity(intent);
                break;
            case R.id.tv_person_phone_content:
                number = memberinfoVo.getMobile();
                intent = new Intent();
                intent.setAction("android.intent.action.CALL");
                intent.setData(Uri.parse("tel:" + number));
                startActivity(intent);
                break;
            case R.id.ib_person_email:
            // Icon and text share one handler; the text is only clickable when an email was
            // present at fill time.
            case R.id.tv_person_email_content:
                sendEmail(memberinfoVo.getEmail());
                break;
            case R.id.bt_loginout:
                loginOut();
                break;
        }
    }

    /**
     * Asks for confirmation first; only the confirm button logs out through LoginOutHandle and
     * closes this screen.
     */
    private void loginOut() {
        dialog = DialogUtils.createExit(this, "退出登陆", "确定要退出当前登录帐户吗？", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                LoginOutHandle.getInstance(PersonDatailsActivity.this).loginOut(true, true);
                finish();
            }
        });
        dialog.show();
    }


    /**
     * Removes the stored "currentPass" entry; commit writes synchronously and blocks until saved.
     */
    private void clearPassword() {
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("currentPass");
        editor.commit();
    }

    /**
     * Builds the chat parameters from the signed-in user (sender) and this member (recipient),
     * with chat type "chat".
     */
    private void toChat() {
        String memberId = memberinfoVo.getMemberid();
        String toName = memberinfoVo.getName();
        String chatTo = memberinfoVo.getJid();
        String myJid = GlobalEntityCache.getInstance(app).getMyDetails().getJid();
        String myName = GlobalEntityCache.getInstance(app).getMyDetails().getName();
        UcChatParam param = new UcChatParam(myJid, chatTo, myName, toName, "", "chat", memberId);
        Bundle bundle = new Bundle();
        bundle.putParcelable("UC_CHAT", param);
        Intent intent = new Intent(this, UCChatActivity.class);
        intent.putExtras(bundle);
        intent.putExtra("UC_MEMBERINFO", memberinfoVo);
        // Clears this member's unread count before the chat screen opens.
        dao.clearUnReadMSG(memberinfoVo.getJid());
        // Passes the chat activity class to the app context before a new chat screen is started.
        app.exitTargetAct(UCChatActivity.class);
        // RESULT_OK tells the caller, which may have used startAction's request code, that a chat
        // was opened; this screen then finishes, leaving the chat on top.
        setResult(Activity.RESULT_OK);
        startActivityForResult(intent, 0x1);
        finish();
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }

    /**
     * Network changes need no reaction on this screen.
     */
    @Override
    protected void onNetworkState(boolean available) {

    }

    /**
     * Connection changes are likewise ignored here.
     */
    @Override
    protected void onConnectionState(boolean connected) {

    }

    /**
     * With no app able to handle the mailto: intent, it shows a hint and opens the system
     * add-account settings instead of failing.
     */
    public void sendEmail(String email) {
        Uri uri = Uri.parse("mailto:" + email);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
        if (isIntentAvailable(this, emailIntent)) {
            startActivity(emailIntent);
        } else {
            Toast.makeText(this, R.string.uc_set_email_account, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent("android.settings.ADD_ACCOUNT_SETTINGS");
            startActivity(intent);
        }
    }

    private boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities in CATEGORY_DEFAULT, which are the ones
        // startActivity can start for an implicit intent, so a true result means the send will
        // resolve.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

}
