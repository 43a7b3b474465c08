/*
 * Fills a home page with placeholder content each time the fragment resumes: an advert ViewPager
 * of three launcher-icon images, a ten-cell category grid whose taps toast the cell title, and
 * three named rows holding three game item views each. Views are looked up once in onCreateView
 * and filled in onResume, so every return to the page rebuilds the lists and adapters from
 * scratch. onAttach keeps the host activity as the context for inflating and toasts. Page start
 * and end are reported to analytics in onResume and onPause.
 */
package com.pridelix.phonehelper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelix.jni.WsJni;
import com.pridelix.phonehelper.model.Advert;
import com.pridelix.phonehelper.utils.MobileOS;
import com.pridelix.phonehelper.widget.LoadingView;
import com.loopj.android.http.AsyncHttpClient;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAppFragment extends Fragment implements OnFragmentRefresh{
	private static final String TAG = MyAppFragment.class.getName();
	private List<Map<String,Object>> categoryList;
	private SimpleAdapter simpleAdapter;
	private LoadingView loadingView;
	private ScrollView contentView;
	private LinearLayout homeCatergoryLl;
	private ViewPager adverViewPager;
	private GridView gridView;
	/**
	 * Static, so the seven-second timeout set below applies to the one client shared by every
	 * instance.
	 */
	private static AsyncHttpClient mHttpClient = new AsyncHttpClient(true, 0, 0);
	static {
		mHttpClient.setTimeout(7 * 1000);
	}
	private Context mContext;
	private Handler handler = new Handler();
	 
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Every display method inflates or toasts with this context, so they need the fragment to
		// be attached first.
		mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "wmn onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_app, container, false);
		loadingView = (LoadingView) rootView.findViewById(R.id.loading);
		contentView = (ScrollView) rootView.findViewById(R.id.content);
		adverViewPager = (ViewPager) rootView.findViewById(R.id.viewpager); 
		gridView = (GridView) rootView.findViewById(R.id.app_catergory);
		homeCatergoryLl = (LinearLayout) rootView.findViewById(R.id.home_catergory);
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		Log.d(TAG, "wmn onResume");
		// The views are filled before super.onResume and before the analytics page start.
		displayAderts();
		displayGridView();
		displayHomeCatergory();
		super.onResume();
		MobclickAgent.onPageStart(TAG); 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}
	/**
	 * Puts the text in the arguments bundle under "hello"; Android keeps these arguments when it
	 * recreates the fragment.
	 */
	static MyAppFragment newInstance(String text) {

        MyAppFragment f = new MyAppFragment();

        Bundle b = new Bundle();
        b.putString("hello", text);
        f.setArguments(b);

        return f;
    }

	@Override
	public void onRefresh(Object arg) {
	}
	
	/**
	 * A missing connected device wins over a missing Wi-Fi link. Both cases hide the content and
	 * set the loading view's mode, and when both are present nothing changes.
	 */
	private void reqData(){
		if(WsJni.GetConnectDevice() == null){
			contentView.setVisibility(View.GONE);
			loadingView.setLoadingMode(LoadingView.LoadingMode.NO_DEVICE);
		}else if(!MobileOS.isWifiConnected(mContext)){
			contentView.setVisibility(View.GONE);
			loadingView.setLoadingMode(LoadingView.LoadingMode.NO_NETWORK);
		}
	}
	
	 private List<Advert> advertsList;
	 /**
	  * The same list is reused across resumes and cleared before refilling, so the pager count
	  * matches advertsList.
	  */
	 private ArrayList<View> advertsViewList = new ArrayList<View>();
	 private PagerAdapter mPagerAdapter;
	 private void displayAderts(){
		 advertsList = new ArrayList<Advert>();
		 advertsList.add(new Advert());
		 advertsList.add(new Advert());
		 advertsList.add(new Advert());
         // The list was just given three entries, so the visible branch is the one that runs.
         if(advertsList == null ||advertsList.size()==0){
        	 adverViewPager.setVisibility(View.GONE);
         }else{
        	 adverViewPager.setVisibility(View.VISIBLE);
        	 advertsViewList.clear();
        	 for(int i=0;i<advertsList.size();i++){
        		 ImageView imgView = new ImageView(mContext); 
        		 imgView.setImageResource(R.drawable.ic_launcher);
        		 advertsViewList.add(imgView);
        	 }
        	 mPagerAdapter = new PagerAdapter() {

     			@Override
     			public boolean isViewFromObject(View view, Object object) {
     				return view == object;
     			}

     			@Override
     			public int getCount() {
     				return advertsViewList.size();
     			}

     			// The pager only detaches the view; the View objects stay in advertsViewList, so
     			// instantiateItem can add the same one again when the page returns.
     			@Override
     			public void destroyItem(View container, int position,
     					Object object) {
     				((ViewPager) container).removeView(advertsViewList.get(position));

     			}

     			@Override
     			public Object instantiateItem(View container, int position) {

     				View adImage = advertsViewList.get(position);
     				((ViewPager) container).addView(adImage);
     				return adImage;
     			}
     		};
     		adverViewPager.setAdapter(mPagerAdapter);
         }
         
	 }
	 
	 private void displayGridView(){
		 categoryList = new ArrayList<Map<String, Object>>();
		 // Ten placeholder cells. The adapter binds the "icon" and "title" keys to R.id.icon and
		 // R.id.title by matching array order.
		 for(int i=0;i<10;i++){
			 Map<String, Object> map = new HashMap<String, Object>();
			 map.put("icon", R.drawable.ic_launcher);
			 map.put("title", "title" + i);
			 categoryList.add(map);
		 }
		 
		 if(categoryList == null || categoryList.size()==0){
			 gridView.setVisibility(View.GONE);
		 }else{
			 gridView.setVisibility(View.VISIBLE);
			 simpleAdapter = new SimpleAdapter(mContext,
						categoryList, 
						R.layout.app_catergory_item,
						new String[] { "icon", "title" },
						new int [] { R.id.icon, R.id.title }); 
			 gridView.setAdapter(simpleAdapter);
			 gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				 @Override
				 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					 
					 // position indexes categoryList directly because the adapter was built on
					 // that same list.
					 Map<String, Object> map = categoryList.get(position);
					 if(map!=null){
						 Toast.makeText(mContext, (String) map.get("title"), Toast.LENGTH_SHORT).show();
					 }
				 }

			 });
		 }
	 }
	 
	 private void displayHomeCatergory(){
		 // Clearing first stops repeated onResume calls from stacking rows. Each row is named
		 // "name0" to "name2" and gets three game_item views appended after its own children.
		 homeCatergoryLl.removeAllViews();
		 for(int i = 0;i<3;i++){
			 LinearLayout mLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.home_catergory_item, null);
			 TextView nameTv = (TextView) mLayout.findViewById(R.id.name_tv);
			 nameTv.setText("name" + i);
			 for(int j=0;j<3;j++){
				 View view = LayoutInflater.from(mContext).inflate(R.layout.game_item, null);
				 mLayout.addView(view);
			 }
			 homeCatergoryLl.addView(mLayout);
		 }
	 }
}
