/*
 * Shows a dialog as soon as it is created, asking whether to save a caller whose details arrive as
 * extras in the launching intent. Save copies the name, phone, email, job_title and company extras
 * into an ACTION_INSERT intent on the contacts URI, starts it, then closes the dialog and the
 * activity. Cancel, Back and Home only dismiss the dialog and finish.
 */
package com.rentedex.uc.ui.intercept;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.rentedex.uc.R;
import com.rentedex.uc.widget.dialog.MyDialog;

public class TelInterceptActivity extends Activity{
	
	public static String ALERT_DIALOG_TAG="ALERT_DIALOG_TAG";
	
	/**
	 * 通话提示框
	 */
	private Dialog alertDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Final so the save listener below can read the extras when the button is pressed.
		final Bundle bundle=getIntent().getExtras();
		getResources();
		alertDialog=createDialog(this, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handlePositiveEvent(bundle);
			}
		}, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleCancelEvent();
			}
		});
		
    	// Back and Home both dismiss the dialog and end the activity; returning false still lets
    	// the dialog handle the key itself.
    	alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
    		
    	    @Override
    	    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    	        if (keyCode == KeyEvent.KEYCODE_HOME
    	        	|| keyCode == KeyEvent.KEYCODE_BACK
    	        	) {
    	            dialog.dismiss();
    	            finish();
    	        }
    	        return false;
    	    }
    	});
		// The system-alert window type lets the dialog show above other apps, since it is launched
		// from TelInterceptService after a call; outside touches are ignored, so only the buttons
		// and keys close it.
		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
		
	}
	
	private void handlePositiveEvent(Bundle bundle){
		
		String name=bundle.getString("name");
		String phone=bundle.getString("phone");
		String email=bundle.getString("email");
		String jobTitle=bundle.getString("job_title");
		String company=bundle.getString("company");
		//程序打开联系人
		Uri insertUri=ContactsContract.Contacts.CONTENT_URI;
		
		// The extra keys match the ContactsContract.Intents.Insert names, so the contacts app's
		// insert form opens with these fields filled.
		Intent intent=new Intent(Intent.ACTION_INSERT,insertUri);
		intent.putExtra("name", name);//姓名
		intent.putExtra("phone", phone);
		intent.putExtra("email", email);
		intent.putExtra("job_title", jobTitle);
		intent.putExtra("company", company);
		
		startActivity(intent);
		// Closing right after starting the insert screen keeps the dialog from showing again when
		// the user returns.
		handleCancelEvent();
	}
	
	private void handleCancelEvent(){
		if(alertDialog!=null){
			alertDialog.dismiss();
		}
		finish();
	}

	/**
	 * A dialog still showing when the activity goes, e.g. on rotation, is dismissed with it.
	 */
	@Override
	protected void onDestroy() {
		if(alertDialog!=null){
			alertDialog.dismiss();
		}
		super.onDestroy();
	}

	public Dialog createDialog(Context context, OnClickListener enterlistener,
			 OnClickListener cancelListener){
		View view=LayoutInflater.from(context).inflate(R.layout.activity_dialog_exit, null);
		// MyDialog gets the inflated view, which is why the title, text and buttons are then found
		// on that same view.
		MyDialog dialog=new MyDialog(context,300,LayoutParams.MATCH_PARENT, view, R.style.dialog);

		TextView tv_title  =(TextView) view.findViewById(R.id.tv_dialog_title);
		TextView tv_content=(TextView) view.findViewById(R.id.tv_dialog_content);
		
		Button	bt_enter=(Button) view.findViewById(R.id.bt_dialog_enter);
		Button	bt_cancel=(Button) view.findViewById(R.id.bt_dialog_cancel);
		
		tv_title.setText(R.string.intercept_tip);
		tv_content.setText(R.string.intercept_whether_save_contact);
		bt_enter.setText(R.string.btn_setting_save);
		bt_cancel.setText(R.string.btn_setting_cancal);
		
		// createDialog only wires the listeners it is given; onCreate supplies what save and
		// cancel do.
		bt_enter.setOnClickListener(enterlistener);
		bt_cancel.setOnClickListener(cancelListener);
		
		return dialog;		
	}
	
}
