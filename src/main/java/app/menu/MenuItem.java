package app.menu;

/**
 * An item that will be presented in the MenuPopup.
 *
 */
public class MenuItem {
	/**
	 * Main text of the item.
	 */
	private String caption = null;
	/**
	 * The drawable to be used.
	 */
	private int iconRes = -1;
	/**
	 * An id that identifies the function the item is meant to execute.
	 */
	private int id = -1;
	
	/**
	 * Mirror icon.
	 */
	private boolean mirrored;
	
	/**
	 * Sets the text of the item.
	 * 
	 * @param caption The text.
	 */
	public void setCaption(final String caption) {
		this.caption = caption; 
	}
	
	public String getCaption() {
		return caption;
	}
	
	/**
	 * Returns -1 until setId is called. MenuPopup compares ids against fixed values to choose
	 * special layouts.
	 */
	public int getId() {
		return id;
	}
	
	public int getIconRes() {
		return iconRes;
	}
	
	/**
	 * Sets the id. The id has no real purpose except being able to filter the
	 * item for the callBack function.
	 * 
	 * @param value The id.
	 */
	public void setId(final int value) {
		this.id = value; 
	}
	
	/**
	 * Sets the drawable for the icon.
	 * 
	 * @param drawableId R.drawableId
	 */
	public void setIconRes(final int drawableId) {
		// MenuPopup passes this to ImageView.setImageResource, so it must be a drawable resource
		// id.
		this.iconRes = drawableId;
	}

	/**
	 * @return whether the icon needs to be mirrored.
	 */
	public boolean isMirrored() {
		// MenuPopup only mirrors the icon on API levels that support setScaleX.
		return mirrored;
	}
	
	/**
	 * @param value whether the icon needs to be mirrored.
	 */
	public void setMirrored(boolean value) {
		this.mirrored = value;
	}
}
