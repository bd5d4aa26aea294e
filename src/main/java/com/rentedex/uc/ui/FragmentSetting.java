package com.rentedex.uc.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.rentedex.uc.AppContext;
import com.rentedex.uc.R;
import com.rentedex.uc.business.cache.GlobalEntityCache;
import com.rentedex.uc.business.setting.SettingManger;
import com.rentedex.uc.business.setting.impl.SettingManagerImpl;
import com.rentedex.uc.dao.UCDao;
import com.rentedex.uc.entity.address.MyDetails;
import com.rentedex.uc.entity.address.OrgMemberinfoVo;
import com.rentedex.uc.ui.about.AboutActivity;
import com.rentedex.uc.ui.base.BaseFragment;
import com.rentedex.uc.ui.intercept.TelInterceptService;
import com.rentedex.uc.ui.login.LoginOutHandle;
import com.rentedex.uc.ui.login.SplashActivity;
import com.rentedex.uc.ui.persondetails.PersonDatailsActivity;
import com.rentedex.uc.utils.DialogUtils;

public class FragmentSetting extends BaseFragment implements View.OnClickListener {
	@ViewInject(R.id.bt_login_out)
    private Button bt_login_out;
	@ViewInject(R.id.rl_my_detail)
	private RelativeLayout rl_my_detail;
	private UCDao ucdao;
	
    @ViewInject(R.id.rl_show_loading)
    private RelativeLayout rl_show_loading;
    
    @ViewInject(R.id.rl_about)
    private RelativeLayout rlAbout;
    
    private CheckBox cb_voice;
    
    private CheckBox cb_msg;

    // 振动
    private CheckBox cb_remind;

    private CheckBox cb_intercept;

    private LoginoutReceiver receiver;

    private AppContext app;

    private SharedPreferences sp;

    public static final String C_sSetting_Shared = "settingShared";
    public static final String C_sSetting_Shared_ISPUSHMESSAGE="ispushmessage";
    
    public static final String C_sSetting_Shared_IsAutoClearCache = "isAutoClearCache";

    public static final String C_sSetting_Shared_IsVoice = "isVoice";

    public static final String C_sSetting_Shared_IsVibration = "isVibration";

    public static final String C_sSetting_Shared_IsIntercept = "isIntercept";

    private SettingManger settingManager;

    private Dialog dialog;
    
    public static boolean isVoice = true;
    public static boolean isVibration = true;
    
    @ViewInject(R.id.iv_my_photo)
    private ImageView iv_my_photo;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingManager = new SettingManagerImpl();
        app = (AppContext) getActivity().getApplication();
        sp = GlobalEntityCache.getInstance(app).getSelfSp();
        ucdao=GlobalEntityCache.getInstance(app).getUcdao();
        System.out.println("setting=====oncreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, null);
        ViewUtils.inject(this, view);

        cb_remind = (CheckBox) view.findViewById(R.id.cb_remind);
        cb_remind.setChecked(sp.getBoolean(C_sSetting_Shared_IsVibration, true));
        cb_remind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean(C_sSetting_Shared_IsVibration, isChecked);
                edit.commit();
            }

        });

        cb_voice = (CheckBox) view.findViewById(R.id.cb_voice);
        cb_voice.setChecked(sp.getBoolean(C_sSetting_Shared_IsVoice, true));
        cb_voice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean(C_sSetting_Shared_IsVoice, isChecked);
                edit.commit();
            }

        });

        cb_msg = (CheckBox) view.findViewById(R.id.cb_msg);
        cb_msg.setChecked(sp.getBoolean(C_sSetting_Shared_ISPUSHMESSAGE, true));
        cb_msg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean(C_sSetting_Shared_ISPUSHMESSAGE, isChecked);
                edit.commit();
            }

        });
        
        cb_intercept = (CheckBox) view.findViewById(R.id.cb_intercept);
        cb_intercept.setChecked(sp.getBoolean(C_sSetting_Shared_IsIntercept, true));
        cb_intercept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean(C_sSetting_Shared_IsIntercept, isChecked);
                edit.commit();
                if (isChecked) {
                    Intent service = new Intent(getActivity(), TelInterceptService.class);
                    getActivity().startService(service);
                } else {
                    Intent service = new Intent(getActivity(), TelInterceptService.class);
                    getActivity().stopService(service);
                }
            }
        });
        return view;
    }
   
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bt_login_out.setOnClickListener(this);
        rlAbout.setOnClickListener(this);
        rl_my_detail.setOnClickListener(this);
        rl_show_loading.setOnClickListener(this);
        
        MyDetails myDetails = GlobalEntityCache.getInstance(app).getMyDetails();
        if (!TextUtils.isEmpty(myDetails.getPhoto())) {
        	String photo_url = new StringBuilder()
				.append(GlobalEntityCache.getInstance(getActivity()).getSelfSp().getString("KEY_PHOTO_URL", "")).append(myDetails.getPhoto()).toString();
        	System.out.println("fragmentsetting:"+photo_url);
				GlobalEntityCache.getInstance(getActivity()).getImageLoader().DisplayImage(photo_url, iv_my_photo);
        }
        System.out.println("setting=====onActivityCreated");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_login_out:
            	loginOut();
                break;
            case R.id.rl_my_detail:
            	GlobalEntityCache.getInstance(app).getMyDetails().getJid();
            	OrgMemberinfoVo memberInfo = ucdao.getMyInfoForMemberInfo();
            	Intent intent = new Intent(getActivity(),PersonDatailsActivity.class);
            	intent.putExtra("OrgMemberinfoVo", memberInfo);
            	intent.putExtra(PersonDatailsActivity.FROM_TYPE, PersonDatailsActivity.FROM_SETTING);
            	startActivity(intent);
            	getActivity().overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
            	break;
            case R.id.rl_show_loading:
                Intent it = new Intent(getActivity(), SplashActivity.class);
                startActivity(it);
                break;
            case R.id.rl_about:
                Intent about = new Intent(getActivity(), AboutActivity.class);
                getActivity().startActivity(about);
                getActivity().overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
                break;
            default:
                break;
        }
    }

    private void loginOut() {
        dialog = DialogUtils.createExit(getActivity(), "退出登陆", "确定要退出当前登录帐户吗？", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                LoginOutHandle.getInstance(getActivity()).loginOut(true, true);
                getActivity().finish();
            }
        });
        dialog.show();
    }

    private void clearPassword() {
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("currentPass");
        editor.commit();
    }

    private class LoginoutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            loginOut();
        }

    }

    @Override
    protected void onNetworkState(boolean isConnected) {
    }

    @Override
    protected void onConnectionState(boolean isConnected) {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            MyDetails myDetails = GlobalEntityCache.getInstance(app).getMyDetails();
            if (!TextUtils.isEmpty(myDetails.getPhoto())) {
            	String photo_url = new StringBuilder()
            	.append(GlobalEntityCache.getInstance(getActivity()).getSelfSp().getString("KEY_PHOTO_URL", "")).append(myDetails.getPhoto()).toString();
            	System.out.println("fragmentsetting:"+photo_url);
            	GlobalEntityCache.getInstance(getActivity()).getImageLoader().DisplayImage(photo_url, iv_my_photo);
            }
        }
    }
    @Override
    public void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }
}
