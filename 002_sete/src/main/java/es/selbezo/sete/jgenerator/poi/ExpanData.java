/*
 * Adds a link target and an href to Data. Its setTitle stores the caption exactly as given, while
 * the constructors still clean the title through Data's constructor.
 */
package es.selbezo.sete.jgenerator.poi;

public class ExpanData extends Data {
	
	private String linkend;
	private String href;
	

	ExpanData(String title) {
		super(title);
	}
	
	ExpanData(String caption, String linkend) {
		this(caption);
		this.linkend = linkend;
	}

	public String getLinkend() {
		return linkend;
	}

	public void setLinkend(String linkend) {
		this.linkend = linkend;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String caption) {
		this.title = caption;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

}
