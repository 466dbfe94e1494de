package com.sybero.pbp.widget.model;

/**
 * One banner of the carousel: the image URL, the relative page it opens (content), its title and
 * whether opening it requires login.
 */
public class BannerEntities {

	private String url;
	private String content;
	private String title;
	private String loginReq;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLoginReq(String loginReq) {
		this.loginReq = loginReq;
	}
}
