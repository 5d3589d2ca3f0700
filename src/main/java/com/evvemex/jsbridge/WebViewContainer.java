/*
 * Hosts a web page under a native title bar and connects the page to a set of native features by
 * name. The constructor stacks an inflated title bar above a BridgeWebView, sends each page title
 * into the bar, and answers the page's file inputs with an album-or-camera dialog. It then
 * registers the built-in named handlers the page can call. The public methods pass loading,
 * history and native-to-page calls straight to the web view. The host Activity has to forward
 * onActivityResult here, because handlers that start other activities get their results through
 * BaseHandler's static dispatcher.
 */
package com.evvemex.jsbridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvemex.jsbridge.handler.Album9Handler;
import com.evvemex.jsbridge.handler.AlbumHandler;
import com.evvemex.jsbridge.handler.BaseHandler;
import com.evvemex.jsbridge.handler.CameraHandler;
import com.evvemex.jsbridge.handler.ClosePageHandler;
import com.evvemex.jsbridge.handler.ContactsGetsHandler;
import com.evvemex.jsbridge.handler.ContactsOpenHandler;
import com.evvemex.jsbridge.handler.FileHandler;
import com.evvemex.jsbridge.handler.ImageHandler;
import com.evvemex.jsbridge.handler.InstalledHandler;
import com.evvemex.jsbridge.handler.LocationHandler;
import com.evvemex.jsbridge.handler.LoginHandler;
import com.evvemex.jsbridge.handler.NavigationHandler;
import com.evvemex.jsbridge.handler.NetworkStatusHandler;
import com.evvemex.jsbridge.handler.NoticeAlbumHandler;
import com.evvemex.jsbridge.handler.OpenActivityHandler;
import com.evvemex.jsbridge.handler.PaymentHandler;
import com.evvemex.jsbridge.handler.ShareHandler;
import com.evvemex.jsbridge.handler.ShareImageHandler;
import com.evvemex.jsbridge.handler.StorageGetHandler;
import com.evvemex.jsbridge.handler.StoragePutHandler;
import com.evvemex.jsbridge.handler.StorageRemoveHandler;
import com.evvemex.jsbridge.handler.SystemInfoHandler;
import com.evvemex.jsbridge.handler.im.DeleteConversationHandler;
import com.evvemex.jsbridge.handler.im.FriendAddHandler;
import com.evvemex.jsbridge.handler.im.FriendDelHandler;
import com.evvemex.jsbridge.handler.im.FriendListHandler;
import com.evvemex.jsbridge.handler.im.GroupAddMemberHandler;
import com.evvemex.jsbridge.handler.im.GroupClearUnreadHandler;
import com.evvemex.jsbridge.handler.im.GroupCreateHandler;
import com.evvemex.jsbridge.handler.im.GroupLisTeamHandler;
import com.evvemex.jsbridge.handler.im.GroupListChatsHandler;
import com.evvemex.jsbridge.handler.im.GroupListMembersHandler;
import com.evvemex.jsbridge.handler.im.GroupQuitTeamHandler;
import com.evvemex.jsbridge.handler.im.GroupRemoveMemberHandler;
import com.evvemex.jsbridge.handler.im.GroupSearchChatsHandler;
import com.evvemex.jsbridge.handler.im.GroupSearchTeamHandler;
import com.evvemex.jsbridge.handler.im.GroupUpdateTeamAnnouncementHandler;
import com.evvemex.jsbridge.handler.im.GroupUpdateTeamNameHandler;
import com.evvemex.jsbridge.handler.im.GroupUpdateTeamNickHandler;
import com.evvemex.jsbridge.handler.im.LogoutHandler;
import com.evvemex.jsbridge.handler.im.MessageTextHandler;
import com.evvemex.jsbridge.handler.im.TopConversationHandler;
import com.evvemex.jsbridge.page.LoadDialog;
import com.evvemex.jsbridge.util.BaseLog;
import com.evvemex.jsbridge.util.SignUtils;
import com.evvemex.jsbridge.util.Sps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The view must be created with an Activity as its context, because the back button casts
 * getContext() to Activity when it is clicked.
 */
public class WebViewContainer extends LinearLayout {

    /**
     * Created once in the constructor; every loading, history and bridge method of this class
     * delegates to it.
     */
    private BridgeWebView webView;
    private View titleBar;
    private TextView tvTitle;
    private FrameLayout flBack;
    private FrameLayout flAction1, flAction2;
    /**
     * Set inside registerHandler(Context) just before the page.toast handler that reads it is
     * registered, so it is non-null by the time the page can call that handler.
     */
    private LoadDialog mLoad;

    public WebViewContainer(Context context) {
        this(context, null);
    }

    public WebViewContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The title bar is added before the web view, so in this vertical layout it sits on top.
     */
    public WebViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        // Inflating with attachToRoot false keeps the layout parameters from the layout file, and
        // the explicit addView below then places the bar as the first child.
        titleBar = LayoutInflater.from(context)
                .inflate(R.layout.titlebar, this, false);
        tvTitle = titleBar.findViewById(R.id.tvTitle);
        flBack = titleBar.findViewById(R.id.flBack);
        // If the context is not an Activity, this click throws ClassCastException instead of going
        // back.
        flBack.setOnClickListener(v -> ((Activity) getContext()).onBackPressed());
        flAction1 = titleBar.findViewById(R.id.flAction1);
        flAction2 = titleBar.findViewById(R.id.flAction2);
        addView(titleBar);

        // MATCH_PARENT in both directions lets the web view fill the width and the height left
        // below the title bar.
        webView = new BridgeWebView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webView.addClient(new LocalWebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Each title the page reports replaces the bar text, so the bar follows navigation
                // inside the web view.
                tvTitle.setText(title);
            }

            @Override
            public void openFileChooser(final ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                BaseLog.i("jsbridge_chooser", "openFileChooser " + webView.getUrl());

                // adapt the single-Uri callback to the multi-Uri chooser
                ValueCallback<Uri[]> uriCallback = new ValueCallback<Uri[]>() {
                    @Override
                    public void onReceiveValue(Uri[] value) {
                        // Only the first chosen Uri reaches a single-Uri caller; for example, [a,
                        // b] yields a, while null or an empty array yields null.
                        valueCallback.onReceiveValue(null != value && value.length > 0 ? value[0] : null);
                    }
                };
                openImageChooser(uriCallback);
            }

            @Override
            public void onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // The chooser parameters (accept types, multiple selection) are not read, so every
                // file input gets the same album-or-camera dialog.
                BaseLog.i("jsbridge_chooser", "onShowFileChooser " + webView.getUrl());

                openImageChooser(filePathCallback);
            }

        });
        addView(webView, params);
        // Returning true consumes long presses, so the web view's default long-press handling does
        // not run.
        webView.setOnLongClickListener(view -> true);

        // This has to run after webView is assigned, because every registration goes through that
        // field.
        registerHandler(getContext());
    }

    /**
     * Each tap creates a fresh handler that holds the given callback, and handler(null, null)
     * starts it with no bridge data and no bridge reply function. That leaves filePathCallback as
     * the only channel back to the page.
     */
    private void openImageChooser(final ValueCallback<Uri[]> filePathCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
        builder.setItems(new String[]{"从相册选择", "拍照"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BaseLog.i("jsbridge_chooser", "onClick " + which);
                // Index 0 is the first listed item and goes to the album; any other index opens
                // the camera.
                if (which == 0) {
                    // 相册
                    AlbumHandler handler = new AlbumHandler(getContext());
                    handler.setFilePathCallback(filePathCallback);
                    handler.handler(null, null);
                } else {
                    // 摄像头
                    CameraHandler handler = new CameraHandler(getContext());
                    handler.setFilePathCallback(filePathCallback);
                    handler.handler(null, null);
                }
            }
        });
        // Back or an outside tap answers the file input with nothing, so the page can open it again.
        builder.setOnCancelListener(dialog -> filePathCallback.onReceiveValue(null));
        builder.show();
    }

    /**
     * Lets the host add its own named handlers after construction, using the same web view
     * registry as the built-ins.
     */
    public void registerHandler(String name, BridgeHandler handler) {
        webView.registerHandler(name, handler);
    }

    /**
     * The constructor passes getContext() here, so the context parameter and the getContext()
     * calls below refer to the same object.
     */
    private void registerHandler(Context context) {
        webView.registerHandler("page.push", new NavigationHandler(context));//页面跳转
        webView.registerHandler("page.pop", new ClosePageHandler(context));//页面关闭
        webView.registerHandler("system.info", new SystemInfoHandler(context));//设备信息
        webView.registerHandler("contacts.gets", new ContactsGetsHandler(context));//通讯录
        webView.registerHandler("contacts.open", new ContactsOpenHandler(context));
        webView.registerHandler("nativeStorage.set", new StoragePutHandler(context));//存储
        webView.registerHandler("nativeStorage.get", new StorageGetHandler(context));
        webView.registerHandler("nativeStorage.remove", new StorageRemoveHandler(context));
        webView.registerHandler("shareSns", new ShareHandler(context));//分享
        webView.registerHandler("login", new LoginHandler(context));//账号
        webView.registerHandler("location", new LocationHandler(context));//定位
        webView.registerHandler("payment", new PaymentHandler(context));//支付
        webView.registerHandler("sign.string", new BaseHandler(context) {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Gson returns null for null input, and a parse failure is caught, so both cases
                // end up signing an empty map rather than replying with an error.
                Map<String, Object> map = null;
                try {
                    // Numbers in an Object-valued map come out of Gson as Double; for example,
                    // {"a":1} becomes a=1.0 before signing.
                    map = new Gson().fromJson(data, new TypeToken<HashMap<String, Object>>() {
                    }.getType());

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (map == null) {
                    map = new HashMap<>();
                }
                //签名验证
                function.onCallBack(getResult(SignUtils.sign(map)));
            }
        });
        webView.registerHandler("getImage", new ImageHandler(getContext()));//获取图片

        webView.registerHandler("page.reload", new BaseHandler(context) {
            @Override
            public void handler(String data, CallBackFunction function) {
                // No reply is ever sent through function, so a page-side callback for this call is
                // never invoked.
                webView.reload();
            }
        });
        webView.registerHandler("installed", new InstalledHandler(context));
        webView.registerHandler("push.token", new BaseHandler(context) {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Replies with whatever push token Sps has stored for this context.
                function.onCallBack(getResult(Sps.getPushToken(context)));
            }
        });
        mLoad = new LoadDialog(context);
        webView.registerHandler("page.toast", new BaseHandler(context) {
            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    // Null or malformed data, or a missing "show" key, throws here and goes to the
                    // error reply below. Android's getString coerces non-string values, so
                    // {"show":1} reads as "1".
                    String show = new JSONObject(data).getString("show");
                    // getHandler() is null while the view is detached from a window; the dialog
                    // change is then skipped, but success is still reported below.
                    if (mLoad != null && getHandler() != null) {
                        // Posting to the view's handler runs show and dismiss on the thread that
                        // owns the view rather than on the thread that called the bridge handler.
                        getHandler().post(() -> {
                            // Only the string "1" shows the dialog; any other value, such as "0"
                            // or "true", dismisses it.
                            if ("1".equals(show)) {
                                mLoad.show();
                            } else {
                                mLoad.dismiss();
                            }
                        });
                    }
                    if (function != null) {
                        // The reply goes out right away, before the posted dialog change has run.
                        function.onCallBack(getResult(null));
                    }
                } catch (Exception e) {
                    if (function != null) {
                        function.onCallBack(getResult(CODE_ERROR, "解析错误"));
                    }
                }
            }
        });
        webView.registerHandler("notice.album", new NoticeAlbumHandler(getContext()));
        webView.registerHandler("net.status", new NetworkStatusHandler(getContext()));
        webView.registerHandler("opened", new OpenActivityHandler(getContext()));
        webView.registerHandler("notice.share", new ShareImageHandler(getContext()));

        // Written fully qualified because the other imported LoginHandler class is already
        // registered under "login".
        webView.registerHandler("im.login", new com.evvemex.jsbridge.handler.im.LoginHandler(getContext()));
        webView.registerHandler("im.logout", new LogoutHandler(getContext()));
        webView.registerHandler("group.create", new GroupCreateHandler(getContext()));
        webView.registerHandler("group.memberList", new GroupListMembersHandler(getContext()));
        webView.registerHandler("group.addMember", new GroupAddMemberHandler(getContext()));
        webView.registerHandler("group.conversationList", new GroupLisTeamHandler(getContext()));
        webView.registerHandler("im.sendMsg", new MessageTextHandler(getContext()));
        webView.registerHandler("group.history", new GroupListChatsHandler(getContext()));
        webView.registerHandler("group.removeMembers", new GroupRemoveMemberHandler(getContext()));
        webView.registerHandler("group.updateGroupName", new GroupUpdateTeamNameHandler(getContext()));
        webView.registerHandler("group.quitTeam", new GroupQuitTeamHandler(getContext()));
        webView.registerHandler("group.updateNickName", new GroupUpdateTeamNickHandler(getContext()));
        webView.registerHandler("group.searchHistory", new GroupSearchChatsHandler(getContext()));
        webView.registerHandler("group.teamInfo", new GroupSearchTeamHandler(getContext()));
        webView.registerHandler("group.updateTeamAnnoun", new GroupUpdateTeamAnnouncementHandler(getContext()));//群公告
        webView.registerHandler("group.clearUnread", new GroupClearUnreadHandler(getContext()));//一键标记已读
        webView.registerHandler("delete.conversation", new DeleteConversationHandler(getContext()));//聊天列表删除会话
        webView.registerHandler("im.stick", new TopConversationHandler(getContext()));//置顶聊天会话
        webView.registerHandler("friend.insert", new FriendAddHandler(getContext()));//添加临时好友
        webView.registerHandler("friend.delete", new FriendDelHandler(getContext()));//删除临时好友
        webView.registerHandler("friend.list", new FriendListHandler(getContext()));//获取临时好友列表

        // Album9Handler is registered here for viewing several images; it is separate from the
        // single-choice AlbumHandler that the file chooser dialog uses.
        webView.registerHandler("page.MultiPhoto", new Album9Handler(getContext()));//查看多图

        webView.registerHandler("download", new FileHandler(getContext()));
    }

    /**
     * Passes returnCallback through to the bridge overload of loadUrl; this class does not use the
     * callback itself.
     */
    public void loadUrl(final String jsUrl, CallBackFunction returnCallback) {
        webView.loadUrl(jsUrl, returnCallback);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * The extra HTTP headers are passed unchanged to the web view along with the URL.
     */
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        webView.loadUrl(url, additionalHttpHeaders);
    }

    public void loadData(String data, String mimeType, String encoding) {
        webView.loadData(data, mimeType, encoding);
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String failUrl) {
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, failUrl);
    }

    /**
     * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE and hides or shows the
     * whole bar, including the back and action slots.
     */
    public void setTitleBarVisible(int visible) {
        titleBar.setVisibility(visible);
    }

    /**
     * Hides only the back slot, so a GONE value here leaves the title text and action slots in
     * place.
     */
    public void setBackIconVisible(int visible) {
        flBack.setVisibility(visible);
    }

    /**
     * The host Activity must call this from its own onActivityResult. Dispatch is static on
     * BaseHandler, so results reach the handlers that started activities no matter which container
     * instance forwards them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseHandler.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports the web view's own history only, not the Activity back stack.
     */
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    /**
     * Calls in the opposite direction from the registered handlers: native code asks the page to
     * run its handler named handlerName and receives the reply through callBack.
     */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        webView.callHandler(handlerName, data, callBack);
    }
}
