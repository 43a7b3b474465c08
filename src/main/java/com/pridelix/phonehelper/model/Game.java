/*
 * A cloud game record that can be passed between components as a Parcelable. The parcel
 * constructor reads id, name, ranking, description and attributes in the same order writeToParcel
 * writes them.
 */
package com.pridelix.phonehelper.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 云游戏实体类
 */
public class Game implements Parcelable {
	private String id;
	private String name;
	/** 评分,如"4.5" */
	private String ranking;
	private String description;
	private GameAttributes attributes;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getRanking() {
		return ranking;
	}

	public String getDescription() {
		return description;
	}

	public GameAttributes getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		return "{id:" + id + ",name:" + name + ",ranking:" + ranking + "}";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// This order must match the Parcel constructor, so any added field needs a write here and
		// a read there at the same position.
		parcel.writeString(id);
		parcel.writeString(name);
		parcel.writeString(ranking);
		parcel.writeString(description);
		parcel.writeParcelable(attributes, flags);
	}

	public static final Parcelable.Creator<Game> CREATOR = new Creator<Game>() {

		@Override
		public Game createFromParcel(Parcel parcel) {
			return new Game(parcel);
		}

		@Override
		public Game[] newArray(int size) {
			return new Game[size];
		}
	};

	/**
	 * No-argument constructor for building a game outside a parcel.
	 */
	public Game() {
	}

	public Game(Parcel parcel) {
		id = parcel.readString();
		name = parcel.readString();
		ranking = parcel.readString();
		description = parcel.readString();
		// GameAttributes' class loader is needed to rebuild the nested Parcelable.
		attributes = parcel.readParcelable(GameAttributes.class.getClassLoader());
	}
}
