package com.ixvoro.applock.entity;

/**
 * 笑话，来自 assets/joke.xml 或 joke_table
 */
public class Joke {
	/**
	 * Plain holder. Setters accept any value without checks.
	 */
	private int id;
	private String title;
	private String content;
	private int ttype;
	private int status;
	private int tlength;
	private int contentType;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getTtype() {
		return ttype;
	}

	public void setTtype(int ttype) {
		this.ttype = ttype;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getTlength() {
		return tlength;
	}

	public void setTlength(int tlength) {
		this.tlength = tlength;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}
}
