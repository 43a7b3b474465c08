/*
 * Binds a list of Feedback messages as a conversation. Role 0 messages fill the user bubble along
 * with a send status indicator, and any other role fills the reply bubble. A date header goes
 * above a message when it is the first one or when isMoreThanOneDay says it is far enough from the
 * previous message's timestamp. The list is kept by reference, not copied. Tapping a failed
 * message's icon calls back into the hosting FeedBackActivity with that row's position.
 */
package com.pridelix.phonehelper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridelix.phonehelper.FeedBackActivity;
import com.pridelix.phonehelper.R;
import com.pridelix.phonehelper.model.Feedback;

import java.util.ArrayList;

public class FeedbackAdapter extends BaseAdapter {
    
    private Context context;
    private ArrayList<Feedback> feedbacks;
    
    public FeedbackAdapter(Context context,ArrayList<Feedback> feedbacks){
        this.context = context;
        this.feedbacks = feedbacks;
    }

    @Override
    public int getCount() {
        return this.feedbacks.size();
    }

    @Override
    public Object getItem(int position) {
        // A negative position yields null, so getView can ask for the row before position 0 and
        // read the null as "no previous message".
        if (position < 0) {
            return null;
        }
        return this.feedbacks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null; 
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.feedback_item, null);
            holder = new ViewHolder();
            holder.timelineRl = (LinearLayout) convertView.findViewById(R.id.timeline_ll);
            holder.timeTv = (TextView) convertView.findViewById(R.id.timeline);
            holder.userFeedbackRl = (RelativeLayout) convertView.findViewById(R.id.userfb_rl);
            holder.userFeedbackTv = (TextView) convertView.findViewById(R.id.userfeedback_tv);
            holder.feedbackRl = (RelativeLayout) convertView.findViewById(R.id.feedback_rl);
            holder.feedbackTv = (TextView) convertView.findViewById(R.id.feedback_tv);
            holder.sendingPb = (ProgressBar) convertView.findViewById(R.id.sending_pb);
            holder.failIv = (ImageView) convertView.findViewById(R.id.fail_iv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Stored so the failure click handler can recover which message to retry or cancel.
        holder.failIv.setTag(position);
        
        Feedback feedback =  (Feedback)this.getItem(position);
        // For position 0 this asks for position -1, gets null, and the header below is shown for
        // the first message.
        Feedback pfeedback = (Feedback)this.getItem(position - 1);
        // The header's visibility is set in both branches because a recycled row may still carry
        // the state of another message.
        if ( pfeedback == null || feedback.isMoreThanOneDay(pfeedback.getTimestamp())) {
            holder.timelineRl.setVisibility(View.VISIBLE);
            holder.timeTv.setText(feedback.getFormateDate());
        } else {
            holder.timelineRl.setVisibility(View.GONE);
        }
        
        // 用户反馈
        if (feedback.getRole() == 0) {
            holder.feedbackRl.setVisibility(View.GONE);
            holder.userFeedbackRl.setVisibility(View.VISIBLE);
            holder.userFeedbackTv.setText(feedback.getContent());
            int status = feedback.getStatus();
            // Status 1 shows the fail icon, status 2 shows the progress bar, and any other value
            // shows neither. Both views are set in every branch since the row may be recycled from
            // a message in another state.
            if (status == 1) {
                holder.failIv.setVisibility(View.VISIBLE);
                holder.failIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The adapter's context has to be the FeedBackActivity hosting the list
                        // for this cast to succeed.
                        FeedBackActivity act = (FeedBackActivity)context;
                        // Reads the position from the tag instead of the bound one, so it names
                        // the row this view shows at tap time.
                        int position = (Integer)v.getTag();
                        act.cancleOrRetryDialog(position);
                    }
                });
                holder.sendingPb.setVisibility(View.GONE);
            } else if (status == 2){
                holder.failIv.setVisibility(View.GONE);
                holder.sendingPb.setVisibility(View.VISIBLE);
            } else {
                holder.failIv.setVisibility(View.GONE);
                holder.sendingPb.setVisibility(View.GONE);
            }
        } else {
            // Every row holds both bubbles, so a reply hides the user bubble and shows the reply
            // bubble.
            holder.userFeedbackRl.setVisibility(View.GONE);
            holder.feedbackRl.setVisibility(View.VISIBLE);
            holder.feedbackTv.setText(feedback.getContent());
        }
        // The row itself is made non-focusable and non-clickable so the list does not treat the
        // whole row as a selectable item; taps are handled only by child views such as the fail
        // icon.
        convertView.setFocusable(false);
        convertView.setFocusableInTouchMode(false);
        convertView.setClickable(false);
        return convertView;
    }
    /**
     * Holds the views of one row; getView hides whichever bubble the message does not use.
     */
    class ViewHolder {
        public RelativeLayout userFeedbackRl;
        public TextView userFeedbackTv;
        public ProgressBar sendingPb;
        public ImageView failIv; 
        
        public LinearLayout timelineRl;
        public TextView timeTv;
        
        public RelativeLayout feedbackRl;
        public TextView feedbackTv;
    }
}
