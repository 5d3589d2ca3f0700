package com.evvemex.jsbridge.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.ContactUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Replies with every phone number in the phone's contacts, each as {name, phone}, after
 * READ_CONTACTS.
 */
public class ContactsGetsHandler extends BaseHandler {

    public ContactsGetsHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        // The reply is the only result, so a call without a callback does nothing.
        if (function == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            //有权限
            function.onCallBack(getResult(contacts()));
            return;
        }
        Activity activity = Apps.getActivity(getContext());
        if (activity == null) {
            function.onCallBack(getResult(CODE_ERROR, "上下文错误"));
            return;
        }
        //没有权限，申请权限
        new RxPermissions(activity).request(Manifest.permission.READ_CONTACTS)
                .subscribe(grant -> {
                    if (grant) {
                        function.onCallBack(getResult(contacts()));
                    } else {
                        function.onCallBack(getResult(CODE_NOT_PERMITTED, "请开启通讯录权限"));
                    }
                });
    }

    private List<Map<String, Object>> contacts() {
        List<Map<String, Object>> list = new ArrayList<>();
        try (Cursor cursor = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactUtil.PROJECTION, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext()) {
                list.add(ContactUtil.contact(cursor));
            }
        }
        return list;
    }
}
