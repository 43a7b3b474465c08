/*
 * Shows a list of frequently asked questions in which at most one row is expanded to reveal its
 * answer. Question and answer pairs are parsed from an asset text file on a background executor
 * and handed to the adapter on the main thread. An index passed in the starting intent under
 * "position" picks the row that starts expanded. Tapping a row's header expands that row, or
 * collapses it if it is already the open one.
 */
package com.pridelix.phonehelper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pridelix.phonehelper.model.Question;
import com.pridelix.phonehelper.net.ExecutorFactory;
import com.pridelix.phonehelper.widget.CommonHeaderView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 该类是当前应用的常见问题模块界面，所涉及到的问题主要是列表的方式展示说明常见问题，
 * 默认只展开跳转时指定位置的问题，单击选项时，会将当前的问题打开（显示）或收起
 *
 */
public class FrequentQuestionActivity extends BaseActivity {
	private Context context;
	private CommonHeaderView headerView;
	
	private ListView list;
	private List<Question> questions = new ArrayList<Question>();
	private QuestionAdapter adapter;
	
	private Handler handler = new Handler();
	/**
	 * Read in onCreate before initListView, because the adapter constructor copies it once into
	 * its own pos; a later change would not reach the adapter.
	 */
	private int which  = -1;//which参数，为从哪个位置实现了跳转
	

    @Override
    /**
     * 生命周期方法
     * 
     * @param savedInstanceState
     *            传递的数处
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frequent_question);

        this.context = this;
        
        Intent intent = getIntent();
        if (intent != null) {
        	// With no intent or no such extra, which stays -1 and no row starts open.
        	which = intent.getIntExtra("position", -1);
        }

        initHeaderView();
        initListView();
    }

    /**
     * 初始化标题栏布局
     */
    public void initHeaderView() {
        headerView = (CommonHeaderView) findViewById(R.id.header);
        headerView.setArrowVisible(View.GONE);
        headerView.setOnHeaderClickListener(new CommonHeaderView.onHeaderClickListener() {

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
     * 初始化列表项
     */
    public void initListView() {
        this.list = (ListView) findViewById(R.id.list);
        this.adapter = new QuestionAdapter();
        this.list.setAdapter(adapter);

        reqQuestions();
    }
    
    /**
     * 加载本地的问题列表，并显示
     */
    public void reqQuestions() {
        ExecutorFactory.execute(new Runnable() {

            public void run() {
                // The asset is read off the main thread; only the hand-off below touches the
                // adapter's list.
                final List<Question> localQuestions = readQuestionsFromAssets();
                if(localQuestions!=null && localQuestions.size()>0){
                	// The field is reassigned and the adapter notified together, on the main
                	// thread. An empty or unreadable file keeps the empty list.
                	handler.post(new Runnable() {
                		public void run() {
                			questions = localQuestions;
                			adapter.notifyDataSetChanged();
                		}
                	});
                }
            }
        });
    }
    
    /**
     * 
     * 该类是控制当前的列表的样式的问题列表的选项的适配器，该适配是主要是控制展示问题的列表以及触发当前问题栏
     * <br>的点击方法以展示该问题对应的答案
     *
     */
    class QuestionAdapter extends BaseAdapter {
        /**
         * Index of the single expanded row, or -1 for none; because it is one int, opening a row
         * closes any other.
         */
        private int pos  = -1;
        private Resources resources = context.getResources();

        /**
         * 构造参数，若当前的跳转的位置不为-1（跳转时指定了位置），则将当前的位置赋予当前的pos
         */
        public QuestionAdapter() {
        	if (which != -1) {
        		pos = which;
        	}
		}
        
        @Override
        public int getCount() {
            // Reports an empty list when questions is null.
            return questions == null ? 0 : questions.size();
        }

        @Override
        public Object getItem(int position) {
            return questions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled, so every call below resets the text, visibility, click listener
            // and height instead of relying on the old row's state.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.question_item, null);
                holder = new ViewHolder();
                holder.askLl = (LinearLayout) convertView.findViewById(R.id.ask_ll);
                holder.askTv = (TextView) convertView.findViewById(R.id.ask_tv);
                holder.arrowIv = (ImageView) convertView.findViewById(R.id.arrow_iv);
                holder.answerTv = (TextView) convertView.findViewById(R.id.answer_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Question question = (Question) getItem(position);
            holder.askTv.setText(question.getAsk());
            holder.askTv.setTag(holder);
            holder.answerTv.setText(question.getAnswer());
            holder.answerTv.setVisibility(position == pos ? View.VISIBLE
                    : View.GONE);
            // Each bind attaches a new listener that captures this call's position. With pos 2,
            // tapping row 2 sets -1 and closes every row; tapping row 5 sets 5, and row 2 closes
            // on the refresh.
            holder.askLl.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (position == pos) {
                        pos = -1;
                    } else {
                        pos = position;
                    }
                    QuestionAdapter.this.notifyDataSetChanged();
                }
            });

            // The open row sizes to its content. Closed rows get the fixed question_item_heihgt1
            // height, so a recycled row does not keep an expanded height.
            if (pos == position) {
                holder.arrowIv.setImageResource(R.drawable.arrow_open_hover);
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
            } else {
                holder.arrowIv.setImageResource(R.drawable.arrow_open);
                convertView
                        .setLayoutParams(new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT,
                                context.getResources()
                                        .getDimensionPixelSize(
                                                R.dimen.question_item_heihgt1)));
            }

            return convertView;
        }

        class ViewHolder {
            public TextView answerTv;
            public ImageView arrowIv;
            public TextView askTv;
            public LinearLayout askLl;
        }
    }
    
    /**
     * 从本地磁盘中读取问题信息，可读取本地Assets目录下问题文本类，将问题与答案对应的文本读出
     * 
     * @return返回值为一个存放着问题对象的链表对象
     */
    private List<Question> readQuestionsFromAssets() {
        List<Question> questions = new ArrayList<Question>();
        InputStream is = null;
        BufferedReader bufferedReader = null;
        try {
            is = getAssets().open("questions.txt");
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            int count = 0;
            String line = null;
            // One Question is reused as a scratch object and cloned each time its answer line is
            // read, so each list entry is its own copy. A five-line file gives two entries, and
            // the fifth line, a question with no answer, is dropped.
            Question question = new Question();
            // 文件中奇数行为问题，偶数行为对应的答案
            while((line = bufferedReader.readLine()) != null) {
                if (count % 2 == 0) {
                    question.setAsk(line);
                } else {
                    question.setAnswer(line);
                    questions.add((Question) question.clone());
                }
                count++;
            }
        } catch (IOException e) {
            // On a read error the pairs parsed so far are returned, possibly none, and
            // reqQuestions then keeps the empty list.
            e.printStackTrace();
        } catch (CloneNotSupportedException e) {
            // Rethrown unchecked, which ends the background task without a list update.
            throw new RuntimeException(e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return questions;
    }
}
