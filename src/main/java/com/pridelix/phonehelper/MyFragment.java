/*
 * Builds the "my helper" page: a feedback entry, a settings entry and a list of string-resource
 * items. Each one opens its own activity through the context saved in onAttach. The feedback entry
 * shows the unread reply count stored in Pref under FEEDBACK_NUM, which is reread on every resume
 * and whenever a host calls onRefresh. Page start and end are reported to MobclickAgent, using the
 * class name as the page name.
 */
package com.pridelix.phonehelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pridelix.phonehelper.adapter.SettingAdapter;
import com.pridelix.phonehelper.utils.Pref;
import com.pridelix.phonehelper.widget.CommonCatergoryView;
import com.umeng.analytics.MobclickAgent;

/**
 * 我的小助手: 意见反馈(未读回复数)、设置, 以及常见问题和关于的列表
 */
public class MyFragment extends Fragment implements OnFragmentRefresh {
	private static final String TAG = MyFragment.class.getName();
	private Context mContext;
	/** 意见反馈 */
	private CommonCatergoryView feedbackView;
	/** 设置 */
	private CommonCatergoryView settingsView;
	private ListView listView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept because the click listeners and the Pref lookup run later and need a Context.
		mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_my_helper, container, false);
		feedbackView = (CommonCatergoryView) rootView.findViewById(R.id.user_feedback);
		feedbackView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext, FeedBackActivity.class));
			}
		});
		settingsView = (CommonCatergoryView) rootView.findViewById(R.id.settings);
		settingsView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext, SettingActivity.class));
			}
		});

		listView = (ListView) rootView.findViewById(R.id.list);
		final SettingAdapter adapter = new SettingAdapter(mContext);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 条目是字符串资源id: 常见问题、关于
				int item = (Integer) adapter.getItem(position);
				// Only the question and about ids open a screen; any other item id is ignored.
				if (item == R.string.question) {
					mContext.startActivity(new Intent(mContext, FrequentQuestionActivity.class));
				} else if (item == R.string.about) {
					mContext.startActivity(new Intent(mContext, AboutActivity.class));
				}
			}
		});
		return rootView;
	}

	/**
	 * 显示未读回复数
	 */
	private void refreshFeedbackNum() {
		// onRefresh can arrive before onCreateView has built the views, so nothing happens until
		// the views exist.
		if (feedbackView == null) {
			return;
		}
		// A missing value counts as 0. A count of 3 shows 3, and 0 or less clears the badge.
		int num = Pref.getInt(Pref.FEEDBACK_NUM, mContext, 0);
		if (num > 0) {
			feedbackView.showMsgNum(num);
		} else {
			feedbackView.clearMsgNum();
		}
	}

	@Override
	public void onResume() {
		refreshFeedbackNum();
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	static MyFragment newInstance(String text) {
		// Stores the text in the arguments under the key "hello".
		MyFragment f = new MyFragment();
		Bundle b = new Bundle();
		b.putString("hello", text);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onRefresh(Object arg) {
		// The argument is ignored; a refresh only rereads the unread count.
		refreshFeedbackNum();
	}
}
