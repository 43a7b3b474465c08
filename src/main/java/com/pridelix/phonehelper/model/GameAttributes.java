/*
 * Carries fourteen nullable string attributes of a game and moves them between components as an
 * Android Parcelable. writeToParcel writes the fields in a fixed sequence, and the Parcel
 * constructor reads them back in that same sequence. CREATOR hands that constructor to the
 * platform when it rebuilds instances. Fields are declared in a different order from the parcel
 * sequence, so the parcel sequence, not the declaration order, is the contract to keep when a
 * field is added or moved.
 */
package com.pridelix.phonehelper.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 游戏属性实体类
 */
public class GameAttributes implements Parcelable {
    /**
     * abb
     */
    private String abb;
    /**
     * icon
     */
    private String icon;
    /**
     * location
     */
    private String location;
    /**
     * aligametype
     */
    private String aligametype;
    /**
     * wallpaper
     */
    private String wallpaper;
    /**
     * 单位
     */
    private String unit;
    /**
     * gamepad
     */
    private String gamepad;

    public String getAbb() {
        return abb;
    }

    public void setAbb(String abb) {
        this.abb = abb;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAligametype() {
        return aligametype;
    }

    public void setAligametype(String aligametype) {
        this.aligametype = aligametype;
    }

    public String getWallpaper() {
        return wallpaper;
    }

    public void setWallpaper(String wallpaper) {
        this.wallpaper = wallpaper;
    }

    public String getGamepad() {
        return gamepad;
    }

    public void setGamepad(String gamepad) {
        this.gamepad = gamepad;
    }

    /**
     * The order field is declared further down the class; in Java its position there does not
     * affect this getter.
     */
    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    /**
     * 排序的顺序
     */
    private String order;
    /**
     * pinyin
     */
    private String pinyin;
    /**
     * array is a single String, not a Java array, and it is parcelled with writeString like every
     * other field.
     */
    private String array;

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getArray() {
        return array;
    }

    public void setArray(String array) {
        this.array = array;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getAligameclass() {
        return aligameclass;
    }

    public void setAligameclass(String aligameclass) {
        this.aligameclass = aligameclass;
    }

    public String getTrialTime() {
        return trialTime;
    }

    public void setTrialTime(String trialTime) {
        this.trialTime = trialTime;
    }

    /**
     * price is parcelled right after gamepad and before order, not where it is declared.
     */
    private String price;
    /**
     * aligameclass
     */
    private String aligameclass;
    /**
     * trialTime
     */
    private String trialTime;

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    /**
     * genre
     */
    private String genre;


    @Override
    public int describeContents() {
        // Returns 0 because every field is a String, so the parcel holds no file descriptors.
        return 0;
    }

    /**
     * 实现序列化操作
     *
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write sequence must match the reads in the Parcel constructor exactly, because a
        // Parcel stores values by position, not by name; swapping the price and order writes, for
        // example, would swap those two values in the rebuilt object.
        parcel.writeString(abb);
        parcel.writeString(icon);
        parcel.writeString(location);
        parcel.writeString(aligametype);
        parcel.writeString(wallpaper);
        parcel.writeString(unit);
        parcel.writeString(gamepad);
        parcel.writeString(price);
        parcel.writeString(order);
        parcel.writeString(aligameclass);
        parcel.writeString(pinyin);
        parcel.writeString(array);
        parcel.writeString(trialTime);
        parcel.writeString(genre);
    }

    /**
     * Static field the platform looks up to rebuild instances; createFromParcel delegates to the
     * Parcel constructor, and newArray returns an array of the given size filled with nulls.
     */
    public static final Parcelable.Creator<GameAttributes> CREATOR = new Creator<GameAttributes>() {

        @Override
        public GameAttributes createFromParcel(Parcel parcel) {
            return new GameAttributes(parcel);
        }

        @Override
        public GameAttributes[] newArray(int size) {
            return new GameAttributes[size];
        }
    };

    /**
     * 实现反序列化操作
     *
     */
    public GameAttributes(Parcel parcel) {
        // Reads the fourteen fields in the same sequence writeToParcel writes them, and readString
        // gives back null for a field written as null. This is the only constructor, so the class
        // has no no-argument constructor.
        abb = parcel.readString();
        icon = parcel.readString();
        location = parcel.readString();
        aligametype = parcel.readString();
        wallpaper = parcel.readString();
        unit = parcel.readString();
        gamepad = parcel.readString();
        price = parcel.readString();
        order = parcel.readString();
        aligameclass = parcel.readString();
        pinyin = parcel.readString();
        array = parcel.readString();
        trialTime = parcel.readString();
        genre = parcel.readString();
    }

}
