/*
 * Shows the details of one game passed in through the launching intent and lets the user start it.
 * onCreate reads the game first, then builds the header, then fills the views, because initViews
 * reads the game field. The header icon closes the screen, and the start button hands the same
 * game object to the cloud-game launcher.
 */
package com.pridelix.phonehelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridelix.phonehelper.model.Game;
import com.pridelix.phonehelper.utils.CloudGameUtils;
import com.pridelix.phonehelper.widget.CollapsibleTextView;
import com.pridelix.phonehelper.widget.CommonHeaderView;

public class GameDetailActivity extends BaseActivity {
	private static final String TAG = GameDetailActivity.class.getName();
	private CommonHeaderView headerView;

	private Game game;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_detail);
		context = this;
		Intent intent = getIntent();
		if (intent != null) {
			// The extra is looked up under the key constant declared in CloudGamePatternFragment,
			// so the sender must use that same key; without an intent or extra the game stays
			// null.
			game = intent.getParcelableExtra(CloudGamePatternFragment.GAME);
		}
		Log.d(TAG, "game:" + game);
		initHeaderView();
		initViews();
	}

	public void initHeaderView() {
		headerView = (CommonHeaderView) findViewById(R.id.header);
		// The header's arrow is hidden and title and tool clicks do nothing; only the icon click
		// is used, to close this screen.
		headerView.setArrowVisible(View.GONE);
		headerView.setOnHeaderClickListener(new CommonHeaderView.onHeaderClickListener() {

			@Override
			public void onTitleClick(View v) {
			}

			@Override
			public void onToolViewClick(View v, int tool) {
			}

			@Override
			public void onIconClick(View v) {
				finish();
			}
		});
		headerView.setTitle("\u8be6\u60c5");
	}

	private ImageView gameLogoIv;
	private TextView gameNameTv;
	private TextView gameTypeTv;
	private LinearLayout gameRankLl;
	private TextView gamePriceTv;
	private TextView startGameIv;
	private CollapsibleTextView gameDescTv;
	private ImageView gameThumbNailIv;
	/**
	 * Set to this activity in onCreate and passed by the start button's listener to the cloud-game
	 * launcher.
	 */
	private Context context;

	public void initViews() {
		gameLogoIv = (ImageView) findViewById(R.id.game_logo_iv);
		gameNameTv = (TextView) findViewById(R.id.game_name_tv);
		gameTypeTv = (TextView) findViewById(R.id.game_type_tv);
		gameRankLl = (LinearLayout) findViewById(R.id.game_rank_ll);
		gamePriceTv = (TextView) findViewById(R.id.game_price_tv);
		startGameIv = (TextView) findViewById(R.id.game_start_iv);
		gameDescTv = (CollapsibleTextView) findViewById(R.id.game_des_tv);
		gameThumbNailIv = (ImageView) findViewById(R.id.game_thumbnail_iv);
		// Logo and thumbnail images are looked up from the game id, not taken from fields of the
		// game object.
		gameLogoIv.setImageResource(CloudGameUtils.getIcon(game.getId()));
		gameNameTv.setText(game.getName());
		gameTypeTv.setText(game.getAttributes().getGenre());
		gamePriceTv.setText(game.getAttributes().getPrice());
		gameDescTv.setDesc(game.getDescription(), TextView.BufferType.NORMAL);
		// The ranking arrives as text, is truncated toward zero and is then capped at five for the
		// star row, so "4.7" gives 4 and "6.0" gives 5.
		int rank = (int) Double.parseDouble(game.getRanking());
		if (rank >= 5) {
			rank = 5;
		}
		CloudGameUtils.displayRank(this, gameRankLl, rank);
		gameThumbNailIv.setImageResource(CloudGameUtils.getThumbnail(game
				.getId()));
		startGameIv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CloudGameUtils.startCloudGame(context, game);
			}
		});

	}
}
