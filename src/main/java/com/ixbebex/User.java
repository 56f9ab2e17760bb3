/*
 * Holds one chat contact's profile, map position and status as a serializable value. compareTo
 * puts online users first and orders each group by nickname; equals treats two users as the same
 * when their ids match ignoring case.
 */
package com.ixbebex;

import java.io.Serializable;

public class User implements Serializable, Comparable<User> {

	/**
	 * Starts false in the constructor and changes only through setPendingMessage.
	 */
	private boolean pendingMsg;
	private String status;
	private String nickname;
	private int age;
	private String gender;
	private String id;
	private String addressIP;
	private String personalMsg;
	private double lat;
	private double lng;
	private String iLike;

	public boolean hasPendingMessage() {
		return pendingMsg;
	}
	public User(String nickname, int age, String gender, String personalMsg, String id, String addressIP, String status, double latitude, double longitude, String iLike) {
		this.nickname = nickname;
		this.age = age;
		this.personalMsg = personalMsg;
		this.gender = gender;
		this.id = id;
		this.addressIP = addressIP;
		this.status = status;
		pendingMsg = false;
		lat = latitude;
		lng = longitude;
		this.iLike = iLike;
	}
	
	public double getLatitude(){
		return lat;
	}
	
	public double getLongitude(){
		return lng;
	}
	
	public String getILike(){
		return iLike;
	}

	public void setPendingMessage(boolean pendingMessage) {
		pendingMsg = pendingMessage;
	}

	public String getPersonalMsg() {
		return personalMsg;
	}

	public void setPersonalMsg(String personalMsg) {
		this.personalMsg = personalMsg;
	}

	public String getAddressIP() {
		return addressIP;
	}

	public void setAddressIP(String addressIP) {
		this.addressIP = addressIP;
	}


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * Compares the status with "ONLINE" ignoring case, the same literal SplashScreen stores as the
	 * default STATUS.
	 */
	public boolean isOnline() {
		return status.equalsIgnoreCase("ONLINE");
	}
	
	public String getStatus(){
		return status;
	}

	/**
	 * Online always sorts before offline, so an online "zed" precedes an offline "amy"; within a
	 * group the String order is case-sensitive, so "Amy" precedes "amy".
	 */
	@Override
	public int compareTo(User another) {
		if(this.isOnline() == another.isOnline())
			return this.nickname.compareTo(another.getNickname());
		else if(this.isOnline())
			return -1;
		else
			return 1;
	}

	/**
	 * Equality rests only on the id, compared ignoring case, so "AB1" and "ab1" are equal even
	 * with different nicknames or status.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof User) {
			result = ((User) o).getId().equalsIgnoreCase(id);
		}
		return result;
	}
}
