/*
 * Holds a user's id, name, email, password and gender as plain mutable fields. Both constructors
 * leave every field except the id null. Unlike the face classes it extends nothing, and
 * getFullName joins the first and last names with one space.
 */
package com.draletia.bean;

/**
 * A user of the app: the one logged in, or another one.
 */
public class User {
	private String userId;
	private String firstName;
	private String lastName;
	private String email;
	private String password;
	private String gender;

	public User() {
	}

	public User(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getFullName() {
		// Null parts appear as the text "null": a user with only the first name Ann gives "Ann
		// null".
		return firstName + " " + lastName;
	}
}
