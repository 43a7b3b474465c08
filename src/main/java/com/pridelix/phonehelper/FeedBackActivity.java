/*
 * Shows a chat-style list of feedback rows: text the user sends (role 0) and replies fetched from
 * the server (role 1), all kept in one shared list that backs the adapter. On create it loads
 * stored rows from the local database on a background executor and posts a fetch for server
 * replies; stored rows are placed ahead of what is already shown, and replies are appended.
 * Sending adds the row at once with status 2, then posts it through a static HTTP client shared by
 * every instance; success sets status 0 and failure sets status 1. Either way the row is then
 * written to the database off the main thread. Timeouts are retried with a counter, and a failed
 * row can be resent from a dialog that restarts that counter.
 */
package com.pridelix.phonehelper;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelix.phonehelper.adapter.FeedbackAdapter;
import com.pridelix.phonehelper.async.FastJsonResponseHandler;
import com.pridelix.phonehelper.db.DBManager;
import com.pridelix.phonehelper.model.Feedback;
import com.pridelix.phonehelper.model.Reply;
import com.pridelix.phonehelper.model.ReplyList;
import com.pridelix.phonehelper.model.UserFeedback;
import com.pridelix.phonehelper.net.ExecutorFactory;
import com.pridelix.phonehelper.utils.Pref;
import com.pridelix.phonehelper.utils.RequestUtil;
import com.pridelix.phonehelper.utils.Util;
import com.pridelix.phonehelper.utils.WS_Log;
import com.pridelix.phonehelper.widget.CommonHeaderView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 问题反馈的界面，当用户输入相关的状态信息（各种反馈文字信息），系统会将数据等打包，以http
 * <br>请求的方式，上传到对应渠道的接口中去
 *
 */
public class FeedBackActivity extends BaseActivity {

    private static final String TAG = FeedBackActivity.class.getName();
    private CommonHeaderView headerView;
    private ListView feedbackListView;
    private FeedbackAdapter feedbackAdapter;
    /**
     * Shared by the adapter, the send button, the reply callback and the local load; every change
     * to it is followed by notifyDataSetChanged so the list view matches.
     */
    private ArrayList<Feedback> feedbacks = new ArrayList<Feedback>();

    private EditText editText;
    private TextView sendTv;
    private Context context;
    private DBManager dbManager;

    private static AsyncHttpClient mHttpClient = new AsyncHttpClient();

    /**
     * Created while the activity is constructed on the main thread, so the list updates and
     * scrolls it posts run there.
     */
    private Handler handler = new Handler();

    public static int aaa = 0;

    static {
        // Runs once when the class loads, so every request from any instance uses a 7000 ms
        // timeout; a timeout is the only failure the retry logic below acts on.
        mHttpClient.setTimeout(7 * 1000);
    }

    /**
     * 生命周期方法
     * 
     * @param savedInstanceState
     *            传递的数处
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        this.context = this;

        // The same manager is used by the background tasks below and closed in onDestroy.
        this.dbManager = DBManager.getInstance(this);

        initHeaderView();
        initListView();
        // initListView must run first, because initViews starts loads and wires a send button that
        // all notify feedbackAdapter.
        initViews();

        // Stores 0 under the FEEDBACK_NUM preference each time this screen is created.
        Pref.saveInt(Pref.FEEDBACK_NUM, 0, this);
    }

    /**
     * 初始化标题栏，并添加监听器
     */
    public void initHeaderView() {
        headerView = (CommonHeaderView) findViewById(R.id.header);
        headerView.setArrowVisible(View.GONE);
        headerView
                .setOnHeaderClickListener(new CommonHeaderView.onHeaderClickListener() {

                    public void onTitleClick(View view) {

                    }

                    public void onToolViewClick(View view, int position) {

                    }

                    public void onIconClick(View view) {
                        finish();
                    }
                });
    }

    /**
     * 初始化ListView对象，并设置了所需的适配器对象
     */
    public void initListView() {
        this.feedbackListView = (ListView) findViewById(R.id.feedback_list);
        this.feedbackAdapter = new FeedbackAdapter(this, this.feedbacks);
        this.feedbackListView.setAdapter(feedbackAdapter);
    }

    /**
     * 初始化当前View的相关元素，并加载一些本地和服务器的数据，同时将数据显示到ListView中去
     */
    public void initViews() {
        editText = (EditText) findViewById(R.id.feedback_et);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    scrollToBottom();
            }
        });
        editText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Reads the field rather than s. sendTv is assigned further down in initViews, and
                // no text change happens before that assignment.
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    sendTv.setEnabled(false);
                } else
                    sendTv.setEnabled(true);
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            public void afterTextChanged(Editable s) {
            }
        });

        sendTv = (TextView) findViewById(R.id.send_iv);
        sendTv.setEnabled(false);
        sendTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String problem = editText.getText().toString();
                WS_Log.i(TAG, "feedback:" + problem);
                // Kept as a guard even though the button is disabled while the text is empty.
                if (TextUtils.isEmpty(problem)) {
                    Toast.makeText(context, "请输入反馈内容", Toast.LENGTH_SHORT).show();
                } else {
                    editText.setText("");

                    // New user row: role 0, id -1 until the database returns a row id, and status
                    // 2, which uploadProblem's callbacks later replace with 0 or 1.
                    final Feedback feedback = new Feedback();
                    feedback.setRole(0);
                    feedback.setContent(problem);
                    feedback.setTimestamp(Util.getAdjustCurrentTime());
                    feedback.setId(-1);
                    feedback.setStatus(2);

                    feedbacks.add(feedback);
                    feedbackAdapter.notifyDataSetChanged();

                    // The request time is taken fresh here rather than from the row's timestamp,
                    // and the retry count starts at 0.
                    uploadProblem(context, feedback, Util
                            .getAdjustCurrentTime(), 0);
                }
            }
        });

        reqLocalFeedbacks();
        // The fetch sends a UserFeedback with the problem, device and version fields set to null;
        // Gson leaves null fields out by default, so those four keys are absent from the JSON.
        UserFeedback userFeedback = new UserFeedback(this,
                getString(R.string.channelID));
        userFeedback.setProblem(null);
        userFeedback.setDeviceType(null);
        userFeedback.setSoftwareVer(null);
        userFeedback.setSysVer(null);
        reqServerFeedbacks(this, userFeedback, Util.getAdjustCurrentTime(), 0);
    }

    /**
     * 读取本地数据库的相关反馈信息，并将其显示到ListView当中
     */
    public void reqLocalFeedbacks() {
        ExecutorFactory.execute(new Runnable() {

            public void run() {
                // A null or empty result returns early and leaves the current list untouched.
                final List<Feedback> dbFeedbacks = dbManager.getFeedbacks(-1);
                if (dbFeedbacks == null || dbFeedbacks.size() == 0) {
                    return;
                }
                // The list and the adapter are changed on the main thread, which owns the ListView.
                handler.post(new Runnable() { public void run() {
                // Rows sent or replied since the screen opened stay, below the stored ones.
                List<Feedback> added = new ArrayList<Feedback>(feedbacks);
                feedbacks.clear();
                // Stored rows are inserted in reverse of the order getFeedbacks returns: a result
                // [C, B, A] is shown as A, B, C, followed by the rows copied into added.
                for (int i = dbFeedbacks.size() - 1; i >= 0; i--) {
                    feedbacks.add(dbFeedbacks.get(i));
                }
                feedbacks.addAll(added);

                feedbackAdapter.notifyDataSetChanged();
                scrollToBottom();
                } });
            }
        });
    }

    /**
     * 延时200毫秒后将列表滚动到底部
     */
    private void scrollToBottom() {
        handler.postDelayed(new Runnable() {

            public void run() {
                // Runs 200 ms later on the main thread and reads the count at that moment, so rows
                // added by an adapter refresh posted just before are included.
                feedbackListView.setSelection(feedbackListView.getCount() - 1);
            }
        }, 200);
    }

    /**
     * 生命周期中是黄页面销毁的方法，主要对数据库资源的处理
     */
    protected void onDestroy() {
        if (dbManager != null) {
            dbManager.closeDB();
        }
        super.onDestroy();
    }

//====================================== 相关网络请求上传与获取方法 ===========================================//
    /**
     * 将用户详细的反馈与问题通过Http请求上传到服务器
     * 
     * @param mContext
     *            上下文
     * @param feedback
     *            反馈对象
     * @param currentTime
     *            当前的系统时长
     * @param retryTime
     *            重新发送时的次数
     */
    public void uploadProblem(final Context mContext, final Feedback feedback,
            final long currentTime, final int retryTime) {

        String uploadProblemUrl = getString(R.string.uploadProblemUrl);
        WS_Log.i(TAG, "response uploadProblem:" + uploadProblemUrl);

        // Only the row's content goes into the request; the other fields come from the
        // UserFeedback constructor and the channel id.
        UserFeedback userFeedback = new UserFeedback(context,
                getString(R.string.channelID));
        userFeedback.setProblem(feedback.getContent());

        try {
            RequestParams mRequestParams = RequestUtil.getRequestParam(
                    mContext, new Gson().toJson(userFeedback), currentTime);
            // The callbacks change the same Feedback object that sits in feedbacks, so setting its
            // status and notifying the adapter updates that row in place.
            mHttpClient.post(uploadProblemUrl, mRequestParams,
                    new FastJsonResponseHandler<Object>(Object.class, mContext) {

                        public void onJsonSuccess(Object response) {
                            feedback.setStatus(0);
                            feedbackAdapter.notifyDataSetChanged();
                            scrollToBottom();

                            ExecutorFactory.execute(new Runnable() {

                                public void run() {
                                    long result = dbManager
                                            .addFeedback(feedback);
                                    // A result of -1 leaves the row's id unchanged, which is -1
                                    // for a new row.
                                    if (result != -1) {
                                        feedback.setId(result);
                                    }
                                    WS_Log
                                            .d(TAG,
                                                    "onJsonSuccess save feedback to db,result:"
                                                            + result);
                                }
                            });
                        }

                        @Override
                        public void onRetryRequest(long currentTime) {
                            // A retry from this path starts the counter at 1, which leaves at most
                            // two further timeout retries, at counts 2 and 3.
                            uploadProblem(mContext, feedback, currentTime, 1);
                        }

                        public void onFailure(int statusCode,
                                Header[] headers,
                                byte[] errorResponse, Throwable e) {

                            // The row shows status 1 even while a timeout retry below is started.
                            // Every failed attempt, including each retried one, calls addFeedback
                            // again with the same object.
                            feedback.setStatus(1);
                            feedbackAdapter.notifyDataSetChanged();
                            scrollToBottom();

                            ExecutorFactory.execute(new Runnable() {

                                public void run() {
                                    long result = dbManager
                                            .addFeedback(feedback);
                                    if (result != -1) {
                                        feedback.setId(result);
                                    }
                                    WS_Log.d(TAG,
                                            "onFailure save feedback to db,result:"
                                                    + result);
                                }
                            });

                            // Retries only a timeout. Counts 0, 1 and 2 retry, so a send started at
                            // 0 makes at most 4 attempts.
                            if (e != null
                                    && e instanceof java.net.SocketTimeoutException
                                    && retryTime < 3) {
                                uploadProblem(mContext, feedback, Util
                                        .getAdjustCurrentTime(), retryTime + 1);
                            }
                        }
                    });
        } catch (Exception e) {
            // An exception while building the parameters or posting is only printed, and the row
            // keeps status 2.
            e.printStackTrace();
        }
    }

    /**
     * 从服务器中获取用户的反馈
     * 
     * @param mContext
     *            上下文
     * @param userFeedback
     *            反馈对象
     * @param currentTime
     *            当前系统时间
     * @param retryTime
     *            重发的次数
     */
    public void reqServerFeedbacks(final Context mContext,
            final UserFeedback userFeedback, final long currentTime,
            final int retryTime) {

        String getReplyUrl = getString(R.string.getReplyUrl);
        WS_Log.i(TAG, "response reqServerFeedbacks:" + getReplyUrl);

        try {
            RequestParams mRequestParams = RequestUtil.getRequestParam(
                    mContext, new Gson().toJson(userFeedback), currentTime);
            mHttpClient.post(getReplyUrl, mRequestParams,
                    new FastJsonResponseHandler<ReplyList>(ReplyList.class,
                            mContext) {

                        public void onJsonSuccess(ReplyList response) {

                            List<Reply> replyList = response.getReplyList();
                            if (replyList == null || replyList.size() == 0) {
                                WS_Log.i(TAG, "no new reply from server.");
                                return;
                            }
                            for (int i = 0; i < replyList.size(); i++) {
                                Reply reply = replyList.get(i);
                                // Each reply becomes a role-1 row appended to the end of
                                // feedbacks, and each row is saved by its own background task.
                                final Feedback feedback = new Feedback();
                                feedback.setRole(1);
                                feedback.setContent(reply.getContent());
                                // 服务器返回的时间戳是以毫秒为单位的，需要转换成为秒
                                feedback.setTimestamp(reply.getReplyTime() / 1000L);
                                feedbacks.add(feedback);
                                ExecutorFactory.execute(new Runnable() {

                                    public void run() {
                                        dbManager.addFeedback(feedback);
                                    }
                                });
                            }
                            // A single refresh and scroll after the loop covers every appended
                            // reply.
                            feedbackAdapter.notifyDataSetChanged();
                            scrollToBottom();
                        }

                        @Override
                        public void onRetryRequest(long currentTime) {
                            // As with the upload, a retry from this path starts the counter at 1.
                            reqServerFeedbacks(mContext, userFeedback,
                                    currentTime, 1);
                        }

                        public void onFailure(int statusCode,
                                Header[] headers,
                                byte[] errorResponse, Throwable e) {
                            // Same retry rule as the upload: a timeout, at most 3 extra attempts.
                            // Other failures are dropped silently.
                            if (e != null
                                    && e instanceof java.net.SocketTimeoutException
                                    && retryTime < 3) {
                                reqServerFeedbacks(mContext, userFeedback, Util
                                        .getAdjustCurrentTime(), retryTime + 1);
                            }
                        }
                    });
        } catch (Exception e) {
            // A failure here is only printed, and no reply rows are added.
            e.printStackTrace();
        }
    }

//======================================= 对话框方法处理 ===================================================//
    /**
     * 对话框显示，为用户显示两个选择按钮，一个是取消按钮，一个是重新连接按钮
     * 
     * @param pos
     *            需要重新发送的反馈在列表中的位置
     */
    public void cancleOrRetryDialog(final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog mdialog = builder.create();
        View root = LayoutInflater.from(this).inflate(R.layout.retry_dialog,
                null);
        TextView cancleTv = (TextView) root.findViewById(R.id.btn_cancel);
        cancleTv.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mdialog.dismiss();
            }
        });

        TextView retryTv = (TextView) root.findViewById(R.id.btn_retry);
        retryTv.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // pos is an index into the adapter built over feedbacks, and it is read when the
                // retry button is tapped.
                Feedback fb = (Feedback) feedbackAdapter.getItem(pos);
                // The row goes back to status 2 and the counter to 0, so a resend gets the full
                // set of timeout retries.
                fb.setStatus(2);
                feedbackAdapter.notifyDataSetChanged();

                uploadProblem(context, fb, Util.getAdjustCurrentTime(), 0);
                mdialog.dismiss();
            }
        });

        mdialog.show();
        // An AlertDialog installs its own content when it is first shown, so the custom view is
        // set after show() to avoid being replaced.
        mdialog.setContentView(root);

        WindowManager.LayoutParams params = mdialog.getWindow()
                .getAttributes();
        // The size comes from dimension resources and is applied to the window after the content,
        // overriding the default dialog size.
        params.width = context.getResources().getDimensionPixelSize(
                R.dimen.retry_dialog_width);
        params.height = context.getResources().getDimensionPixelSize(
                R.dimen.retry_dialog_height);

        mdialog.getWindow().setAttributes(params);
    }
}
