/*
 * Shows the user's private RongIM conversations as a list, filled in with doctor details fetched
 * from the server. getConversationList reads the conversations into mDataList and sends all their
 * target ids in one request. mHandler copies the returned name, avatar and flags back by index and
 * refreshes RongIM's user cache, then notifyDataChanged rebuilds mShowList, which the adapter
 * draws. isRefresh is shared between the sender and the reply handler so that only one request
 * runs at a time. On resume the list is reloaded, after reconnecting to RongIM with the stored
 * token when the client is disconnected. Rows open a private chat, and a row's consultation icon
 * opens the consultation list for that doctor.
 */
package com.galriza.specdoctor.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriza.module.utils.ToastUtil;
import com.galriza.specdoctor.BaseFragment;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.SpecDoctorApplication;
import com.galriza.specdoctor.data.Contans;
import com.galriza.specdoctor.data.MyConvertion;
import com.galriza.specdoctor.data.User;
import com.galriza.specdoctor.data.db.CommonDaoMaster;
import com.galriza.specdoctor.data.db.UserDao;
import com.galriza.specdoctor.network.HttpRequestApi;
import com.galriza.specdoctor.ui.activity.MainActivity;
import com.galriza.specdoctor.ui.activity.consultation.ConsultationListActivity;
import com.galriza.specdoctor.utils.DateUtils;
import com.galriza.specdoctor.utils.RongIMUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.wjq.lib.http.JsonHttpResponseHandler;
import com.wjq.lib.util.ImageUtil;
import com.wjq.lib.util.L;
import com.wjq.lib.util.ToastUtils;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.RpMessage;
import io.rong.imkit.util.AndroidEmoji;
import io.rong.imkit.widget.provider.CameraInputProvider;
import io.rong.imkit.widget.provider.ImageInputProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChattingFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
    /**
     * Static so code outside this fragment can post to it, and message 18 reloads the list. It
     * exists from onCreate until onDestroy sets it to null, so a sender must check for null.
     */
    public static Handler mUiHandler;
    private View mRootView;
    private PullToRefreshListView listview;
    /**
     * True from the moment a doctor-info request is sent until one of mHandler's callbacks runs.
     * While it is true, getConversationList sends nothing.
     */
    private boolean isRefresh = false;
    
    /**
     * Rows the adapter draws, rebuilt by notifyDataChanged. It is a linked list so that consulting
     * entries can be pushed to the front.
     */
    private LinkedList<MyConvertion> mShowList = new LinkedList<MyConvertion>();
    /**
     * Every private conversation from the last load, in RongIM's order, with doctor fields filled
     * in by index from the server reply.
     */
    private List<MyConvertion> mDataList = new ArrayList<MyConvertion>();
    
    private ConversationAdapter mConversationAdapter;
    
    /**
     * Pull-down reloads the whole conversation list, and ends at once when no request is sent;
     * pull-up does nothing.
     */
    private PullToRefreshBase.OnRefreshListener2<ListView> refreshListener2 =
        new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                if (!getConversationList())
                {
                    listview.onRefreshComplete();
                }
            }
            
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
            }
        };
    
    /**
     * Handles the doctor-info reply to the request sent by getConversationList. Both callbacks
     * stop the pull indicator and clear isRefresh, so the next load can send again.
     */
    private JsonHttpResponseHandler mHandler = new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(JSONObject response)
            {
                listview.onRefreshComplete();
                isRefresh = false;
                try
                {
                    if (response.getString("status").equals("ok"))
                    {
                        // Entry i of the reply is written onto mDataList entry i, so the reply is
                        // read as if it were in the same order as the comma-joined ids that were
                        // sent.
                        JSONArray arr = response.getJSONObject("data").getJSONArray("list");
                        for (int i = 0; i < arr.length(); i++)
                        {
                            JSONObject obj = arr.getJSONObject(i);
                            mDataList.get(i).setIsConsulating(obj.getInt("is_consultating"));
                            mDataList.get(i).setIsShow(obj.getInt("is_show"));
                            mDataList.get(i).setAvatar(obj.getString("doctorAvatar"));
                            mDataList.get(i).setName(obj.getString("doctorName"));
                            
                            // Any stored User row for this doctor id is deleted, and RongIM's user
                            // cache gets the fresh name and avatar, so chat screens pick up the
                            // server's current details.
                            UserDao userDao = CommonDaoMaster.getDefaultDaoSession(getActivity()).getUserDao();
                            User user =
                                userDao.queryBuilder().where(UserDao.Properties.UserId.eq(obj.getString("doctorId")))
                                    .unique();
                            if (user != null)
                            {
                                userDao.delete(user);
                            }
                            UserInfo userinfo =
                                new UserInfo(obj.getString("doctorId"), obj.getString("doctorName"), Uri.parse(obj
                                    .getString("doctorAvatar")));
                            RongIM.getInstance().refreshUserInfoCache(userinfo);
                        }
                    }
                    else
                    {
                        ToastUtil.showToast(getActivity(), "未知错误");
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    ToastUtil.showToast(getActivity(), "未知错误");
                }
                // Runs after success, after a non-ok status and after a parse error alike, so the
                // shown list follows whatever mDataList now holds.
                notifyDataChanged();
            }
            
            // On failure, mDataList keeps the bare conversations but mShowList is not rebuilt, so
            // the rows from the previous load stay on screen.
            @Override
            public void onFailure(Throwable error, String content)
            {
                listview.onRefreshComplete();
                isRefresh = false;
                ToastUtil.showToast(getActivity(), "未知错误");
            }
        };
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created in onCreate, which runs on the main thread, so the handler is bound to the main
        // looper and getConversationList runs there.
        mUiHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                switch (msg.what)
                {
                case 18:
                    getConversationList();
                    break;
                default:
                    break;
                }
            }
        };
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clearing the static field drops its reference to this fragment's anonymous handler, so a
        // destroyed fragment can no longer be reached through it.
        mUiHandler = null;
        System.gc();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The inflated view and its listeners are kept across view recreations, so initView and
        // initEvent run once per fragment instance.
        if (mRootView == null)
        {
            mRootView = inflater.inflate(R.layout.fragment_chatlist_layout, null);
            initView(mRootView);
            initEvent(mRootView);
        }
        
        // A kept view may still be attached to an earlier container, and Android refuses to add a
        // view that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup)mRootView.getParent();
        if (parent != null)
        {
            parent.removeView(mRootView);
        }
        return mRootView;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Any status but DISCONNECTED, connecting included, counts as usable and reloads at once.
        // Otherwise a reconnect runs first, and the load follows only on its success.
        if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null
            && RongIM.getInstance().getRongIMClient().getCurrentConnectionStatus() != RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED)
        {
            initData();
        }
        else
        {
            // Every connect callback dismisses this dialog, and so does a throwing connect.
            final Dialog _reconnectDialog = ToastUtils.showToastDialogNoClose(getActivity(), "重连中...", Toast.LENGTH_LONG, true);
            // The token is read from the app's private preferences under the key Token. When the
            // key is absent, null is passed to connect.
            SharedPreferences sp = getActivity().getSharedPreferences(Contans.PERFERENCE_NAME, Context.MODE_PRIVATE);
            String token = sp.getString("Token", null);
            try
            {
                RongIM.connect(token, new RongIMClient.ConnectCallback()
                    {
                        @Override
                        public void onSuccess(String userId)
                        {
                            _reconnectDialog.dismiss();
                            Log.d("Connect:", "Login successfully.");
                            
                            // After every successful reconnect, the status listener, the receive
                            // listener and the user info provider are registered again, all taken
                            // from RongIMUtils.getInstance.
                            RongIMClient.setConnectionStatusListener(RongIMUtils.getInstance(getActivity()));
                            RongIM.setOnReceiveMessageListener(RongIMUtils.getInstance(getActivity()));
                            
                            // 设置消息体内是否携带用户信息
                            RongIM.getInstance().setMessageAttachedUserInfo(true);
                            
                            // 设置用户信息的提供者
                            RongIM.setUserInfoProvider(RongIMUtils.getInstance(getActivity()), false);
                            
                            // Private chats get two input extensions: picking an image and taking
                            // a photo.
                            InputProvider.ExtendProvider[] provider =
                            {
                                new ImageInputProvider(RongContext.getInstance()),
                                new CameraInputProvider(RongContext.getInstance()),
                            };
                            RongIM.resetInputExtensionProvider(Conversation.ConversationType.PRIVATE, provider);
                            // The list loads only after the connection is up, because
                            // getConversationList reads the conversations from the RongIM client.
                            getConversationList();
                        }
                        
                        @Override
                        public void onError(RongIMClient.ErrorCode e)
                        {
                            _reconnectDialog.dismiss();
                        }
                        
                        @Override
                        public void onTokenIncorrect()
                        {
                            _reconnectDialog.dismiss();
                        }
                    });
            }
            catch (Exception e)
            {
                e.printStackTrace();
                _reconnectDialog.dismiss();
            }
        }
    }
    
    private void initData()
    {
        getConversationList();
    }
    
    private void initEvent(View rootView)
    {
    }
    
    private void initView(View rootView)
    {
        ((TextView)rootView.findViewById(R.id.tv_title)).setText("交流");
        rootView.findViewById(R.id.btn_back).setVisibility(View.GONE);
        // The pull list shows this view whenever the adapter reports zero rows, which happens when
        // mShowList is empty.
        View view = rootView.findViewById(R.id.empty);
        listview = (PullToRefreshListView)rootView.findViewById(R.id.listview);
        listview.setEmptyView(view);
        listview.setOnRefreshListener(refreshListener2);
        mConversationAdapter = new ConversationAdapter();
        listview.setAdapter(mConversationAdapter);
        listview.setOnItemClickListener(this);
    }
    
    /**
     * Returns true only when a doctor-info request was sent. Nothing is sent while a request is
     * pending (isRefresh) or when there are no private conversations; in that case isRefresh stays
     * false, and with no conversations the shown list is emptied too.
     */
    public boolean getConversationList()
    {
        // Without a client nothing is touched here, neither mDataList nor message 20.
        if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null && !isRefresh)
        {
            // Message 20 goes to MainActivity here, and again from notifyDataChanged when the
            // reply is handled in onSuccess.
            MainActivity.mHand.sendEmptyMessage(20);
            // mDataList is emptied before the read, so entries from a previous load never mix with
            // this one.
            mDataList.clear();
            List<Conversation> _list =
                RongIM.getInstance().getRongIMClient().getConversationList(Conversation.ConversationType.PRIVATE);
            if (_list != null && _list.size() != 0)
            {
                // Set before sending, and cleared only in mHandler's callbacks.
                isRefresh = true;
                // 每次请求用户信息前先更新一次数据
                String user_list = "";
                
                for (int i = 0; i < _list.size(); i++)
                {
                    MyConvertion conversation = new MyConvertion();
                    conversation.setConversation(_list.get(i));
                    conversation.setTargetId(_list.get(i).getTargetId());
                    // Ids are joined with commas and no trailing comma. Targets a, b and c give
                    // a,b,c, and a single target x gives x.
                    if (i != _list.size() - 1)
                    {
                        user_list += _list.get(i).getTargetId() + ",";
                    }
                    else
                    {
                        user_list += _list.get(i).getTargetId();
                    }
                    mDataList.add(conversation);
                    
                    mConversationAdapter.notifyDataSetChanged();
                }
                // The request is asynchronous: true is returned before any reply arrives, and the
                // pull indicator is ended later in mHandler.
                HttpRequestApi.getDoctorList(SpecDoctorApplication.app.getAuth(), user_list, mHandler);
                return true;
            }
            // Reached only when there are no private conversations. mDataList is empty by now, so
            // this clears the shown rows.
            notifyDataChanged();
        }
        return false;
    }
    
    /**
     * Rebuilds mShowList from mDataList. Entries whose isShow is not 1 are dropped, consulting
     * ones go to the front, and the rest keep their order at the back. Each consulting entry is
     * put first in turn, so they end up reversed: A (consulting), B, C (consulting) gives C, A, B.
     */
    protected void notifyDataChanged()
    {
        mShowList.clear();
        for (int i = 0; i < mDataList.size(); i++)
        {
            MyConvertion convertion = mDataList.get(i);
            if (convertion.getIsShow() == 1)
            {
                if (convertion.getIsConsulating() == 0)
                {
                    mShowList.add(convertion);
                }
                else
                {
                    mShowList.addFirst(convertion);
                }
            }
        }
        // MainActivity gets message 20 after every rebuild, before the adapter redraws.
        MainActivity.mHand.sendEmptyMessage(20);
        mConversationAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The pull list counts its header row in positions, so position - 1 indexes mShowList.
        // Tapping position 1 opens the chat for mShowList.get(0).
        RongIM.getInstance().startPrivateChat(getActivity(), mShowList.get(position - 1).getTargetId(),
            mShowList.get(position - 1).getName());
    }
    
    /**
     * Draws mShowList. Each row shows an avatar, a name, an unread badge, the send time, a preview
     * of the last message and a consultation button.
     */
    private class ConversationAdapter extends BaseAdapter
    {
        
        @Override
        public int getCount()
        {
            return mShowList.size();
        }
        
        @Override
        public Object getItem(int position)
        {
            return mShowList.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, final ViewGroup parent)
        {
            // Rows are recycled with a ViewHolder kept in the view's tag, so every field below is
            // set on each call to overwrite what the row's previous conversation left.
            ViewHolder holder = null;
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView =
                    LayoutInflater.from(getActivity()).inflate(R.layout.listitem_conversation_layout, parent, false);
                holder.mPhotoView = (ImageView)convertView.findViewById(R.id.photo);
                holder.mNameView = (TextView)convertView.findViewById(R.id.name);
                holder.mContentView = (TextView)convertView.findViewById(R.id.content);
                holder.mNumberView = (TextView)convertView.findViewById(R.id.number);
                holder.mAskView = (ImageView)convertView.findViewById(R.id.ask);
                holder.mDateView = (TextView)convertView.findViewById(R.id.date);
                holder.mHuizhenView = (ImageView)convertView.findViewById(R.id.huizhen);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }
            final MyConvertion currentConversation = mShowList.get(position);
            // Only row 0 can get the current-consultation icon, and only when it is consulting.
            // notifyDataChanged puts consulting entries first, yet at most one row is marked even
            // when several are consulting.
            if (position == 0)
            {
                if (currentConversation.getIsConsulating() == 1)
                {
                    holder.mHuizhenView.setImageResource(R.drawable.icon_current_consultation);
                }
                else
                {
                    holder.mHuizhenView.setImageResource(R.drawable.see_patient_selector);
                }
            }
            else
            {
                holder.mHuizhenView.setImageResource(R.drawable.see_patient_selector);
            }
            // org.json returns the text null for a JSON null, so a name equal to null is shown
            // empty, like a missing one.
            if (!TextUtils.isEmpty(currentConversation.getName()) && !currentConversation.getName().equals("null"))
            {
                holder.mNameView.setText(currentConversation.getName());
            }
            else
            {
                holder.mNameView.setText("");
            }
            
            // The badge shows the conversation's unread count and is hidden when the count is
            // zero.
            if (currentConversation.getConversation().getUnreadMessageCount() != 0)
            {
                holder.mNumberView.setVisibility(View.VISIBLE);
                holder.mNumberView.setText(currentConversation.getConversation().getUnreadMessageCount() + "");
            }
            else
            {
                holder.mNumberView.setVisibility(View.GONE);
            }
            
            // The send time is formatted as month, day and 24-hour time.
            holder.mDateView.setText(DateUtils.convertToDateString("M月d日 HH:mm", currentConversation.getConversation().getSentTime()));
            
            // The avatar URL is the one the server reply set, and the listener below rounds the
            // loaded bitmap.
            ImageLoader.getInstance().displayImage(currentConversation.getAvatar(), holder.mPhotoView, options,
                imgLoaderListener);
            
            MessageContent messageContent = currentConversation.getConversation().getLatestMessage();
            
            // Message types not listed here, and no message, show no text, so a recycled row keeps
            // no text from another conversation.
            if (messageContent instanceof TextMessage)
            {
                TextMessage textMessage = (TextMessage)currentConversation.getConversation().getLatestMessage();
                
                holder.mContentView.setText("");
                SpannableStringBuilder spannable = new SpannableStringBuilder(textMessage.getContent());
                AndroidEmoji.ensure(spannable);
                holder.mContentView.setText(spannable);
            }
            else if (messageContent instanceof VoiceMessage)
            {
                holder.mContentView.setText("[语音消息]");
            }
            else if (messageContent instanceof ImageMessage)
            {
                holder.mContentView.setText("[图片]");
            }
            else if (messageContent instanceof RpMessage)
            {
                holder.mContentView.setText("你收到一个会员红包");
            }
            else
            {
                holder.mContentView.setText("");
            }
            
            // A new listener is set on each bind, so a recycled row opens the consultation list
            // for its current conversation's target id, passed as doctor_id.
            holder.mHuizhenView.setOnClickListener(new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        String doctor_id = currentConversation.getTargetId();
                        Intent intent = new Intent(getActivity(), ConsultationListActivity.class);
                        intent.putExtra("doctor_id", doctor_id);
                        startActivity(intent);
                    }
                });
            return convertView;
        }
        
        private class ViewHolder
        {
            ImageView mPhotoView;
            TextView mNameView;
            TextView mContentView;
            TextView mNumberView;
            ImageView mAskView;
            ImageView mHuizhenView;
            TextView mDateView;
        }
        
    }
    
    private DisplayImageOptions options;
    
    /**
     * Only completion does any work. Start, failure and cancel leave the view as the loader set
     * it.
     */
    private ImageLoadingListener imgLoaderListener = new ImageLoadingListener()
        {
            @Override
            public void onLoadingStarted(String imageUri, View view)
            {
            }
            
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason)
            {
            }
            
            // Scales the loaded avatar to a photo_size_48 square, stretching a non-square image,
            // then rounds it with a white border whose radius is half the width. A 96 px side
            // gives a 48 px radius.
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
                L.d("mAvatar.getMeasuredHeight():" + view.getMeasuredHeight());
                if (loadedImage != null)
                {
                    // The view's resources: an avatar may land after the fragment has left its activity.
                    Bitmap btm =
                        Bitmap.createScaledBitmap(loadedImage,
                            (int)view.getResources().getDimension(R.dimen.photo_size_48),
                            (int)view.getResources().getDimension(R.dimen.photo_size_48),
                            false);
                    
                    Bitmap btm1 = ImageUtil.toRoundBitmapWitchBord(btm, btm.getWidth() / 2, Color.WHITE);
                    // The scaled intermediate bitmap is recycled once the rounded copy exists.
                    // Only btm1 is kept on the view. At the same size createScaledBitmap hands back
                    // loadedImage itself, which is the loader's and may sit in its memory cache.
                    if (btm != loadedImage) {
                        btm.recycle();
                    }
                    ((ImageView)view).setImageBitmap(null);
                    ((ImageView)view).setImageBitmap(btm1);
                }
            }
            
            @Override
            public void onLoadingCancelled(String imageUri, View view)
            {
                
            }
        };
}
