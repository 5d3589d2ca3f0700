/*
 * Lets web content pick a phone contact and replies with the contact's details as a map. It builds
 * a pick intent for phone entries and opens it at once when contacts permission is granted;
 * otherwise it first asks for the permission through RxPermissions. The pick result comes back
 * through the callback registered with BaseHandler.
 */
package com.evvemex.jsbridge.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.evvemex.jsbridge.CallBackFunction;
import com.evvemex.jsbridge.util.Apps;
import com.evvemex.jsbridge.util.ContactUtil;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;

import java.util.Map;

public class ContactsOpenHandler extends BaseHandler {

    public ContactsOpenHandler(Context context) {
        super(context);
    }

    @Override
    public void handler(String data, final CallBackFunction function) {
        final Activity activity = Apps.getActivity(getContext());
        final Intent intent = new Intent();
        intent.setAction("android.intent.action.PICK");
        intent.addCategory("android.intent.category.DEFAULT");
        // This type lists phone number entries, so the returned Uri points at a single number row.
        intent.setType("vnd.android.cursor.dir/phone_v2");
        BiConsumer<Intent, Integer> callback = new BiConsumer<Intent, Integer>() {
            @Override
            public void accept(Intent data, Integer code) throws Exception {
                if (code == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    // ContactUtil turns the picked Uri into the map sent as data.
                    Map<String, Object> map = ContactUtil.getContactByUri(getContext(), contactData);
                    function.onCallBack(getResult(map));
                } else {
                    // A cancelled pick still answers with code 200 and null data.
                    function.onCallBack(getResult(null));
                }
            }
        };
        // With the permission already held, the callback is registered and the picker opened in
        // one step; otherwise registration waits until the grant arrives.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            //有权限
            activity.startActivityForResult(intent, pushCallback(callback));
        } else {
            //没有权限
            RxPermissions rxPermissions = new RxPermissions(activity);
            //申请权限
            rxPermissions.request(Manifest.permission.READ_CONTACTS)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean grant) throws Exception {
                            if (grant) {
                                //允许权限，
                                int requestCode = pushCallback(callback);
                                activity.startActivityForResult(intent, requestCode);
                            } else {
                                // A refusal replies 403; unlike the album and camera handlers, no
                                // flag is stored.
                                function.onCallBack(getResult(CODE_NOT_PERMITTED, "请开启通讯录权限"));
                            }
                        }
                    });
        }
    }
}
