/*
 * Response wrapper holding a status code string and the list of games, readable only through
 * getters.
 */
package com.pridelix.phonehelper.model;

import java.util.List;

/**
 * 云游戏列表,code为"0"表示成功
 */
public class CloudGameList {
	private String code;
	private List<Game> games;

	public String getCode() {
		return code;
	}

	public List<Game> getGames() {
		return games;
	}
}
