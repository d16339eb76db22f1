package com.galriza.specdoctor.data;

/**
 * A chat contact kept in the local database (greenDAO entity, table USER): the id is the user's
 * numeric id, userId the same as the chat SDK's string id.
 */
public class User {
	private Long id;
	private String userId;
	private String userName;
	private String userPhoto;

	public User() {
	}

	public User(Long id, String userId, String userName, String userPhoto) {
		this.id = id;
		this.userId = userId;
		this.userName = userName;
		this.userPhoto = userPhoto;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPhoto() {
		return userPhoto;
	}

	public void setUserPhoto(String userPhoto) {
		this.userPhoto = userPhoto;
	}
}
