/*
 * Lists cloud games fetched from a server and lets the user open a game's details or start it.
 * Each resume or refresh asks for the list only when wifi is on and the list is empty; a POST
 * fills gameList, which GameListAdapter renders. A delayed loading panel and a failure panel with
 * a retry button are driven by showLoading and stopLoading. Timeouts are retried a bounded number
 * of times, and a success code of "0" replaces the whole list.
 */
package com.pridelix.phonehelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelix.phonehelper.async.FastJsonResponseHandler;
import com.pridelix.phonehelper.model.CloudGameList;
import com.pridelix.phonehelper.model.Game;
import com.pridelix.phonehelper.utils.CloudGameUtils;
import com.pridelix.phonehelper.utils.MobileOS;
import com.pridelix.phonehelper.utils.RequestUtil;
import com.pridelix.phonehelper.utils.Util;
import com.pridelix.phonehelper.utils.WS_Log;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class CloudGamePatternFragment extends Fragment implements OnFragmentRefresh {
	private static final String TAG = CloudGamePatternFragment.class.getName();
	private ListView gameListView;
	private GameListAdapter adapter;
	private Context mContext;
	public static final String GAME = CloudGamePatternFragment.class.getName();

	/**
	 * One client shared by every instance; the 7000 ms timeout is set once when the class loads.
	 */
	private static AsyncHttpClient mHttpClient = new AsyncHttpClient();
	static {
		mHttpClient.setTimeout(7000);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_cloud_game, container, false);
		progressBar = (LinearLayout) rootView.findViewById(R.id.progressBar);
		loadFailLl = (LinearLayout) rootView.findViewById(R.id.load_ll);
		retryTv = (TextView) rootView.findViewById(R.id.retry);
		retryTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MobileOS.isWifiConnected(mContext)) {
					Toast.makeText(mContext, mContext.getString(R.string.search_no_connect_wifi), Toast.LENGTH_SHORT)
							.show();
				} else {
					reqCloudGameList();
				}
			}
		});

		initListView(rootView);
		return rootView;
	}

	public void reqCloudGameList() {
		WS_Log.i(TAG, "reqCloudGameList");
		// Without wifi the list is emptied and stopLoading then shows the failure panel.
		if (!MobileOS.isWifiConnected(getActivity())) {
			if (gameList != null) {
				gameList.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			stopLoading();
		} else {
			// A loaded list is kept, so resuming does not fetch again; only an empty list triggers
			// a request with retry count 0.
			if (gameList == null || gameList.size() == 0) {
				reqCloudGameList(getActivity(), Util.getAdjustCurrentTime(), 0);
				showLoading();
				WS_Log.i(TAG, "reqCloudGameList again.");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		reqCloudGameList();
		WS_Log.i(TAG, "cloudGameFragment onResume");
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd(TAG);
	}

	public void reqCloudGameList(final Context mContext, long currentTime, final int retryTime) {
		// getString needs the fragment attached to an activity, so the request is dropped when it
		// is not.
		if (!isAdded()) {
			WS_Log.e(TAG, "cloudGameFrag not added!");
			stopLoading();
			return;
		}
		WS_Log.i(TAG, "response reqCloudGameList:" + getString(R.string.cloud_game_url));
		String url = getString(R.string.cloud_game_url);
		RequestParams mRequestParams;
		try {
			mRequestParams = RequestUtil.getRequestParam(mContext, "", currentTime);

			mHttpClient.post(url, mRequestParams, new FastJsonResponseHandler<CloudGameList>(CloudGameList.class,
					mContext) {
				@Override
				public void onJsonSuccess(CloudGameList response) {
					// Any code other than "0" keeps the old list, and stopLoading shows the
					// failure panel if that list is empty.
					if (response.getCode().equals("0")) {
						if (gameList.size() > 0) {
							gameList.clear();
						}
						List<Game> games = response.getGames();
						if (games != null && games.size() > 0) {
							for (Game game : games) {
								gameList.add(game);
								WS_Log.i(TAG, "game:" + game.getId() + "," + game.getName());
							}
						}
						adapter.notifyDataSetChanged();
					} 
					stopLoading();
				}

				@Override
				public void onRetryRequest(long time) {
					// Runs again with the time supplied by the handler and a retry count of 1.
					reqCloudGameList(mContext, time, 1);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
					// Only a timeout is retried; loading goes on while the retry runs.
					if (e != null && e instanceof java.net.SocketTimeoutException && retryTime < 3) {
						// Each timeout calls again with retryTime + 1: starting from 0 the calls
						// carry 1, 2 and 3, and a timeout at 3 falls to stopLoading, so there are
						// at most four attempts.
						reqCloudGameList(mContext, Util.getAdjustCurrentTime(), retryTime + 1);
					} else {
						stopLoading();
					}
				}

			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared by the adapter and the request callbacks; those callbacks update it and call
	 * notifyDataSetChanged.
	 */
	private List<Game> gameList = new ArrayList<Game>();
	private LinearLayout progressBar;
	private LinearLayout loadFailLl;
	private TextView retryTv;
	private Handler handler = new Handler();

	/**
	 * The progress panel appears only if loading lasts over 500 ms; stopLoading cancels the
	 * pending show, so a fast reply never flashes it.
	 */
	public void showLoading() {
		loadFailLl.setVisibility(View.INVISIBLE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
			}
		}, 500);
	}

	/**
	 * Removes every pending callback on the handler, then shows the failure panel only when no
	 * games are loaded.
	 */
	public void stopLoading() {
		handler.removeCallbacksAndMessages(null);
		progressBar.setVisibility(View.INVISIBLE);
		if (gameList == null || gameList.size() == 0) {
			loadFailLl.setVisibility(View.VISIBLE);
		} else {
			loadFailLl.setVisibility(View.INVISIBLE);
		}
	}

	public void initListView(View root) {
		gameListView = (ListView) root.findViewById(R.id.game_list);
		adapter = new GameListAdapter();
		gameListView.setAdapter(adapter);
		gameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The game is passed to GameDetailActivity as a Parcelable under the GAME key.
				Game game = (Game) parent.getItemAtPosition(position);
				WS_Log.d(TAG, "game:" + game);
				Intent intent = new Intent(mContext, GameDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable(GAME, game);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	class GameListAdapter extends BaseAdapter {
		private ImageLoader imageLoader = ImageLoader.getInstance();

		public GameListAdapter() {

		}

		@Override
		public int getCount() {
			return gameList.size();
		}

		@Override
		public Object getItem(int position) {
			return gameList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// A new row gets a fixed height from game_item_height and a ViewHolder kept in its
				// tag; recycled rows reuse that holder.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.game_item, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources()
						.getDimensionPixelSize(R.dimen.game_item_height)));
				holder = new ViewHolder();
				holder.logoIv = (ImageView) convertView.findViewById(R.id.game_logo_iv);
				holder.nameTv = (TextView) convertView.findViewById(R.id.game_name_tv);
				holder.typeTv = (TextView) convertView.findViewById(R.id.game_type_tv);
				holder.rankLl = (LinearLayout) convertView.findViewById(R.id.game_rank_ll);
				holder.priceTv = (TextView) convertView.findViewById(R.id.game_price_tv);
				holder.startIv = (TextView) convertView.findViewById(R.id.game_start_iv);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Game game = (Game) getItem(position);
			int logo = CloudGameUtils.getIcon(game.getId());
			// -1 means there is no bundled icon, and the view shows the layout's default image.
			if (logo != -1) {
				holder.logoIv.setImageResource(logo);
			} else {
				holder.logoIv.setImageResource(R.drawable.ic_launcher);
			}
			holder.nameTv.setText(game.getName());
			holder.typeTv.setText(game.getAttributes().getGenre());
			holder.priceTv.setText(game.getAttributes().getPrice());

			// The ranking string is parsed and truncated, then capped at 5: "4.7" gives 4 stars
			// and "6.2" gives 5.
			int stars = (int) Double.parseDouble(game.getRanking());
			if (stars >= 5) {
				stars = 5;
			}
			CloudGameUtils.displayRank(mContext, holder.rankLl, stars);
			holder.startIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CloudGameUtils.startCloudGame(mContext, game);
				}
			});

			return convertView;
		}

		class ViewHolder {
			public ImageView logoIv;
			public TextView nameTv;
			public TextView typeTv;
			public LinearLayout rankLl;
			public TextView priceTv;
			public TextView startIv;
		}
	}

	/**
	 * Builds the fragment with s stored in its arguments under the key "hello".
	 */
	static CloudGamePatternFragment newInstance(String s) {
		CloudGamePatternFragment f = new CloudGamePatternFragment();
		Bundle bundle = new Bundle();
		bundle.putString("hello", s);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onRefresh(Object obj) {
		reqCloudGameList();
	}
}
