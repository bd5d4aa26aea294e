/*
 * Shows the group-creation screen and lets a tap on the left header area close it. The annotated
 * view fields stay null until ViewUtils.inject runs, so injection must follow setContentView and
 * come before any listener is set.
 */
package com.rentedex.uc.ui.group;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.rentedex.uc.R;

public class CreateGroupActivity extends Activity implements OnClickListener {


    @ViewInject(R.id.ll_all_left)
    private LinearLayout ll_all_left;


    @ViewInject(R.id.et_groupname)
    private EditText et_groupname;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creategroup);
        ViewUtils.inject(this);
        ll_all_left.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_all_left://返回
                finish();
                break;
        }

    }

    public void createGroup(View view) {
    }
}
