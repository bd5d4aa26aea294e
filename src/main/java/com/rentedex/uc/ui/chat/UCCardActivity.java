/*
 * Shows a contact card passed in as JSON and lets the user act on each entry. onCreate parses the
 * card into a VCardInfo, then calls showPhoneView once per phone, fax, pager and email field; each
 * call turns a comma-separated value into one inflated row inside llVcardGroup. Row clicks and
 * icons lead to callPhone, sendSMS or sendEmail, and each of these checks isIntentAvailable before
 * starting an external activity. The overflow button opens a popup whose save entry comes back
 * through onClick and copies the card into the device contacts on a background AsyncTask.
 */
package com.rentedex.uc.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.rentedex.uc.R;
import com.rentedex.uc.bean.VCardInfo;
import com.rentedex.uc.utils.old.UCContactUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UCCardActivity extends Activity implements OnClickListener {
    /**
     * Row kinds passed to showPhoneView: mobile rows get call and SMS actions, other phone-like
     * rows get only call, email rows get only send-email.
     */
    private final static int TYPE_MOBILE_PHONE = 1;
    private final static int TYPE_PHONE = 2;
    private final static int TYPE_EMAIL = 3;

    private Context         context;
    /**
     * Shared across every showPhoneView call, so only the first phone row of the whole card,
     * mobile or not, shows its call icon; isHideEmailIcon does the same for email rows.
     */
    private boolean         isHidePhoneIcon;
    private boolean         isHideEmailIcon;
    private String          cardInfo;               //传递过来的名片信息(json)
    private String          myJid;                  //自己的jid
    /**
     * Stays null if the JSON cannot be parsed, and the save task then reports failure.
     */
    private VCardInfo       info;                   //名片的实体对象
    private TextView        tvBack;                 //返回键
    private TextView        tvCardName;             //人员名称
    private ImageButton     iBVcard;                //打开更多操作的按钮
    private LinearLayout    llVcardGroup;           //存放所有信息的布局
    /**
     * Holds the most recently created popup, so onClick can dismiss it after saving.
     */
    private PopupWindow     popUpWindow;            //弹出的附加功能窗口，目前只有添加到本地通讯录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vcard_details);
        // Views are looked up first because showPhoneView below adds rows to llVcardGroup.
        initView();
        context = this;

        Bundle bundle = getIntent().getExtras();
        cardInfo = bundle.getString("cardInfo");
        myJid = bundle.getString("UC_JID");
        // A parse or data error stops the row building here, but rows already added stay on
        // screen; the activity still opens with whatever was shown.
        try {
            info = JSON.parseObject(cardInfo, VCardInfo.class);
            tvCardName.setText(info.getCardName());

            // Call order sets row order and which row gets the visible icon: the first non-empty
            // phone field, mobile first, gets the call icon.
            showPhoneView(info.getMobilePhone(), R.string.uc_card_mobile_phone, TYPE_MOBILE_PHONE);
            showPhoneView(info.getIphone(), R.string.uc_card_iphone, TYPE_PHONE);
            showPhoneView(info.getHomePhone(), R.string.uc_card_home_phone, TYPE_PHONE);
            showPhoneView(info.getWorkPhone(), R.string.uc_card_work_phone, TYPE_PHONE);
            showPhoneView(info.getHostPhone(), R.string.uc_card_host_phone, TYPE_PHONE);
            showPhoneView(info.getHomeFax(), R.string.uc_card_home_fax, TYPE_PHONE);
            showPhoneView(info.getWorkFax(), R.string.uc_card_work_fax, TYPE_PHONE);
            showPhoneView(info.getOtherFax(), R.string.uc_card_other_fax, TYPE_PHONE);
            showPhoneView(info.getPager(), R.string.uc_card_pager, TYPE_PHONE);
            showPhoneView(info.getOtherPhone(), R.string.uc_card_other_phone, TYPE_PHONE);

            showPhoneView(info.getHomeEmail(), R.string.uc_card_home_email, TYPE_EMAIL);
            showPhoneView(info.getWorkEmail(), R.string.uc_card_work_email, TYPE_EMAIL);
            showPhoneView(info.getOtherEmail(), R.string.uc_card_other_email, TYPE_EMAIL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        tvBack = (TextView) findViewById(R.id.tv_back);
        iBVcard = (ImageButton) findViewById(R.id.ib_vcard_details);
        llVcardGroup = (LinearLayout) findViewById(R.id.ll_vcard_group);
        tvCardName = (TextView) findViewById(R.id.tv_vcard_name);

        tvBack.setOnClickListener(this);
        iBVcard.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // tv_save is in the popup's layout, not the activity's; showMorePop registers this
        // activity as its listener.
        case R.id.tv_save:
            // Saving runs asynchronously, so the popup is dismissed right away while the result
            // toast comes later.
            addVcardInfoToLocal(info, UCCardActivity.this.getResources());
            if (popUpWindow != null && popUpWindow.isShowing()) {
                popUpWindow.dismiss();
            }
            break;
        case R.id.tv_back:
            finish();
            break;
        case R.id.ib_vcard_details:
            showMorePop();
            break;

        default:
            break;
        }
    }

    /**
     * 添加信息视图
     *
     * @param result    名片信息的字符串，用逗号分隔
     * @param resid     标题栏的国际化
     * @param type      需要显示的图标（有 打电话 和 打电邮 等功能）
     */
    private void showPhoneView(String result, int resid, int type) {
        // Each comma-separated value becomes its own row, e.g. "111,222" gives two rows with the
        // same title.
        List<String> list = convertStringToArray(result);
        // The loop variable shadows the info field; the click listeners capture this single entry,
        // not the whole card.
        for (final String info : list) {
            View view = View.inflate(UCCardActivity.this, R.layout.activity_vcard_item, null);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
            llVcardGroup.addView(view);

            ImageButton iBCallPhone = (ImageButton) view.findViewById(R.id.ib_call_phone);
            ImageButton ibSendEmail = (ImageButton) view.findViewById(R.id.ib_send_email);
            ImageButton ibSendSms = (ImageButton) view.findViewById(R.id.ib_send_sms);

            TextView tvTitle = (TextView) view.findViewById(R.id.tv_card_title);
            TextView tvContent = (TextView) view.findViewById(R.id.tv_card_content);
            tvTitle.setText(resid);
            tvContent.setText(info);

            switch (type) {
            case TYPE_MOBILE_PHONE:
                // The first phone-type row shows the call icon and sets the flag; later rows use
                // INVISIBLE instead of GONE, which keeps their space so the text lines up.
                if (!isHidePhoneIcon) {
                    iBCallPhone.setVisibility(View.VISIBLE);
                    isHidePhoneIcon = true;
                } else {
                    iBCallPhone.setVisibility(View.INVISIBLE);
                }
                ibSendEmail.setVisibility(View.GONE);
                ibSendSms.setVisibility(View.VISIBLE);
                // The whole row is clickable as well as the icon, so entries whose icon is
                // invisible can still place a call.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callPhone(info);
                    }
                });
                iBCallPhone.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callPhone(info);
                    }
                });
                ibSendSms.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendSMS(info);
                    }
                });
                break;
            case TYPE_PHONE:
                if (!isHidePhoneIcon) {
                    iBCallPhone.setVisibility(View.VISIBLE);
                    isHidePhoneIcon = true;
                } else {
                    iBCallPhone.setVisibility(View.INVISIBLE);
                }
                ibSendEmail.setVisibility(View.GONE);
                ibSendSms.setVisibility(View.GONE);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callPhone(info);
                    }
                });
                iBCallPhone.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callPhone(info);
                    }
                });
                break;
            case TYPE_EMAIL:
                // Same first-row rule as for phones, tracked with the separate email flag.
                if (!isHideEmailIcon) {
                    ibSendEmail.setVisibility(View.VISIBLE);
                    isHideEmailIcon = true;
                } else {
                    ibSendEmail.setVisibility(View.INVISIBLE);
                }
                iBCallPhone.setVisibility(View.GONE);
                ibSendSms.setVisibility(View.GONE);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendEmail(info);
                    }
                });
                ibSendEmail.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendEmail(info);
                    }
                });
                break;
            default:
                break;
            }

        }
    }

    /**
     * 显示更多操作
     */
    private void showMorePop() {
        // A new popup and content view are built on each button press instead of being reused.
        View contentView = View.inflate(this, R.layout.activity_vcard_more_operation, null);
        TextView tv_save = (TextView) contentView.findViewById(R.id.tv_save);
        popUpWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // An outside-touchable, focusable window with a background drawable closes when the user
        // taps outside it or presses back.
        popUpWindow.setOutsideTouchable(true);
        popUpWindow.setBackgroundDrawable(new BitmapDrawable());
        popUpWindow.setFocusable(true);

        //此为在控件左侧显示
        // The offset is relative to the button, so the window moves left by its own measured width.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popUpWindow.showAsDropDown(iBVcard, -contentView.getMeasuredWidth(), 0);

        tv_save.setOnClickListener(this);
    }

    /**
     * 添加到本地的手机通讯录
     * @param info
     * @param res
     */
    private void addVcardInfoToLocal(VCardInfo info, final Resources res) {
        // Writing to contacts runs in doInBackground off the UI thread; onPostExecute runs back on
        // the UI thread, where the toast can be shown.
        AsyncTask<VCardInfo, Integer, Boolean> task = new AsyncTask<VCardInfo, Integer, Boolean>() {
            @Override
            protected Boolean doInBackground(VCardInfo... params) {
                VCardInfo cardInfo = params[0];
                // A card whose JSON could not be read has nothing to save.
                if (cardInfo == null) {
                    return false;
                }
                // The card's own convertPhoneArray and convertEmailArray supply the numbers and
                // addresses; the boolean from addContact chooses the toast text.
                return UCContactUtils.addContact(context, cardInfo.getCardName(), cardInfo.convertPhoneArray(), cardInfo.convertEmailArray());
            }
            @Override
            protected void onPostExecute(Boolean result) {
                // Resources come in as a final parameter so the anonymous task can read the
                // message strings.
                String success = res.getString(R.string.uc_save_local_success);
                String fail = res.getString(R.string.uc_save_local_fail);
                Toast.makeText(context, result ? success : fail, Toast.LENGTH_SHORT).show();
            }
        };
        task.execute(info);
    }

    /**
     * 逗号的String转成list
     * @param source
     * @return
     */
    private LinkedList<String> convertStringToArray(String source) {
        LinkedList<String> list = new LinkedList<String>();
        // Null or empty input gives an empty list, so showPhoneView adds no rows for a missing
        // field.
        if (!TextUtils.isEmpty(source)) {
            if (source.contains(",")) {
                // String.split drops trailing empty pieces but keeps leading and inner ones:
                // "a,b," gives [a, b], while ",a" gives ["", a] and so an empty row.
                String[] temp = source.split(",");
                int len = temp.length;
                for (int i = 0; i < len; i++) {
                    list.add(temp[i]);
                }
            } else {
                // With no comma the whole string is one entry, e.g. "123" gives [123].
                list.add(source);
            }
        }
        return list;
    }

    /**
     * 字符串中有逗号，取第一个String作为返回值
     * @param source
     * @return  如果有值，返回第一个，反之返回""
     */
    private String convertCommaStringToString(String source){
        // Falls back to an empty string when the source is null or empty or when every piece is
        // dropped.
        String result = "";
        List<String> list = convertStringToArray(source);
        if(list!=null && !list.isEmpty()) {
            result = list.get(0);
        }
        return result;
    }

    /**
     * 抽取string转成list的公共方法
     * @param source        原始值
     * @param isRemoveFirst 是否需要将第一个值移除
     * @return  转换后的值
     */
    private List<String> convertList(String source, boolean isRemoveFirst) {
        LinkedList<String> list = convertStringToArray(source);
        // poll removes the head, e.g. "x,y,z" with isRemoveFirst true gives [y, z]; with false all
        // three stay.
        if (list != null && !list.isEmpty() && isRemoveFirst) {
            list.poll();
        }
        return list;
    }

    /**
     * 将所有的电话号码信息转换成List
     * @param info
     * @return
     */
    private LinkedList<String> convertInfoToPhoneList(VCardInfo info ) {
        // Entries are added in field order; the fields passed true lose their first comma piece,
        // the others keep every piece.
        LinkedList<String> result  = new LinkedList<String>();

        result.addAll(convertList(info.getMobilePhone(), true));
        result.addAll(convertList(info.getIphone(), false));
        result.addAll(convertList(info.getHomePhone(), true));
        result.addAll(convertList(info.getWorkPhone(), true));
        result.addAll(convertList(info.getHostPhone(), false));
        result.addAll(convertList(info.getHomeFax(), false));
        result.addAll(convertList(info.getWorkFax(), true));
        result.addAll(convertList(info.getOtherFax(), false));
        result.addAll(convertList(info.getPager(), false));
        result.addAll(convertList(info.getOtherPhone(), false));

        return result;
    }

    /**
     * 将所有的电邮信息转换成String
     * @param info
     * @return
     */
    private String convertInfoToEmail(VCardInfo info ) {
        // Home addresses come first, then work, then other, so the result is the first home email
        // if one exists, e.g. home empty and work "a,b" gives "a".
        List<String> homeList = convertStringToArray(info.getHomeEmail());
        List<String> workList = convertStringToArray(info.getWorkEmail());
        List<String> otherList = convertStringToArray(info.getOtherEmail());
        List<String> emailList = new ArrayList<String>();
        emailList.addAll(homeList);
        emailList.addAll(workList);
        emailList.addAll(otherList);

        String email = "";
        if(emailList!=null && !emailList.isEmpty()) {
            email = emailList.get(0);
        }
        return email;
    }

    //打电话
    private void callPhone(String number) {
        // The CALL action dials at once rather than opening the dialer with the number filled in.
        Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + number));
        // When no activity handles the intent, a "device not supported" toast is shown instead of
        // starting it.
        if(isIntentAvailable(this, intent)){
            startActivity(intent);
        }else{
            Toast.makeText(this, R.string.uc_Device_Not_Support, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 忽略空格后，用正则表达式判断是否为手机号（可带 +86 或 86 前缀）
     * @param phoneNumber
     * @return
     */
    public boolean isMobilePhone(String phoneNumber){
        // The guard skips whitespace removal for null or empty input, and the value then goes to
        // the matcher unchanged.
        if(!TextUtils.isEmpty(phoneNumber)){
            phoneNumber = phoneNumber.replaceAll("\\s*", "");
        }

        //第一位可以是+86或者86，中间可以有空格，后面是1开头，后面是[3,5,8]中的一个，后面跟随9位数字
        String regex = "^((\\+86)|(86))?(1)[358]\\d{9}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(phoneNumber);
        return matcher.matches();
    }

    public void sendSMS(String number) {
        // smsto: with SENDTO opens a messaging app addressed to the number with no body filled in.
        Uri uri = Uri.parse("smsto:" + number);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        if(isIntentAvailable(this, it)){
            startActivity(it);
        }else{
            Toast.makeText(this, R.string.uc_Device_Not_Support, Toast.LENGTH_SHORT).show();
        }
    }

    public void sendEmail(String email) {
        // mailto: with SENDTO limits matching apps to email clients; the address goes in as the
        // recipient.
        String eml = "mailto:" + email;
        Uri uri = Uri.parse(eml);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        if (isIntentAvailable(this, it)) {
            startActivity(it);
        } else {
            // With no email app found, the toast asks the user to set up an account and the system
            // add-account screen is opened.
            Toast.makeText(this, R.string.uc_set_email_account, Toast.LENGTH_SHORT).show();
            //如果当前Android设备没有设置邮箱账号，则跳转到相应的页面
            Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
            startActivity(intent);
        }
    }

    /**
     * 判断Intent是否可以被接收（是否有能匹配的应用）
     * @param context
     * @param intent
     * @return
     */
    private boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        //只匹配默认的应用
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // 没有默认的应用，不能获取
        return list.size() > 0;
    }
}
